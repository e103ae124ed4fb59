/*
 * Covers NAT binding discovery: a server records each node's public address and port from four
 * discovery parts and classifies the mapping as plain, symmetric or incremental, while clients
 * find one another through it and exchange GenericDataPackets. The first test runs a real server
 * and two clients on the configured port; most others call processDiscoveryMessage directly with
 * datagrams built by datagram, so the source the server sees is the packet's loopback address and
 * chosen port. mapPartsFromPorts sends parts 0 to 3 for node 7 from given ports and returns what
 * the server kept. The last tests check encoding round trips and the map size limit.
 */
package org.pelravio.network.connectivity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.pelravio.util.ResourceUtilities;

class NATBindingDiscoveryTest {

	private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();

	static class Listener implements DataPacketListener {
		/**
		 * A Vector because packetReceived runs on the client's receiving thread.
		 */
		final List<String> received = new Vector<>();

		public void packetReceived(GenericDataPacket packet) {
			// Each entry reads "sourceNode:text", for example "2:Hello its two".
			received.add(packet.getSourceNodeID() + ":" + new String(packet.getData()));
		}
	}

	@Test
	void twoClientsFindEachOtherThroughTheServerAndExchangeData() throws Exception {
		int serverPort = ResourceUtilities.getResourceInt("network", "DefaultNATBindingDiscoveryServerPort");
		NATBindingDiscoveryServer server = new NATBindingDiscoveryServer(serverPort);
		new Thread(server).start();
		int timeout = ResourceUtilities.getResourceInt("network", "DefaultDatagramSocketReadTimeout");

		Listener listener1 = new Listener();
		Listener listener2 = new Listener();
		NATBindingDiscoveryClient client1 = NATBindingDiscoveryClient.startClient(listener1, 1, "localhost", serverPort, null, -1);
		NATBindingDiscoveryClient client2 = NATBindingDiscoveryClient.startClient(listener2, 2, "localhost", serverPort, null, -1);
		// connect blocks, so each runs on its own thread and both proceed at once; a thread still
		// alive after its 60 s join means a connect never returned.
		Thread connect1 = new Thread(() -> client1.connect(2, "localhost", serverPort, timeout));
		Thread connect2 = new Thread(() -> client2.connect(1, "localhost", serverPort, timeout));
		connect1.start();
		connect2.start();
		connect1.join(60000);
		connect2.join(60000);
		assertFalse(connect1.isAlive() || connect2.isAlive());

		client1.sendDataString(2, "Hello its one");
		client2.sendDataString(1, "Hello its two");
		// Waits up to 10 s for both listeners to receive something.
		long deadline = System.currentTimeMillis() + 10000;
		while ((listener1.received.isEmpty() || listener2.received.isEmpty()) && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		// Each side got exactly one packet, tagged with the sender's node id.
		assertEquals(List.of("2:Hello its two"), listener1.received);
		assertEquals(List.of("1:Hello its one"), listener2.received);
		assertNotNull(server.getMappedNetworkInfo(1));
		assertNotNull(server.getMappedNetworkInfo(2));
	}

	@Test
	void aKeepAliveFromAnUnknownPeerIsAnsweredAndKeptAsABindingUpdate() throws Exception {
		int clientPort;
		// The port is taken from a socket that is then closed, so the client can bind it.
		try (DatagramSocket probe = new DatagramSocket()) {
			clientPort = probe.getLocalPort();
		}
		NATBindingDiscoveryClient client = NATBindingDiscoveryClient.startClient(new Listener(), 1, "localhost", 9, "127.0.0.1", clientPort);
		try (DatagramSocket peer = new DatagramSocket()) {
			peer.setSoTimeout(5000);
			// A keepalive from node 9, which the client has never heard of, sent to the client's
			// port.
			peer.send(datagram(NATBindingDiscoveryPacket.KEEPALIVEREQUEST, 9, 1, clientPort));
			DatagramPacket response = new DatagramPacket(new byte[1400], 1400);
			peer.receive(response);
			assertEquals(NATBindingDiscoveryPacket.KEEPALIVERESPONSE, NATBindingDiscoveryPacket.decode(response.getData()).getMessageType());

			ArrayList<Object> timePack = new ArrayList<>(List.of(System.currentTimeMillis(), 500));
			NATBindingDiscoveryPacket binding = client.retrieveBindingInfo(9, "localhost", 9, timePack);
			assertEquals(9, binding.getNodeId());
			// The binding for node 9 holds the peer's real source port, so the answered keepalive
			// was also kept as a binding.
			assertEquals(peer.getLocalPort(), binding.getPort());
		}
	}

	/**
	 * The body always names localhost and 13478, while the datagram carries loopback and fromPort;
	 * the mapping tests show the server maps the datagram's source, 127.0.0.1.
	 */
	private static DatagramPacket datagram(int messageType, long srcNodeId, long nodeId, int fromPort) throws Exception {
		NATBindingDiscoveryPacket packet = new NATBindingDiscoveryPacket();
		packet.setMessageType(messageType);
		packet.setSrcNodeId(srcNodeId);
		packet.setNodeId(nodeId);
		// A fresh transaction id for each packet keeps queued responses apart.
		packet.setTransactionId(NATBindingDiscoveryPacket.buildTransactionId());
		packet.setAddress("localhost");
		packet.setPort(13478);
		byte[] data = NATBindingDiscoveryPacket.encode(packet);
		return new DatagramPacket(data, data.length, LOCALHOST, fromPort);
	}

	private static NATBindingInfo mapPartsFromPorts(int... ports) throws Exception {
		NATBindingDiscoveryServer server = new NATBindingDiscoveryServer(0);
		try (DatagramSocket socket = new DatagramSocket()) {
			// Message types 0 to 3 are the four discovery parts, all for node 7.
			for (int part = 0; part < 4; part++)
				server.processDiscoveryMessage(socket, datagram(part, 7, -1, ports[part]));
		}
		return server.getMappedNetworkInfo(7);
	}

	@Test
	void checkForAllPartsFindsSymmetricAndIncrementalBindings() throws Exception {
		// Four equal ports give a non-symmetric binding on that port.
		NATBindingInfo plain = mapPartsFromPorts(40000, 40000, 40000, 40000);
		assertFalse(plain.isSymmetric());
		assertEquals(40000, plain.getPort());
		assertEquals("127.0.0.1", plain.getAddress());

		// Steps of 2 make an incremental binding, whose predicted port is the last one plus the
		// step: 40006 + 2 = 40008.
		NATBindingInfo incremental = mapPartsFromPorts(40000, 40002, 40004, 40006);
		assertTrue(incremental.isSymmetric() && incremental.isIncremental());
		assertEquals(2, incremental.getIncSize());
		assertEquals(40008, incremental.getPort());

		// Steps of 3, 1 and 6 are symmetric but irregular, so the port stays at the first one,
		// 40000.
		NATBindingInfo irregular = mapPartsFromPorts(40000, 40003, 40004, 40010);
		assertTrue(irregular.isSymmetric());
		assertFalse(irregular.isIncremental());
		assertEquals(40000, irregular.getPort());

		NATBindingDiscoveryServer server = new NATBindingDiscoveryServer(0);
		try (DatagramSocket socket = new DatagramSocket()) {
			for (int part = 0; part < 3; part++)
				server.processDiscoveryMessage(socket, datagram(part, 7, -1, 40000));
		}
		// With only three of the four parts no mapping exists yet.
		assertNull(server.getMappedNetworkInfo(7));
	}

	@Test
	void aPingFromASymmetricNodeMovesItsPortByTheIncrementOnlyWhenIncremental() throws Exception {
		NATBindingDiscoveryServer server = new NATBindingDiscoveryServer(0);
		// Node 7 is symmetric and incremental with step 2; node 8 is symmetric but not
		// incremental.
		server.setMapping("localhost", 13478, 7, "127.0.0.1", 40000, true, true, 2);
		server.setMapping("localhost", 13478, 8, "127.0.0.1", 40000, true, false, -1);
		try (DatagramSocket socket = new DatagramSocket()) {
			server.processDiscoveryMessage(socket, datagram(4, 7, -1, 40010));
			server.processDiscoveryMessage(socket, datagram(4, 8, -1, 40010));
		}
		// A ping from 40010 moves node 7 by its step to 40012, while node 8 simply takes 40010.
		assertEquals(40012, server.getMappedNetworkInfo(7).getPort());
		assertEquals(40010, server.getMappedNetworkInfo(8).getPort());
	}

	@Test
	void queuedResponsesAreEachFoundByTheirOwnTransaction() throws Exception {
		NATBindingDiscoveryClient client = new NATBindingDiscoveryClient(new Listener(), 1, "localhost", 9, null, -1);
		DatagramPacket first = datagram(NATBindingDiscoveryPacket.KEEPALIVERESPONSE, 2, 1, 9);
		DatagramPacket second = datagram(NATBindingDiscoveryPacket.KEEPALIVERESPONSE, 3, 1, 9);
		// Both responses are queued before either is looked up.
		client.receiveNetworkDataPacket(first);
		client.receiveNetworkDataPacket(second);
		// Looking them up in reverse order shows they are matched by transaction id, not by
		// arrival order.
		for (DatagramPacket response : new DatagramPacket[] {second, first}) {
			long transactionId = NATBindingDiscoveryPacket.decode(response.getData()).getTransactionId();
			assertNotNull(client.findDiscoveryPacket(NATBindingDiscoveryPacket.KEEPALIVERESPONSE, transactionId));
		}
	}

	@Test
	void bindingInfoIsAnsweredOnlyForAKnownNode() throws Exception {
		NATBindingDiscoveryServer server = new NATBindingDiscoveryServer(0);
		server.setMapping("localhost", 13478, 5, "127.0.0.3", 4000, false, false, -1);
		try (DatagramSocket serverSocket = new DatagramSocket(); DatagramSocket requester = new DatagramSocket()) {
			requester.setSoTimeout(2000);
			byte[] buf = new byte[1400];
			DatagramPacket response = new DatagramPacket(buf, buf.length);

			// A binding request (type 20) about unknown node 6 gets no answer, shown by the 2 s
			// receive timeout.
			server.processDiscoveryMessage(serverSocket, datagram(20, 9, 6, requester.getLocalPort()));
			assertThrows(SocketTimeoutException.class, () -> requester.receive(response));

			server.processDiscoveryMessage(serverSocket, datagram(20, 9, 5, requester.getLocalPort()));
			requester.receive(response);
			NATBindingDiscoveryPacket answer = NATBindingDiscoveryPacket.decode(response.getData());
			// Node 5 is known, so the answer is type 21 with its stored address and port.
			assertEquals(21, answer.getMessageType());
			assertEquals(5, answer.getNodeId());
			assertEquals("127.0.0.3", answer.getAddress());
			assertEquals(4000, answer.getPort());
		}
	}

	@Test
	void noMoreThanMaximumNumberOfMapsAreKept() {
		int maximum = ResourceUtilities.getResourceInt("network", "MaximumNumberOfMaps");
		NATBindingDiscoveryServer server = new NATBindingDiscoveryServer(0);
		// Adds maximum + 1 nodes, numbered 0 to maximum; the last one is not kept.
		for (int node = 0; node <= maximum; node++)
			server.setMapping("localhost", 13478, node, "127.0.0.4", 1000, false, false, -1);
		assertNull(server.getMappedNetworkInfo(maximum));
		// A node already in the full map can still be updated.
		server.setMapping("localhost", 13478, 0, "127.0.0.4", 2000, false, false, -1);
		assertEquals(2000, server.getMappedNetworkInfo(0).getPort());
	}

	@Test
	void packetsSurviveEncodingAndJunkDecodesToNull() throws Exception {
		GenericDataPacket data = new GenericDataPacket(42, 1, 2, GenericDataPacket.GENERICDATA, "payload".getBytes());
		byte[] encoded = GenericDataPacket.encode(data);
		// 30 bytes of header plus the 7 payload bytes.
		assertEquals(30 + 7, encoded.length);
		GenericDataPacket decoded = GenericDataPacket.decode(encoded);
		assertEquals(42, decoded.getSeqNumber());
		assertEquals(1, decoded.getSourceNodeID());
		assertEquals(2, decoded.getDestinationNodeID());
		assertEquals(GenericDataPacket.GENERICDATA, decoded.getDataType());
		assertArrayEquals("payload".getBytes(), decoded.getData());

		byte[] junk = encoded.clone();
		// A changed first byte, or one byte missing at the end, makes decode return null.
		junk[0]++;
		assertNull(GenericDataPacket.decode(junk));
		assertNull(GenericDataPacket.decode(Arrays.copyOf(encoded, encoded.length - 1)));

		NATBindingInfo info = new NATBindingInfo(3, "127.0.0.2", 5000, "localhost", 13478);
		info.setSymmetric(true);
		info.setIncremental(true);
		info.setIncSize(4);
		NATBindingDiscoveryPacket packet = new NATBindingDiscoveryPacket(info);
		packet.setMessageType(NATBindingDiscoveryPacket.BINDINGINFORESPONSE);
		packet.setTransactionId(99);
		packet.setSrcNodeId(8);
		NATBindingDiscoveryPacket back = NATBindingDiscoveryPacket.decode(NATBindingDiscoveryPacket.encode(packet));
		// Every field survives the round trip; 21 is the response type also seen in the
		// binding-info test.
		assertEquals(List.of(99L, 21, 8L, 3L, "127.0.0.2", 5000, true, true, 4),
				List.of(back.getTransactionId(), back.getMessageType(), back.getSrcNodeId(), back.getNodeId(), back.getAddress(),
						back.getPort(), back.isSymmetric(), back.isIncremental(), back.getIncSize()));
	}
}
