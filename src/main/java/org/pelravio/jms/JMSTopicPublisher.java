/*
 * Publishes text messages to the provider's default topic. Construction runs the inherited init
 * and then creates a publisher on the inherited session and topic. publishTextMessage builds each
 * message from that session, and destroyTopicConnection closes the connection when publishing is
 * finished.
 */
package org.pelravio.jms;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;

/** 
 *  Publishes text messages to the default JMS topic.
 * </p>
 */

public class JMSTopicPublisher extends JMSTopicAgent {
  private static Log log = 
      LogFactory.getLog(JMSTopicPublisher.class);  

  /**
   * Can be replaced through setPublisher, and publishTextMessage uses whichever publisher is
   * stored here.
   */
  private TopicPublisher publisher;
  
public TopicPublisher getPublisher() {
	return publisher;
}

public void setPublisher(TopicPublisher publisher) {
	this.publisher = publisher;
}

public JMSTopicPublisher() throws WrappedException {
    initConfig(null);
  }
  
  public JMSTopicPublisher(final String configLocation) throws WrappedException {
    initConfig(configLocation);
  }

  /**
   * Unlike the queue sender and receiver, a failure to create the publisher is thrown, so
   * construction fails instead of finishing without one.
   */
  public void initConfig(final String configLocation) 
  throws WrappedException
  {
    super.init(configLocation);
    try {
      publisher = topicSession.createPublisher(topic);
    } catch (JMSException e) {
      throw new WrappedException("JMSTopicPublisher.CannotInitializePublisher", e);
    }
  }

  /**
   * Messages are created by the inherited topic session, and a JMSException goes to the caller.
   */
  public void publishTextMessage(String message) throws JMSException {
    TextMessage textMessage =topicSession.createTextMessage(message);
    publisher.publish(textMessage);
  }

  
  public void destroyTopicConnection() {
    try {
      // In JMS, closing the connection also closes its session and publisher, so nothing more can
      // be published afterwards.
      topicConnection.close();
    } catch (JMSException e) {
      WrappedException we = new WrappedException("JMSTopicPublisher.CannotCloseTopicConnection", e);
      log.error(we);
    }
  }

  public static void main(String[] args) {
    try {
      JMSTopicPublisher jmsTopicPublisher = new JMSTopicPublisher();
      
      try {
        // Waits 2000 ms before publishing. An interruption is logged, and publishing still goes
        // ahead.
        Thread.sleep(2000);
      } catch(InterruptedException ie) {
        WrappedException we = new WrappedException("JMSTopic.PublisherInterruptionError", ie);
        log.error(we);
      }
      
      jmsTopicPublisher.publishTextMessage("This is a test!!!");
      log.info("DONE SENDING");
      jmsTopicPublisher.destroyTopicConnection();
    } catch (JMSException e) {
      WrappedException we = new WrappedException("JMSTopicPublisher.GeneralPublisherError", e);
      log.error(we);
    } catch (WrappedException we) {
      log.error(we);
    }
  }

}
