/*
 * Connects to the provider's default queue and logs the text of each message it is given.
 * Construction runs the inherited init and then creates a receiver on that queue.
 * setMessageListener gives that receiver a listener, and onMessage logs each text body when this
 * object is the one registered. main wires the two together and then waits without end.
 */
package org.pelravio.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.QueueReceiver;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;

/** 
 *  Receives text messages from the default JMS queue and logs their content.
 * </p>
 */

public class JMSQueueReceiver extends JMSQueueAgent implements MessageListener {
  private static Log log = 
      LogFactory.getLog(JMSQueueReceiver.class);  

  /**
   * Created in initConfig on the inherited session and queue. If creating it fails, the error is
   * only logged and the field stays null.
   */
  private QueueReceiver receiver;

  public JMSQueueReceiver() throws WrappedException {
    initConfig(null);
  }
  
  public JMSQueueReceiver(final String configLocation) throws WrappedException {
    initConfig(configLocation);
  }

  public void setMessageListener(MessageListener listener) throws JMSException {
    // From this call on, the session delivers messages arriving on the queue to the listener
    // asynchronously.
    receiver.setMessageListener(listener); 
  }

  public void initConfig(final String configLocation) 
  throws WrappedException
  {
    // The only connection setup for receivers, because the superclass constructor does nothing.
    super.init(configLocation);
  
    try {
      receiver = queueSession.createReceiver(queue);
    } catch (JMSException e) {
      WrappedException we = new WrappedException("JMSQueueReceiver.CannotInitializeReceiver", e);
      log.error(we);
    }
  }
    
  public void onMessage(Message message) {
    try {
      // The cast expects a text message. A JMSException from getText is logged, and the method
      // returns.
      TextMessage text = (TextMessage) message;
      log.info("received message = " + text.getText());
    } catch (JMSException e) {
      WrappedException we = new WrappedException("JMSQueueReceiver.ErrorRetrievingMessageText", e);
      log.error(we);
    }
  }

  public static void main(String[] args) {
   try {
      JMSQueueReceiver jmsReceiver = new JMSQueueReceiver();
      // The receiver is its own listener, so every delivery goes to onMessage above.
      jmsReceiver.setMessageListener(jmsReceiver);

      // keep the process alive while the listener receives messages
      while(true) {
        // An interruption is logged and the loop goes on, so main has no normal exit once the loop
        // starts.
        try {
          Thread.sleep(5000);
          log.info("---> JMSQueueReceiver.java::main() WAITING...");
        } catch(InterruptedException ie) {
          WrappedException we = new WrappedException("JMSQueueReceiver.ReceiverInterruptionError", ie);
          log.error(we);
        }
      }
    } catch (JMSException e) {
      WrappedException we = new WrappedException("JMSQueueReceiver.GeneralReceiverError", e);
      log.error(we);
    } catch (WrappedException we) {
      log.error(we);
    }

  }
}
