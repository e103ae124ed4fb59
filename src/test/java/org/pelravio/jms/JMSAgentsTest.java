package org.pelravio.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Vector;
import java.util.function.IntSupplier;

import javax.jms.TextMessage;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.TransportConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agents reach the broker through JMSProviderBean of injectableBeans.xml: tcp://localhost:61616. */
class JMSAgentsTest {

	private static BrokerService broker;
	private static TransportConnector connector;

	@BeforeAll
	static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		connector = broker.addConnector("tcp://localhost:61616");
		broker.start();
		broker.waitUntilStarted();
	}

	@AfterAll
	static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	void aQueuedTextReachesTheReceiversListener() throws Exception {
		List<String> received = new Vector<>();
		JMSQueueReceiver receiver = new JMSQueueReceiver();
		receiver.setMessageListener(message -> {
			try {
				received.add(((TextMessage) message).getText());
			} catch (Exception e) {
				received.add(e.toString());
			}
		});
		JMSQueueSender sender = new JMSQueueSender();
		sender.sendTextMessage("This is a test!!!");
		sender.destroyQueueConnection();

		awaitValue(1, received::size);
		assertEquals(List.of("This is a test!!!"), received);
		receiver.queueConnection.close();
	}

	@Test
	void aPublishedTextReachesTheSubscriber() throws Exception {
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
		awaitValue(0, () -> connector.getConnections().size());
		JMSQueueSender sender = new JMSQueueSender();
		awaitValue(1, () -> connector.getConnections().size());
		sender.destroyQueueConnection();
		awaitValue(0, () -> connector.getConnections().size());
	}

	private static void awaitValue(int expected, IntSupplier value) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (value.getAsInt() != expected && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		Thread.sleep(200);
		assertEquals(expected, value.getAsInt());
	}
}
