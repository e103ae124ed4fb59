/*
 * Runs the queue and topic agents against an embedded ActiveMQ broker, started once for the class
 * on the port their configuration names. The queue test reads what the receiver logs, the topic
 * test reads from the subscriber directly, and the connection test counts the broker's open
 * connections. So each test must close what it opens.
 */
package org.pelravio.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringWriter;
import java.util.function.IntSupplier;

import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelravio.exceptions.WrappedException;

/** The agents reach the broker through JMSProviderBean of injectableBeans.xml: tcp://localhost:61616. */
class JMSAgentsTest {

	private static BrokerService broker;
	private static TransportConnector connector;

	@BeforeAll
	static void startBroker() throws Exception {
		broker = new BrokerService();
		// Messages are kept in memory only and no JMX agent starts.
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// The connector is kept so tests can count open client connections.
		connector = broker.addConnector("tcp://localhost:61616");
		broker.start();
		broker.waitUntilStarted();
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	void aQueuedTextIsLoggedByTheReceiverAsItsOwnListener() throws Exception {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getLogger(JMSQueueReceiver.class).addAppender(appender);
		try {
			JMSQueueReceiver receiver = new JMSQueueReceiver();
			// The receiver is its own listener, so each message it gets is logged through its
			// class logger.
			receiver.setMessageListener(receiver);
			JMSQueueSender sender = new JMSQueueSender();
			sender.sendTextMessage("This is a test!!!");
			sender.destroyQueueConnection();

			// Counts occurrences of "received message". Limit -1 keeps trailing empty strings, so
			// the number of pieces minus one is the count, even at the end of the text.
			awaitValue(1, () -> log.toString().split("received message", -1).length - 1);
			assertEquals("received message = This is a test!!!\n", log.toString());
			receiver.queueConnection.close();
		} finally {
			Logger.getLogger(JMSQueueReceiver.class).removeAppender(appender);
		}
	}

	@Test
	void aPublishedTextReachesTheSubscriber() throws Exception {
		// The subscriber is created before publishing, since a topic delivers only to subscribers
		// present when the message is sent.
		JMSTopicSubscriber subscriber = new JMSTopicSubscriber();
		JMSTopicPublisher publisher = new JMSTopicPublisher();
		publisher.publishTextMessage("This is a test!!!");
		publisher.destroyTopicConnection();

		TextMessage message = (TextMessage) subscriber.getSubscriber().receive(10000);
		assertEquals("This is a test!!!", message.getText());
		subscriber.getTopicConnection().close();
	}

	@Test
	void aQueueAgentHoldsOneConnectionAndClosesIt() throws Exception {
		// The count starts at zero only if earlier tests closed their connections.
		awaitValue(0, () -> connector.getConnections().size());
		JMSQueueSender sender = new JMSQueueSender();
		awaitValue(1, () -> connector.getConnections().size());
		sender.destroyQueueConnection();
		awaitValue(0, () -> connector.getConnections().size());
	}

	@Test
	void anAgentWhoseBrokerRefusesItIsNotBuilt() {
		// With refusedBroker.xml the constructors throw, each agent type with its own key.
		assertEquals("JMSQueueAgent.CannotInitializeQueue",
				assertThrows(WrappedException.class, () -> new JMSQueueSender("refusedBroker.xml")).getErrorKey());
		assertEquals("JMSTopicAgent.CannotInitializeTopic",
				assertThrows(WrappedException.class, () -> new JMSTopicPublisher("refusedBroker.xml")).getErrorKey());
	}

	/**
	 * Polls every 50 ms for up to ten seconds, then waits 200 ms and checks again, so a value that
	 * reaches the target only briefly still fails.
	 */
	private static void awaitValue(int expected, IntSupplier value) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (value.getAsInt() != expected && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		Thread.sleep(200);
		assertEquals(expected, value.getAsInt());
	}
}
