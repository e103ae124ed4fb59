package org.pelravio.jms;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NamingException;

import org.pelravio.exceptions.WrappedException;
import org.pelravio.injection.SpringApplicationContext;

/** 
 *  This general clss is the base class for JMSTopicAgents. It provides all the core facilities
 *  necessary for connecting to a JMSTopic.
 * </p>
 */

abstract public class JMSTopicAgent {
 
  
  
  protected JMSProvider provider;
  protected TopicConnection topicConnection;
  protected TopicSession topicSession;
  protected Topic topic;

  /**
   * As in JMSQueueAgent, this constructor connects to nothing; subclasses must call init
   * themselves.
   */
  public JMSTopicAgent() 
  throws WrappedException
  {
  
  }
  
public Topic getTopic() {
	return topic;
}

public TopicConnection getTopicConnection() {
	return topicConnection;
}

public TopicSession getTopicSession() {
	return topicSession;
}

public void setTopic(Topic topic) {
	this.topic = topic;
}

public void setTopicConnection(TopicConnection topicConnection) {
	this.topicConnection = topicConnection;
}

public void setTopicSession(TopicSession topicSession) {
	this.topicSession = topicSession;
}

public void init() throws WrappedException {
    init(null);
  }

  public void init(String configLocation) throws WrappedException {
    try {
      // Create a JMSProvider and retrieve configured instance from the applicationContext
      if(configLocation == null) {
        provider = (JMSProvider) SpringApplicationContext.getBeanByName(JMSProvider.JMSPROVIDERBEANNAME);
      } else {
        provider = (JMSProvider) SpringApplicationContext.getBeanByName(configLocation, JMSProvider.JMSPROVIDERBEANNAME);
      }

      // Initialize the context from the provider initial context
      Context context = provider.getInitialContext();
      
      
      // Create topic connection
      topicConnection = provider.getTopicConnection(context);
      // Started before publishing. Any subscribers on this connection receive messages only after
      // this call.
      topicConnection.start();
      
      // Create topic session, topic
      topicSession = provider.getTopicSession(topicConnection);
      topic = provider.getDefaultTopic(context);
    
    } catch(NamingException ne) {
      // As in JMSQueueAgent, the failure stops the agent's construction.
      throw new WrappedException("JMSTopicAgent.CannotFindTopic", ne);
    } catch (JMSException e) {
      throw new WrappedException("JMSTopicAgent.CannotInitializeTopic", e);
    }
  }

}
