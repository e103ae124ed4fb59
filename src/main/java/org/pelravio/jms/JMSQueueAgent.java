package org.pelravio.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.naming.Context;
import javax.naming.NamingException;

import org.pelravio.exceptions.WrappedException;
import org.pelravio.injection.SpringApplicationContext;

/** 
 *  This general clss is the base class for JMSQueueAgents. It provides all the core facilities
 *  necessary for connecting to a JMSQueue.
 * </p>
 */

abstract public class JMSQueueAgent {
 
  
  
  protected JMSProvider provider;
  protected QueueConnection queueConnection;
  protected QueueSession queueSession;
  protected Queue queue;

  /**
   * Connects to nothing; subclasses connect once, through init, in their own constructors.
   */
  public JMSQueueAgent() 
  throws WrappedException
  {
  }

  
  // Initializers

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
      
      
      // Create queue connection factory, queue connection
      queueConnection = provider.getQueueConnection(context);
      // The connection is started before the session exists; a receiver only gets messages once
      // its connection is started.
      queueConnection.start();
      
      // Create queue session, queue
      queueSession = provider.getQueueSession(queueConnection);
      queue = provider.getDefaultQueue(context);
    
    } catch(NamingException ne) {
      // Naming and JMS failures stop the agent's construction, so no agent is left without its
      // session or queue.
      throw new WrappedException("JMSQueueAgent.CannotFindQueue", ne);
    } catch (JMSException e) {
      throw new WrappedException("JMSQueueAgent.CannotInitializeQueue", e);
    }
  }

}
