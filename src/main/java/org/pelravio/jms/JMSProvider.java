package org.pelravio.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

/** 
 *  This is the interface for JMSProvider classes. JMSProvider based classes are to be
 *  passed to JMSUsers so their only dependency is upon the interface, which is much
 *  better for unit testing and encapsulation so new implementations can be used from for development. 
 * </p>
 */

public interface JMSProvider {
  
  /**
   * Bean name under which JMS agents look up their provider in the application context.
   */
  public static final String JMSPROVIDERBEANNAME = "JMSProviderBean";
  
  // Initializers
  
  public Context getInitialContext() throws NamingException;
  
  /**
   * Implementations receive the context returned by getInitialContext.
   */
  public QueueConnection getQueueConnection(Context context) throws NamingException, JMSException;
  
  public QueueSession getQueueSession(QueueConnection connection) throws NamingException, JMSException ;
  
  /**
   * The queue used by JMSQueueAgent when it has no explicit queue name.
   */
  public Queue getDefaultQueue(Context context) throws NamingException, JMSException ;
  
  public Queue getQueueByName(String queueName, Context context) throws NamingException, JMSException ;
  
  public TopicConnection getTopicConnection(Context context) throws NamingException, JMSException;
  
  public TopicSession getTopicSession(TopicConnection connection) throws NamingException, JMSException ;
  
  /**
   * The topic used by JMSTopicAgent when it has no explicit topic name.
   */
  public Topic getDefaultTopic(Context context) throws NamingException, JMSException ;
  
  public Topic getTopicByName(String topicName, Context context) throws NamingException, JMSException ;
  
}
