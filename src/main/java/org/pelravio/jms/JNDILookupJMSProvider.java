package org.pelravio.jms;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Looks up JMS connection factories, queues and topics by name through a JNDI context built from
 * the configured factory class and provider URL.
 */
public class JNDILookupJMSProvider implements JMSProvider
{
	private static Log log = LogFactory.getLog(JNDILookupJMSProvider.class);

    private String initialContextFactory;
    private String providerURL;

	private String queueConnectionFactoryName;
    private String defaultQueueName;

	private String topicConnectionFactoryName;
    private String defaultTopicName;

    public String getDefaultQueueName()
    {
        return defaultQueueName;
    }

    public String getDefaultTopicName()
    {
        return defaultTopicName;
    }

    public String getInitialContextFactory()
    {
        return initialContextFactory;
    }

    public String getProviderURL()
    {
        return providerURL;
    }

    public String getQueueConnectionFactoryName()
    {
        return queueConnectionFactoryName;
    }

    public String getTopicConnectionFactoryName()
    {
        return topicConnectionFactoryName;
    }

    public void setDefaultQueueName(String defaultQueueName)
    {
        this.defaultQueueName = defaultQueueName;
    }

    public void setDefaultTopicName(String defaultTopicName)
    {
        this.defaultTopicName = defaultTopicName;
    }

    /**
     * Sets the class name given as Context.INITIAL_CONTEXT_FACTORY when the context is built.
     */
    public void setInitialContextFactory(String jmsServiceProviderContextFactory)
    {
        this.initialContextFactory = jmsServiceProviderContextFactory;
    }

    public void setProviderURL(String jmsServiceProviderURL)
    {
        this.providerURL = jmsServiceProviderURL;
    }

    public void setQueueConnectionFactoryName(String queueConnectionFactoryName)
    {
        this.queueConnectionFactoryName = queueConnectionFactoryName;
    }

    public void setTopicConnectionFactoryName(
            String topicConnectionFactoryName)
    {
        this.topicConnectionFactoryName = topicConnectionFactoryName;
    }

    /**
	 * Get the JMS environment so the queue can be accessed.
	 * @return Context
	 * @throws NamingException
	 */
	public Context getInitialContext() throws NamingException
	{
		Hashtable properties = new Hashtable();
		
        properties.put(Context.INITIAL_CONTEXT_FACTORY, this.initialContextFactory);
        properties.put(Context.PROVIDER_URL, this.providerURL);
        
        Context context = new InitialContext(properties);
		
		return context;
	}

	/**
	 * Get the JMS connection.
	 * @return QueueConnection
	 * @throws NamingException
	 * @throws JMSException
	 */
	public QueueConnection getQueueConnection(Context context) throws NamingException, JMSException
	{
        QueueConnectionFactory connectionFactory = (QueueConnectionFactory)context.lookup(this.queueConnectionFactoryName);
		QueueConnection connection = connectionFactory.createQueueConnection();
		
		return connection;
	}

	/**
	 * Get the JMS session.
	 * @return QueueSession
	 * @throws JMSException
	 */
	public QueueSession getQueueSession(QueueConnection connection) throws NamingException, JMSException
	{
		QueueSession session = connection.createQueueSession(false, QueueSession.AUTO_ACKNOWLEDGE);
		
		return session;
	}

	/**
	 * Get the default queue.
	 * @return Queue
	 * @throws NamingException
	 * @throws JMSException
	 */
	public Queue getDefaultQueue(Context context) throws NamingException, JMSException
	{
		return (Queue)context.lookup(defaultQueueName);
	}

	/**
	 * Get a queue from the server.
	 * @param queueName
	 * @return Queue
	 * @throws NamingException
	 * @throws JMSException
	 */
	public Queue getQueueByName(String queueName, Context context) throws NamingException, JMSException
	{
        return (Queue)context.lookup(queueName);
	}

	/**
	 * Get the JMS connection.
	 * @return TopicConnection
	 * @throws NamingException
	 * @throws JMSException
	 */
	public TopicConnection getTopicConnection(Context context) throws NamingException, JMSException
	{
        TopicConnectionFactory connectionFactory = (TopicConnectionFactory)context.lookup(this.topicConnectionFactoryName);
		TopicConnection connection = connectionFactory.createTopicConnection();
		
		return connection;
	}

	/**
	 * Get the JMS session.
	 * @return TopicSession
	 * @throws JMSException
	 */
	public TopicSession getTopicSession(TopicConnection connection) throws NamingException, JMSException
	{
		TopicSession session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
		
		return session;
	}

	/**
	 * Get the default topic.
	 * @return Topic
	 * @throws NamingException
	 * @throws JMSException
	 */
	public Topic getDefaultTopic(Context context) throws NamingException, JMSException
	{
		return (Topic)context.lookup(defaultTopicName);
	}

	/**
	 * Get a named topic from the server.
	 * @param topicName
	 * @return Topic
	 * @throws NamingException
	 * @throws JMSException
	 */
	public Topic getTopicByName(String topicName, Context context) throws NamingException, JMSException
	{
		return (Topic)context.lookup(topicName);
	}
}
