/*
 * Exercises TestSockets in server and client modes, and the SocketHandler and SocketMessage
 * framing, over loopback. One server is started for the whole class; each client test runs
 * startClient on its own thread and polls with await until RecordingClient has seen enough
 * replies. RecordingClient hooks the three SocketManager callbacks and records its state before
 * delegating, so the pending flag it stores shows the state before TestSockets handles the reply.
 * The last test connects two SocketHandlers directly through a ServerSocket on a free port, so it
 * checks framing without TestSockets.
 */
package org.pelravio.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelravio.exceptions.WrappedException;

class TestSocketsTest {

	/** A TestSockets client that records each reply and whether its number was pending then. */
	static class RecordingClient extends TestSockets {
		/**
		 * Vectors because callbacks run on socket threads while the test thread reads the lists.
		 */
		final List<SocketMessage> replies = new Vector<>();
		final List<Boolean> wasPending = new Vector<>();
		final AtomicInteger newHandlers = new AtomicInteger();
		final AtomicInteger finishedHandlers = new AtomicInteger();
		/**
		 * volatile so the test thread sees the handler most recently set by a connection thread.
		 */
		volatile SocketHandler handler;

		RecordingClient(String type) {
			// The type string selects the mode, as the "server" argument does for main.
			this.type = type;
		}

		public void handleReceivedMessage(SocketHandler socketHandler, SocketMessage message) {
			// Checked before super, which a later assertion shows takes the number off
			// pendingSequenceNumbers.
			wasPending.add(pendingSequenceNumbers.contains(message.getSequenceNumber()));
			super.handleReceivedMessage(socketHandler, message);
			replies.add(message);
		}

		public void handleNewSocketHandler(SocketHandler socketHandler) {
			handler = socketHandler;
			newHandlers.incrementAndGet();
			super.handleNewSocketHandler(socketHandler);
		}

		public void handleFinishedSocketHandler(SocketHandler socketHandler) {
			finishedHandlers.incrementAndGet();
			super.handleFinishedSocketHandler(socketHandler);
		}
	}

	@BeforeAll
	static void startServer() {
		// main is expected to return while the server keeps listening, since every client test
		// connects to it.
		TestSockets.main(new String[] {"server"});
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 20 s; the final assert turns a timeout into a failure.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void clientRequestsAreEchoedWithTheirOwnSequenceNumbers() throws Exception {
		RecordingClient client = new RecordingClient("client");
		new Thread(client::startClient).start();
		await(() -> client.replies.size() >= 2);

		// Both of the first two replies answered numbers that were still pending.
		assertEquals(List.of(true, true), client.wasPending.subList(0, 2));
		assertFalse(client.replies.get(0).isRequest());
		// Consecutive requests carry consecutive numbers, for example 5 and then 6.
		assertEquals(client.replies.get(0).getSequenceNumber() + 1, client.replies.get(1).getSequenceNumber());
		assertTrue(client.replies.get(0).getMessage().startsWith("Hello its ["));
		assertFalse(client.pendingSequenceNumbers.contains(client.replies.get(0).getSequenceNumber()));
	}

	@Test
	void multipleASyncClientsPairTheirReplies() throws Exception {
		RecordingClient client = new RecordingClient("multipleASync");
		client.startMultipleClients();
		await(() -> client.replies.size() >= 10);

		// Several asynchronous clients share this recorder, and none of their first ten replies
		// arrived for a number that was not pending.
		assertFalse(client.wasPending.subList(0, 10).contains(false));
	}

	@Test
	void aClientReconnectsWhenItsHandlerFinishes() throws Exception {
		RecordingClient client = new RecordingClient("client");
		new Thread(client::startClient).start();
		await(() -> client.replies.size() >= 1);

		// Closing the handler must fire the finished callback once and make the client connect
		// again, so newHandlers reaches 2.
		client.handler.close();
		await(() -> client.newHandlers.get() == 2);
		assertEquals(1, client.finishedHandlers.get());
		int before = client.replies.size();
		// Replies resume over the new connection.
		await(() -> client.replies.size() > before);
	}

	@Test
	void aClientGoesOnWhenItsConnectionDropsBeforeTheEcho() throws Exception {
		RecordingClient client = new RecordingClient("client") {
			public void handleReceivedMessage(SocketHandler socketHandler, SocketMessage message) {
				// On the first connection the reply is dropped and the socket closed, so any
				// recorded reply must come from a later connection.
				if (newHandlers.get() == 1)
					socketHandler.close();
				else
					super.handleReceivedMessage(socketHandler, message);
			}
		};
		new Thread(client::startClient).start();
		await(() -> client.replies.size() >= 1);
	}

	@Test
	void connectingWhereNoServerListensIsRefused() throws Exception {
		int port;
		// Port 0 picks a free port, and closing the socket at the end of the block leaves nothing
		// listening on it.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		WrappedException refused = assertThrows(WrappedException.class,
				() -> new SocketBuilder().connectToServer("localhost", port, new RecordingClient("client"), 1));
		assertEquals("SocketBuilder.CannotConnectToServer", refused.getErrorKey());
	}

	@Test
	void whatAHandlerWritesIsReadBackFieldForField() throws Exception {
		List<SocketMessage> received = new Vector<>();
		SocketManager manager = new SocketManager() {
			public void handleNewSocketHandler(SocketHandler socketHandler) {
			}

			public void handleFinishedSocketHandler(SocketHandler socketHandler) {
			}

			public void handleReceivedMessage(SocketHandler socketHandler, SocketMessage socketMessage) {
				received.add(socketMessage);
			}
		};
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			SocketHandler sender = new SocketHandler(new Socket("localhost", serverSocket.getLocalPort()), manager);
			SocketHandler receiver = new SocketHandler(serverSocket.accept(), manager);
			// A 100 ms read timeout, shorter than the 500 ms pause below, so the reader meets
			// timeouts inside one frame.
			receiver.getSocket().setSoTimeout(100);
			// Long.MIN_VALUE and non-ASCII text check that sign and character encoding survive the
			// frame.
			sender.sendMessage(new SocketMessage(true, Long.MIN_VALUE, "caf\u00e9 \u2603"));
			await(() -> received.size() == 1);
			// a frame in two pieces, with a pause longer than the read timeout between them
			DataOutputStream raw = new DataOutputStream(sender.getSocket().getOutputStream());
			// The frame is a request flag, a sequence number and a UTF string; the two ints 0 and
			// 7 form the big-endian long 7.
			raw.writeBoolean(false);
			raw.writeInt(0);
			raw.flush();
			Thread.sleep(500);
			raw.writeInt(7);
			raw.writeUTF("rest");
			raw.flush();
			await(() -> received.size() == 2);
			// The reader kept the first half across the timeout and joined it with the rest.
			assertEquals(7, received.get(1).getSequenceNumber());
			assertEquals("rest", received.get(1).getMessage());
			sender.close();
			receiver.close();
		}
		// Checked after closing, since received already holds the messages.
		assertTrue(received.get(0).isRequest());
		assertEquals(Long.MIN_VALUE, received.get(0).getSequenceNumber());
		assertEquals("caf\u00e9 \u2603", received.get(0).getMessage());
	}
}
