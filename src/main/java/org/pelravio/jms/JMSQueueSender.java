/*
 * Sends text messages to the provider's default queue. Construction runs the inherited init and
 * creates a sender on the inherited session and queue. sendTextMessage then builds each message
 * from that session, and destroyQueueConnection closes the connection when sending is done.
 */
package org.pelravio.jms;

import javax.jms.JMSException;
import javax.jms.QueueSender;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;

/** 
 *  Sends text messages to the default JMS queue.
 * </p>
 */

public class JMSQueueSender extends JMSQueueAgent {
  private static Log log = 
      LogFactory.getLog(JMSQueueSender.class);  

  private QueueSender sender;

  public JMSQueueSender() throws WrappedException {
    initConfig(null);
  }
  
  public JMSQueueSender(final String configLocation) throws WrappedException {
    initConfig(configLocation);
  }

  /**
   * A JMSException from creating or sending the message goes to the caller unchanged.
   */
  public void sendTextMessage(String message) throws JMSException {
    TextMessage textMessage =queueSession.createTextMessage(message);
    sender.send(textMessage);
  }

  public void initConfig(final String configLocation) 
  throws WrappedException
  {
    // The only connection setup for senders, because the superclass constructor does nothing.
    super.init(configLocation);
  
  
    try {
      // A failure here is logged rather than thrown, so the constructor still returns, with sender
      // left unset.
      sender = queueSession.createSender(queue);
    } catch (JMSException e) {
      WrappedException we = new WrappedException("JMSQueueSender.CannotInitializeSender", e);
      log.error(we);
    }
  }
  
  
  public void destroyQueueConnection() {
    try {
      // Closing a JMS connection also closes its sessions and senders, so this object cannot send
      // afterwards.
      queueConnection.close();
    } catch (JMSException e) {
      WrappedException we = new WrappedException("JMSQueueSender.CannotCloseQueueConnection", e);
      log.error(we);
    }
  }

  public static void main(String[] args) {
    try {
      // Connects, sends one test message, then closes. Any failure is logged instead of thrown.
      JMSQueueSender jmsSender = new JMSQueueSender();
      jmsSender.sendTextMessage("This is a test!!!");
      log.info("DONE SENDING");
      jmsSender.destroyQueueConnection();
    } catch (JMSException e) {
      WrappedException we = new WrappedException("JMSQueueSender.GeneralSenderError", e);
      log.error(we);
    } catch (WrappedException we) {
      log.error(we);
    }
  }

}
