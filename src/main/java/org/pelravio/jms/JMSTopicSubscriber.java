/*
 * Creates a topic subscriber from the inherited topicSession and topic once the parent's init has
 * run, and offers a command-line loop that reads messages from it. Both constructors go through
 * initConfig, so the subscriber is set when construction returns. main blocks on receive, logs the
 * message text, then pauses five seconds. A JMSException or WrappedException ends the loop after
 * logging.
 */
package org.pelravio.jms;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.jms.TopicSubscriber;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;

public class JMSTopicSubscriber extends JMSTopicAgent
{
	private static Log log = LogFactory.getLog(JMSTopicSubscriber.class);

	private TopicSubscriber subscriber;

	public JMSTopicSubscriber() throws WrappedException
	{
		super();
		// No configuration location is given, so null is passed on to the parent's init.
		initConfig(null);
	}

	public JMSTopicSubscriber(String configLocation) throws WrappedException
    {
    	super();
    	initConfig(configLocation);
    }
    
	public TopicSubscriber getSubscriber()
	{
		return subscriber;
	}

	public void setSubscriber(TopicSubscriber subscriber)
	{
		this.subscriber = subscriber;
	}
    
    /**
     * Runs super.init first, because the subscriber is made from the topicSession and topic that
     * it sets up. If createSubscriber fails, the construction fails with it.
     */
    public void initConfig(String configLocation) throws WrappedException
    {
        super.init(configLocation);
        try
        {
        	this.subscriber = topicSession.createSubscriber(topic);
        }
        catch (JMSException e)
        {
            throw new WrappedException("JMSTopicSubscriber.CannotInitializeSubscriber", e);
        }
    }
    
	public static void main(String[] args)
	{
		try
        {
			JMSTopicSubscriber jmsTopicSubscriber = new JMSTopicSubscriber();
			TextMessage message;
			
			while (true)
			{
				// receive() with no timeout blocks until a message arrives; the cast expects a
				// TextMessage.
				message = (TextMessage)jmsTopicSubscriber.getSubscriber().receive();
				
				log.info("received message = " + message.getText());

				try
                {
					Thread.sleep(5000);
                }
                catch (InterruptedException e)
                {
                    // An interrupt is only logged, so it cuts this pause short and the loop
                    // carries on.
                    WrappedException we = new WrappedException("JMSTopic.SubscriberInterruptionError", e);
                    log.error(we);
                }
                
                log.info("WAITING...");
			}
        }
        catch (JMSException e)
        {
            WrappedException we = new WrappedException("JMSTopic.GeneralSubscriberError", e);
            log.error(we);
        }
        catch (WrappedException we)
        {
            log.error(we);
        }
	}
}
