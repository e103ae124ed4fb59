/*
 * Finds and keeps up a UDP path to peer nodes behind NATs, using a discovery server to learn each
 * peer's mapped address and port. run() starts a WorkThread that calls monitor(), then blocks in
 * readFromSocket. The reader passes generic data packets for this node to the listener and sends
 * every other datagram to receiveNetworkDataPacket. That method answers keep-alive requests itself
 * and pushes other discovery packets onto packetQueue, where the polling loops find them by
 * message type and transaction id. Three Hashtables keyed by Long node id are shared by the reader
 * thread, the monitor thread and callers of connect: current bindings, last keep-alive response
 * times, and pending bindings seen in incoming keep-alives.
 */
package org.pelravio.network.connectivity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.numeric.DateTime;
import org.pelravio.datastructures.thread.WorkThread;
import org.pelravio.event.GenericEvent;
import org.pelravio.event.GenericEventListener;
import org.pelravio.util.ResourceUtilities;

/////////////////////////////////////////////////////////////////////////
//NATBindingDiscoveryClient is an agent that stores connectivity information
//
// It discovers NAT bindings to peer nodes through a discovery server
// and keeps the discovered bindings alive from a background monitor thread.
//////////////////////////////////////////////////////////////////////

public class NATBindingDiscoveryClient implements Runnable, GenericEventListener{

	///////////////////////////
	//CONFIGURATION VARIABLES
	//////////////////////////
	private static final int DEFAULTDATAGRAMSOCKETREADTIMEOUT = ResourceUtilities.getResourceInt("network", "DefaultDatagramSocketReadTimeout");
	/**
	 * Pause passed to Thread.sleep, so in milliseconds, between failed attempts to bind the socket
	 * in buildDatagramSocket.
	 */
	private static final int BUILDSOCKETRETRYTIME = ResourceUtilities.getResourceInt("network", "BuildSocketRetryTime");
	/**
	 * Header length and maximum payload add up to the receive buffer size that readFromSocket
	 * allocates for each datagram.
	 */
	private static final int GENERICDATAPACKETHEADERLENGTH = ResourceUtilities.getResourceInt("network", "GenericDataPacketHeaderLength");
	private static final int DATAGRAMPACKETMAXPAYLOADLENGTH = ResourceUtilities.getResourceInt("network", "DatagramPacketMaxPayloadLength");
	/**
	 * Pause between full discovery retries in connect, which keeps retrying until a binding is
	 * found.
	 */
	private static final int CONNECTWAIT = ResourceUtilities.getResourceInt("network", "DiscoveryClientConnectWait");
	/**
	 * Start value of the doubling backoff used by every polling loop. With 100 here and MAXWAIT at
	 * 1000, the sleeps run 100, 200, 400, 800, 1000, 1000 and so on.
	 */
	private static final int INITIALWAIT = ResourceUtilities.getResourceInt("network", "DiscoveryClientInitialWaitInterval");
	private static final int MAXWAIT = ResourceUtilities.getResourceInt("network", "DiscoveryClientMaxWaitInterval");
	/**
	 * Sleep between two sweeps of monitor over all monitored peers.
	 */
	private static final int MONITORLOOPINTERVAL = ResourceUtilities.getResourceInt("network", "DiscoveryClientMonitorLoopInterval");
	/**
	 * Time budget for each keep-alive round and for rediscovery. Discovery also adds it to the
	 * elapsed time to extend the deadline for verification.
	 */
	private static final int MONITORWAIT = ResourceUtilities.getResourceInt("network", "DiscoveryClientMonitorWait");
	/**
	 * Milliseconds since the last keep-alive response after which monitor treats the binding as
	 * dropped and runs discovery again.
	 */
	private static final int MONITORREDISCOVERLIMIT = ResourceUtilities.getResourceInt("network", "DiscoveryClientMonitorRediscoverLimit");
	/**
	 * getNATBindingInfo runs at most this many cycles. Each cycle shifts the base server port by
	 * PORTSREQUIREDPERCYCLE, and one cycle reaches server port offsets 0 to 5 from its base.
	 */
	private static final int ATTEMPTCYCLES = ResourceUtilities.getResourceInt("network", "AttemptCycles");
	private static final int PORTSREQUIREDPERCYCLE = ResourceUtilities.getResourceInt("network", "PortsRequiredPerCycle");
	/**
	 * Sleep before binding info is requested again in each extra verification round of
	 * attemptToGetNATBindingInfo.
	 */
	private static final int SYMMDISCOVERWAITTIME = ResourceUtilities.getResourceInt("network", "SymmDiscoverWaitTime");
	/////////////////
	//END CONFIGURATION VARIABLES
	//////////////////

	private static Log log = LogFactory.getLog(NATBindingDiscoveryClient.class);

	/**
	 * The socket-binding loop and the read loop run only while this is true.
	 */
	private boolean keepRunning = true;

	/**
	 * One socket carries every send and receive. Discovery traffic goes through sendData, which
	 * serializes sends on this object's lock.
	 */
	private DatagramSocket datagramSocket;

	/**
	 * This node's id. It is the source id on outgoing packets and is compared with the destination
	 * id of incoming data packets.
	 */
	private long nodeId = -1;

	private String serverIpAddress;
	private int serverPort = -1;

	/**
	 * Local bind address and port. If either is null or -1, buildDatagramSocket binds to any free
	 * port.
	 */
	private String clientIpAddress;
	private int clientPort = -1;

	/**
	 * Shared queue of decoded discovery packets, newest at index 0. Access goes through
	 * checkOutPacketQueue and returnPacketQueue.
	 */
	private Vector packetQueue = new Vector();
	/**
	 * Hand-made lock flag. It is false while one thread has the queue checked out.
	 */
	private boolean packetQueueAvailable = true;
	
	private WorkThread monitorThread;

	/**
	 * Binding in use per peer, keyed by Long node id. Keep-alives and data packets are sent to
	 * this address and port.
	 */
	private Hashtable destNodeIdToNetworkInfo = new Hashtable();

	/**
	 * Timestamp of the last keep-alive response per peer, or of the moment addMonitor registered
	 * the peer. monitor compares it with MONITORREDISCOVERLIMIT.
	 */
	private Hashtable destNodeIdToLastUpdate = new Hashtable();
	
	/**
	 * Bindings seen in incoming keep-alives that differ from, or are missing in,
	 * destNodeIdToNetworkInfo. monitor, retrieveBindingInfo and verifyBindingInformation read and
	 * consume them.
	 */
	private Hashtable nodeIdToNetworkInfoUpdates = new Hashtable();
	
	/**
	 * Receives every decoded data packet whose destination id is this node.
	 */
	private DataPacketListener listener;

	public NATBindingDiscoveryClient(DataPacketListener listener, long nodeId, String serverIpAddress, int serverPort, 
			String clientIpAddress, int clientPort) {
		this.listener = listener;
		this.nodeId = nodeId;
		this.serverIpAddress = serverIpAddress;
		this.serverPort = serverPort;
		this.clientIpAddress = clientIpAddress;
		this.clientPort = clientPort;
		int readTimeout = DEFAULTDATAGRAMSOCKETREADTIMEOUT;
		// Blocks until a bind succeeds, which may be on a higher port than clientPort.
		this.datagramSocket = buildDatagramSocket(clientIpAddress, clientPort, readTimeout);
	}

	//////////////////////////
	//METHOD monitor
	//DESCRIPTION:
	// Runs endlessly in a background thread, sending keep-alives to the
	// monitored peers and rediscovering bindings that appear to be dropped
	//////////////////////////
	public void monitor(){
		// Never returns. Exceptions for one peer are caught inside the per-peer loop, so one
		// failing peer does not stop the sweep over the others.
		while (true){
			//Send keep alive messages to peers
			log.info("MONITORED CONNECTIONS [" + destNodeIdToNetworkInfo.size() + "]");

			Enumeration destNodeIds = destNodeIdToNetworkInfo.keys();
			while (destNodeIds.hasMoreElements()){
				Long tmpDestNodeId = (Long)destNodeIds.nextElement();
				NATBindingInfo tmpBindingInfo = (NATBindingInfo)destNodeIdToNetworkInfo.get(tmpDestNodeId);
				long tmpNodeId = tmpBindingInfo.getNodeId();
				
				//retrieve a new binding if one exists
				NATBindingInfo tmpMappedBindingInfo = (NATBindingInfo)nodeIdToNetworkInfoUpdates.get(tmpDestNodeId);
				// A pending binding replaces the current one only when the port differs. The
				// pending entry is removed either way. removeMonitor and addMonitor also reset the
				// last-update time, so the rediscover clock starts again.
				if (tmpMappedBindingInfo != null){
					int mappedNetPort = tmpMappedBindingInfo.getPort();
					int currentNetPort = tmpBindingInfo.getPort();
					if (currentNetPort != mappedNetPort){
						log.info("UPDATING TUNNEL [" + tmpMappedBindingInfo + "]");
						removeMonitor(tmpBindingInfo);
						addMonitor(tmpMappedBindingInfo);
					}
					nodeIdToNetworkInfoUpdates.remove(tmpDestNodeId);
				}
								
				try {
					// Only a response refreshes destNodeIdToLastUpdate, so a silent peer's
					// timestamp keeps ageing from one sweep to the next.
					generateKeepAlive(tmpNodeId, MONITORWAIT);

					// This is null when the peer has been removed since the sweep began, and then
					// the drop check is skipped.
					Timestamp tmpLastUpdate = (Timestamp)destNodeIdToLastUpdate.get(new Long(tmpNodeId));
					if (tmpLastUpdate != null){
						Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
						// Example: last response at 10:00:00.000 and now 10:00:05.000 gives 5000
						// ms. With a limit of 4000 the binding counts as dropped.
						long timeBetween = currentTimestamp.getTime() - tmpLastUpdate.getTime();
						if (timeBetween > MONITORREDISCOVERLIMIT){
							//no keep-alive response for too long, try to rediscover
							log.info("Node [" + nodeId + "] detected dropped connection to Dest Node [" + tmpNodeId + "]");
							log.info("lastUpdateTime [" + tmpLastUpdate + "], currentTimestamp [" + currentTimestamp + "]");
							log.info("timeBetween [" + timeBetween + "], MONITORREDISCOVERLIMIT [" + MONITORREDISCOVERLIMIT + "]");
							String tmpServerAddress = tmpBindingInfo.getServerAddress();
							int tmpServerPort = tmpBindingInfo.getServerPort();
							// Rediscovery uses the discovery server recorded in the old binding.
							// If it finds nothing, the old binding stays and is checked again on
							// the next sweep.
							NATBindingInfo newNetworkInfo = getNATBindingInfo(tmpNodeId, tmpServerAddress, tmpServerPort, MONITORWAIT);
							if (newNetworkInfo != null){
								log.info("UPDATING TUNNEL AFTER DETECTED DROP [" + newNetworkInfo + "]");
								removeMonitor(tmpBindingInfo);
								addMonitor(newNetworkInfo);
							}
						}
					}
					
					
				} catch (Exception e){
					System.err.println(e);
					e.printStackTrace();
				}
			}

			try {
				Thread.sleep(MONITORLOOPINTERVAL);
			} catch (InterruptedException e){
				e.printStackTrace();
			}

		}
	}

	/**
	 * The caller must call returnPacketQueue afterwards. It waits until no other thread holds the
	 * queue, marks it taken, and hands back the shared Vector itself. An interrupt does not stop
	 * the wait.
	 */
	public synchronized Vector checkOutPacketQueue(){
		while (!packetQueueAvailable){
			try {
				wait();
			} catch (InterruptedException e) {}
		}

		packetQueueAvailable = false;
		notifyAll();
		return packetQueue;
	}

	/**
	 * Callers pair it with an earlier checkOutPacketQueue. The loop only passes once the flag is
	 * false, then frees the queue and wakes the waiting threads.
	 */
	public synchronized void returnPacketQueue(){
		while (packetQueueAvailable){
			try {
				wait();
			} catch (InterruptedException e) {}
		}
		packetQueueAvailable = true;
		notifyAll();
	}

	/**
	 * Drops every queued discovery packet. Discovery calls it before and after each attempt, so
	 * packets from one attempt do not pile up into the next.
	 */
	public void clearPacketQueue(){
		Vector checkedOutPacketQueue = checkOutPacketQueue();
		checkedOutPacketQueue.clear();
		returnPacketQueue();
	}

	public void terminate(){
	}


	//////////////////////////
	//METHOD generateKeepAlive
	//DESCRIPTION:
	// Sends keep-alive requests to the Dest Node until a response arrives
	// or the timeout runs out, recording the time of the response
	//////////////////////////
	public void generateKeepAlive(long destNodeID, int timeout){
		// The budget is counted by adding up the sleeps, not by wall-clock time. With INITIALWAIT
		// 100, MAXWAIT 400 and timeout 1000, the sleeps are 100, 200, 400, 400, the totals reach
		// 1100, and at most four requests go out. A sleep also follows a successful response.
		try {
			int timeSinceFirstTransmission = 0;
			int currentWait = INITIALWAIT;
			NATBindingDiscoveryPacket requestPacket = new NATBindingDiscoveryPacket();
			//keep-alive request
			requestPacket.setMessageType(NATBindingDiscoveryPacket.KEEPALIVEREQUEST);
			requestPacket.setSrcNodeId(nodeId);
			requestPacket.setNodeId(destNodeID);
			// The same transaction id is reused for every resend, so a response to any of them
			// matches.
			requestPacket.setTransactionId(NATBindingDiscoveryPacket.buildTransactionId());
			long reqTransId = requestPacket.getTransactionId();
			NATBindingDiscoveryPacket responsePacket;
			boolean receivedResponse = false;
			
			while ((!receivedResponse) && (timeSinceFirstTransmission < timeout)){
				try {
					// The binding is read on every pass, so a new port stored by another thread is
					// used on the next resend. With no binding, getAddress throws, the inner catch
					// logs it, and the pass still counts toward the budget.
					NATBindingInfo bindingInfo = (NATBindingInfo)destNodeIdToNetworkInfo.get(new Long(destNodeID));
					String destAddress = bindingInfo.getAddress();
					int destPort = bindingInfo.getPort();
					byte[] data = NATBindingDiscoveryPacket.encode(requestPacket);
					DatagramPacket reqDatagram = new DatagramPacket(data, data.length, InetAddress.getByName(destAddress), destPort);
					log.info("Node [" + nodeId + "] sending keep alive request to Dest Node [" + destNodeID + "]");
					sendData(reqDatagram);

				} catch (Exception e){
					e.printStackTrace();
				}
				//keep-alive response
				responsePacket = findDiscoveryPacket(NATBindingDiscoveryPacket.KEEPALIVERESPONSE, reqTransId);
				if (responsePacket != null){
					log.info("Node [" + nodeId + "] received keep alive response from Dest Node [" + destNodeID + "]");
					Long destNodeIDLong = new Long(destNodeID);
					Timestamp lastTimeStamp = (Timestamp)destNodeIdToLastUpdate.get(destNodeIDLong);
					Timestamp currentTimeStamp = DateTime.getCurrentTimeStamp();
					// This refreshed time is what keeps monitor from treating the binding as
					// dropped.
					destNodeIdToLastUpdate.put(destNodeIDLong, currentTimeStamp);
					log.info("lastTimeStamp [" + lastTimeStamp + "], currentTimeStamp [" + currentTimeStamp + "] for Node [" + destNodeID + "]");
					receivedResponse = true;
				}
				try {
					Thread.sleep(currentWait);
				} catch (InterruptedException e){
					e.printStackTrace();
				}

				//while the method is waiting for a packet to be received, the run
				//method is still getting responses 

				timeSinceFirstTransmission = timeSinceFirstTransmission + currentWait;
				//if the discovery timeout has not been exhausted,
				//increase the wait and periodically send discovery requests
				currentWait = currentWait * 2;
				if (currentWait > MAXWAIT){
					currentWait = MAXWAIT;
				}

			}
		} catch (Exception e){
			log.error(e);
			e.printStackTrace();
		}
	}

	
	/**
	 * timePack holds the start time and the timeout, and every step shares it so they spend one
	 * deadline. Callees may raise or restore the timeout entry. Each cycle moves the base server
	 * port: with serverPort 5000 and PORTSREQUIREDPERCYCLE 10, cycle 0 uses 5000–5005 and cycle 1
	 * uses 5010–5015. It returns null when all cycles fail or the time runs out.
	 */
	public NATBindingInfo getNATBindingInfo(long destinationNodeID, String serverAddress, int serverPort, int timeout){
		log.info("---> BEGIN TunnelDiscoveryImpl.java::getMappedNetworkInfo()");
		NATBindingInfo bindingInfo = null;
		long startTime = System.currentTimeMillis();
		int currentWait = INITIALWAIT;
		ArrayList timePack = new ArrayList();
		timePack.add(new Long(startTime));
		timePack.add(new Integer(timeout));
		long timeSinceFirstTransmission = 0;
		
		int attempt = 0;
		while ((attempt < ATTEMPTCYCLES) && (timeSinceFirstTransmission < timeout) && (bindingInfo == null)){
			bindingInfo = attemptToGetNATBindingInfo(destinationNodeID, serverAddress, serverPort + (PORTSREQUIREDPERCYCLE*attempt), timePack);
			startTime = ((Long)timePack.get(0)).longValue();
			timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
			attempt++;
		}
		log.info("---> END TunnelDiscoveryImpl.java::getMappedNetworkInfo() bindingInfo = " + bindingInfo);
		return bindingInfo;
	}
	
	
	//////////////////////////
	//METHOD attemptToGetNATBindingInfo
	//DESCRIPTION:
	// Registers with the discovery server, retrieves the binding info of
	// this node and the Dest Node and verifies the Dest Node's binding
	//////////////////////////
	public NATBindingInfo attemptToGetNATBindingInfo(long destinationNodeID, String serverAddress, int serverPort, ArrayList timePack){
		NATBindingInfo bindingInfo = null;
		long startTime = ((Long)timePack.get(0)).longValue();
		int timeout = ((Integer)timePack.get(1)).intValue();
		long timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
		
		// Clears leftovers first so the polls below only see packets from this attempt.
		clearPacketQueue();
		
		//info parts 1 to 4 and their responses, each on the next server port
		sendInfoAndConfirmReceipt(NATBindingDiscoveryPacket.SENDINFO_PART_A, NATBindingDiscoveryPacket.RECEIVEDINFO_PART_A, serverAddress, serverPort, timePack);
		sendInfoAndConfirmReceipt(NATBindingDiscoveryPacket.SENDINFO_PART_B, NATBindingDiscoveryPacket.RECEIVEDINFO_PART_B, serverAddress, serverPort+1, timePack);
		sendInfoAndConfirmReceipt(NATBindingDiscoveryPacket.SENDINFO_PART_C, NATBindingDiscoveryPacket.RECEIVEDINFO_PART_C, serverAddress, serverPort+2, timePack);
		sendInfoAndConfirmReceipt(NATBindingDiscoveryPacket.SENDINFO_PART_D, NATBindingDiscoveryPacket.RECEIVEDINFO_PART_D, serverAddress, serverPort+3, timePack);
		startTime = ((Long)timePack.get(0)).longValue();
		timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
		log.info("AFTER SENDING PARTS: timeSinceFirstTransmission = [" + timeSinceFirstTransmission + "] timeout = [" + timeout + "]");

		// Both lookups use the base port. Either may be answered from the local maps without
		// contacting the server.
		NATBindingDiscoveryPacket selfInfo = retrieveBindingInfo(nodeId, serverAddress, serverPort, timePack);
		NATBindingDiscoveryPacket destInfo = retrieveBindingInfo(destinationNodeID, serverAddress, serverPort, timePack);
		startTime = ((Long)timePack.get(0)).longValue();
		timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
		log.info("AFTER RECEIVING BINDING INFOs: timeSinceFirstTransmission = [" + timeSinceFirstTransmission + "] timeout = [" + timeout + "]");
		if ((selfInfo != null) && (destInfo != null)){
			//Add an additional keep alive amount of time in order to prompt potential answers
			startTime = ((Long)timePack.get(0)).longValue();
			timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
			// Resets the deadline to elapsed time plus MONITORWAIT, so verification gets
			// MONITORWAIT more ms even if the original budget is used up. Example: 3000 elapsed
			// with MONITORWAIT 2000 gives a timeout of 5000.
			timePack.set(1, new Integer((int)timeSinceFirstTransmission + MONITORWAIT));
			bindingInfo = verifyBindingInformation(serverAddress, serverPort, selfInfo, destInfo, timePack);
			//while unverified, send further info parts and verify again
			int attempts = 1;
			// At most two extra rounds. Their message types are PART_D+1 and PART_D+2, sent to
			// server ports base+4 and base+5, and each round re-fetches both bindings before
			// verifying again.
			while ((bindingInfo == null) && (attempts < 3)){
				startTime = ((Long)timePack.get(0)).longValue();
				timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
				timePack.set(1, new Integer((int)timeSinceFirstTransmission + MONITORWAIT));
				sendInfoAndConfirmReceipt(NATBindingDiscoveryPacket.SENDINFO_PART_D + attempts, 
						NATBindingDiscoveryPacket.RECEIVEDINFO_PART_D + attempts, serverAddress, serverPort + 3 + attempts, timePack);
				attempts++;
				try {
					Thread.sleep(SYMMDISCOVERWAITTIME);
				} catch (InterruptedException e){
					e.printStackTrace();
				}
				selfInfo = retrieveBindingInfo(nodeId, serverAddress, serverPort, timePack);
				destInfo = retrieveBindingInfo(destinationNodeID, serverAddress, serverPort, timePack);
				startTime = ((Long)timePack.get(0)).longValue();
				timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
				timePack.set(1, new Integer((int)timeSinceFirstTransmission + MONITORWAIT));
				if ((selfInfo != null) && (destInfo != null)){
					bindingInfo = verifyBindingInformation(serverAddress, serverPort, selfInfo, destInfo, timePack);
				}
			}
			
			
			startTime = ((Long)timePack.get(0)).longValue();
			timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
			log.info("AFTER VERIFYING BINDING INFO: timeSinceFirstTransmission = [" + timeSinceFirstTransmission + "] timeout = [" + timeout + "]");
			log.info("---> TunnelDiscoveryImpl.java::getMappedNetworkInfo() bindingInfo = " + bindingInfo);
			if (bindingInfo != null){

				//ensure that we are not monitoring an old port mapping
				NATBindingInfo oldNetworkInfo = (NATBindingInfo)destNodeIdToNetworkInfo.get(new Long(destinationNodeID));
				if (oldNetworkInfo != null){
					removeMonitor(oldNetworkInfo);
					addMonitor(bindingInfo);
				}
				destNodeIdToNetworkInfo.put(new Long(destinationNodeID), bindingInfo);
				// An immediate keep-alive records a response time for the new binding.
				generateKeepAlive(destinationNodeID, MONITORWAIT);
			}
			// Restores the original timeout so the next cycle's callees do not keep the extended
			// deadline. This happens only when both bindings were found.
			timePack.set(1, new Integer(timeout));
		}
		clearPacketQueue();
		return bindingInfo;
	}


	//////////////////////////
	//METHOD sendInfoAndConfirmReceipt
	//DESCRIPTION:
	// Sends a packet of the given type until a response of the expected
	// type arrives or the timeout runs out
	//////////////////////////
	public boolean sendInfoAndConfirmReceipt(int outMsgType, int inMsgType, String serverAddress, int serverPort, ArrayList timePack){
		// Returns false at once if the shared deadline has already passed. Otherwise it resends
		// one packet with a fixed transaction id. Unlike generateKeepAlive, it sleeps before
		// checking and measures wall-clock time against timePack's start.
		boolean receivedResponse = false;
		int currentWait = INITIALWAIT;
		long startTime = ((Long)timePack.get(0)).longValue();
		int timeout = ((Integer)timePack.get(1)).intValue();
		long timeSinceFirstTransmission = System.currentTimeMillis() - startTime;

		log.info("---> TunnelDiscoveryImpl.java::sendInfoAndConfirmReceipt() timeSinceFirstTransmission = [" + timeSinceFirstTransmission + "] timeout = [" + timeout + "]");

		if (timeSinceFirstTransmission < timeout){
			NATBindingDiscoveryPacket outPacket = new NATBindingDiscoveryPacket();
			outPacket.setMessageType(outMsgType);
			outPacket.setSrcNodeId(nodeId);
			outPacket.setTransactionId(NATBindingDiscoveryPacket.buildTransactionId());
			// The packet carries the address and port it is sent to, so the receiver sees which
			// destination this message targeted.
			outPacket.setAddress(serverAddress);
			outPacket.setPort(serverPort);
			long reqTransId = outPacket.getTransactionId();
			NATBindingDiscoveryPacket responsePacket;

			while ((!receivedResponse) && (timeSinceFirstTransmission < timeout)){
				try {
					byte[] data = NATBindingDiscoveryPacket.encode(outPacket);
					DatagramPacket reqDatagram = new DatagramPacket(data, data.length, InetAddress.getByName(serverAddress), serverPort);
					sendData(reqDatagram);
				} catch (Exception e){
					e.printStackTrace();
				}
				//only wait after trying to send the packet
				try {
					Thread.sleep(currentWait);
				} catch (InterruptedException e){
					e.printStackTrace();
				}

				responsePacket = findDiscoveryPacket(inMsgType, reqTransId);
				if (responsePacket != null){
					receivedResponse = true;
				} else {
					timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
					currentWait = currentWait * 2;
					if (currentWait > MAXWAIT){
						currentWait = MAXWAIT;
					}
					log.info("WAITING FOR INFO RESPONSE: currentWait = [" + currentWait + "] timeSinceFirstTransmission = [" + timeSinceFirstTransmission + "] timeout = [" + timeout + "]");
				}
			}
		}
		return receivedResponse;
	}


	//////////////////////////
	//METHOD retrieveBindingInfo
	//DESCRIPTION:
	// Returns the binding info of the given node, taken from the local maps
	// or requested from the discovery server
	//////////////////////////
	public NATBindingDiscoveryPacket retrieveBindingInfo(long lookingForNodeId, String serverAddress, int serverPort, ArrayList timePack){
		// Returns the binding as a packet, or null when the deadline passes first. On every pass
		// the local maps are checked before the server is asked, so a binding that a keep-alive
		// records during the wait ends the loop early.
		NATBindingDiscoveryPacket responsePacket = null;
		NATBindingDiscoveryPacket requestPacket = new NATBindingDiscoveryPacket();
		//binding info request
		requestPacket.setMessageType(NATBindingDiscoveryPacket.GETBINDINGINFO);
		requestPacket.setSrcNodeId(nodeId);
		requestPacket.setNodeId(lookingForNodeId);
		requestPacket.setAddress(serverAddress);
		requestPacket.setPort(serverPort);
		int currentWait = INITIALWAIT;
		long startTime = ((Long)timePack.get(0)).longValue();
		int timeout = ((Integer)timePack.get(1)).intValue();
		long timeSinceFirstTransmission = System.currentTimeMillis() - startTime;

		// One transaction id for all resends, so a late response to an earlier request still
		// matches.
		long reqTransId = NATBindingDiscoveryPacket.buildTransactionId();
		requestPacket.setTransactionId(reqTransId);
		boolean receivedResponse = false;
		while (!receivedResponse){
			if (timeSinceFirstTransmission < timeout){
				//check the local maps to see if binding information is available
				NATBindingInfo tmpNATBindingInfo = (NATBindingInfo)nodeIdToNetworkInfoUpdates.get(new Long(lookingForNodeId));
				if (tmpNATBindingInfo != null){
					responsePacket = new NATBindingDiscoveryPacket(tmpNATBindingInfo);
					receivedResponse = true;
					break;
				}				
				
				tmpNATBindingInfo = (NATBindingInfo)destNodeIdToNetworkInfo.get(new Long(lookingForNodeId));
				if (tmpNATBindingInfo != null){
					responsePacket = new NATBindingDiscoveryPacket(tmpNATBindingInfo);
					receivedResponse = true;
					break;
				}
				

				try {
					log.info("Node [" + nodeId + "] sending bind info request to Discovery Server ["
					+ serverAddress + ":" + serverPort + "] for Node [" + lookingForNodeId + "]");
					byte[] data = NATBindingDiscoveryPacket.encode(requestPacket);
					DatagramPacket reqDatagram = new DatagramPacket(data, data.length, InetAddress.getByName(serverAddress), serverPort);
					sendData(reqDatagram);
				} catch (Exception e){
					e.printStackTrace();
				}
				try {
					Thread.sleep(currentWait);
				} catch (InterruptedException e){
					e.printStackTrace();
				}
				//binding info response
				responsePacket = findDiscoveryPacket(NATBindingDiscoveryPacket.BINDINGINFORESPONSE, reqTransId);
				if (responsePacket != null){
					log.info("Node [" + nodeId + "] received binding info for Node [" + responsePacket.getNodeId() + "] ["
							+ responsePacket.getAddress() + ":" + responsePacket.getPort() + "]");
					receivedResponse = true;
				} else {
					timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
					currentWait = currentWait * 2;
					if (currentWait > MAXWAIT){
						currentWait = MAXWAIT;
					}
					log.info("UNABLE TO FINDING BINDING INFO: currentWait = [" + currentWait + "] timeSinceFirstTransmission = [" + timeSinceFirstTransmission + "] timeout = [" + timeout + "]");
				}
			} else {
				break;
			}
		}
		return responsePacket;
	}


	//////////////////////////
	//METHOD verifyBindingInformation
	//DESCRIPTION:
	// Sends a message to the Dest Node based on a retrieved or calculated port
	//////////////////////////
	public NATBindingInfo verifyBindingInformation(String serverAddress, int serverPort, NATBindingDiscoveryPacket selfInfo, 
			NATBindingDiscoveryPacket destInfo, ArrayList timePack){
		// Tries, in order: a pending update (consumed even if verification fails), the current
		// binding, then the address and port from destInfo. The first two checks spend the shared
		// timePack deadline. Adding MONITORWAIT to the local timeout only lengthens the sending
		// loops in this method.
		NATBindingInfo verifiedBinding = null;
		NATBindingDiscoveryPacket tmpPacket = new NATBindingDiscoveryPacket();
		NATBindingDiscoveryPacket rspPacket = null;
		long destNodeId = destInfo.getNodeId();
		String destAddress = destInfo.getAddress();
		int destPort = destInfo.getPort();
		int currentWait = INITIALWAIT;
		long startTime = ((Long)timePack.get(0)).longValue();
		int timeout = ((Integer)timePack.get(1)).intValue();
		long timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
		log.info("---> TunnelDiscoveryImpl.java::verifyBindingInformation() timeout = " + timeout);
		try {
			verifiedBinding = (NATBindingInfo)nodeIdToNetworkInfoUpdates.get(new Long(destNodeId));
			if (verifiedBinding != null){
				nodeIdToNetworkInfoUpdates.remove(new Long(destNodeId));
				String remoteHost = verifiedBinding.getAddress();
				int remotePort = verifiedBinding.getPort();
				if (sendInfoAndConfirmReceipt(NATBindingDiscoveryPacket.KEEPALIVEREQUEST, NATBindingDiscoveryPacket.KEEPALIVERESPONSE, remoteHost, remotePort, timePack)){
					log.info("!!! VERIFIED BINDING USING LOCAL UPDATE MAP !!!");
					return verifiedBinding;
				}
				timeout = timeout + MONITORWAIT;
			}
			
			verifiedBinding = (NATBindingInfo)destNodeIdToNetworkInfo.get(new Long(destNodeId));
			if (verifiedBinding != null){
				String remoteHost = verifiedBinding.getAddress();
				int remotePort = verifiedBinding.getPort();
				if (sendInfoAndConfirmReceipt(NATBindingDiscoveryPacket.KEEPALIVEREQUEST, NATBindingDiscoveryPacket.KEEPALIVERESPONSE, remoteHost, remotePort, timePack)){
					log.info("!!! VERIFIED BINDING USING EXISTING LOCAL MAP !!!");
					return verifiedBinding;
				}
				timeout = timeout + MONITORWAIT;
			}
			// A symmetric NAT gives a new port per destination, so several predicted ports are
			// tried at once instead of only the reported one.
			if (destInfo.isSymmetric()){
				int destIncSize = destInfo.getIncSize();
				//spray packets to the Dest Node's Symmetric NAT
				long[] transIds = {-1, -1, -1, -1};
				int[] sprayPorts = {-1, -1, -1, -1};
				int[] sprayDeltas;
				
				// When both sides are symmetric, the lower node id uses spacing 1 and the higher
				// uses 2, so the two peers predict ports differently. Example: destPort 40000 and
				// incSize 2 give 40000, 40002, 40004, 40006 with {0,1,1,1}, and 40000, 40004,
				// 40008, 40012 with {0,2,2,2}.
				if (selfInfo.isSymmetric() && destInfo.isSymmetric()){
					if (selfInfo.getNodeId() < destInfo.getNodeId()){
						sprayDeltas = new int[]{0, 1, 1, 1};
					} else {
						sprayDeltas = new int[]{0, 2, 2, 2};
					}
				} else {
					sprayDeltas = new int[]{0, 1, 1, 1};	
				}

				tmpPacket.setMessageType(NATBindingDiscoveryPacket.KEEPALIVEREQUEST);
				tmpPacket.setSrcNodeId(nodeId);
				tmpPacket.setNodeId(destNodeId);
				tmpPacket.setAddress(serverAddress);
				tmpPacket.setPort(serverPort);

				// tmpPort builds up over the array on the first pass. The -1 markers then fix each
				// port and transaction id, so later passes resend to the same four targets with
				// the same ids.
				int tmpPort = destPort;
				boolean receivedResponse = false;
				while ((!receivedResponse) && (timeSinceFirstTransmission < timeout)){
					for (int i=0; i<transIds.length; i++){
						if (transIds[i] == -1){
							transIds[i] = NATBindingDiscoveryPacket.buildTransactionId();
						}
						tmpPacket.setTransactionId(transIds[i]);
						if (sprayPorts[i] == -1){
							tmpPort = tmpPort + (sprayDeltas[i] * destIncSize);
							sprayPorts[i] = tmpPort;
						}
						byte[] data = NATBindingDiscoveryPacket.encode(tmpPacket);
						DatagramPacket tmpDatagram = new DatagramPacket(data, data.length, InetAddress.getByName(destAddress), sprayPorts[i]);
						log.info("Node [" + nodeId + "] spraying to Dest Node [" + destNodeId + "] [" + destAddress + ":" + sprayPorts[i] + "]");
						
						sendData(tmpDatagram);
					}
					try {
						Thread.sleep(currentWait);
					} catch (InterruptedException e){
						e.printStackTrace();
					}
					for (int i=0; i<transIds.length; i++){
						// A response to any of the four ids verifies the binding, and the port
						// sprayed under that id becomes the verified port.
						rspPacket = findDiscoveryPacket(NATBindingDiscoveryPacket.KEEPALIVERESPONSE, transIds[i]);
						if (rspPacket != null){
							receivedResponse = true;
							verifiedBinding = new NATBindingInfo(destNodeId, destAddress, sprayPorts[i], serverAddress, serverPort);
							log.info("Verified binding [" + verifiedBinding + "]");
							break;
						}
					}
					if (!receivedResponse){
						timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
						currentWait = currentWait * 2;
						if (currentWait > MAXWAIT){
							currentWait = MAXWAIT;
						}
						log.info("---> TunnelDiscoveryImpl.java::verifyBindingInformation() timeSinceFirstTransmission = " + timeSinceFirstTransmission);
					}
				}
			} else {
				long transId = NATBindingDiscoveryPacket.buildTransactionId();
				tmpPacket.setMessageType(NATBindingDiscoveryPacket.KEEPALIVEREQUEST);
				tmpPacket.setSrcNodeId(nodeId);
				tmpPacket.setNodeId(destNodeId);
				tmpPacket.setTransactionId(transId);
				tmpPacket.setAddress(serverAddress);
				tmpPacket.setPort(serverPort);
				// One datagram is encoded once and resent unchanged. tmpPacket is later reused to
				// hold the response.
				byte[] data = NATBindingDiscoveryPacket.encode(tmpPacket);
				DatagramPacket tmpDatagram = new DatagramPacket(data, data.length,
						InetAddress.getByName(destAddress), destPort);
				boolean receivedResponse = false;
				while ((!receivedResponse) && (timeSinceFirstTransmission < timeout)){
					log.info("Node [" + nodeId + "] verifying Dest Node [" + destNodeId + "] [" + 
							destAddress + ":" + destPort + "]");
					sendData(tmpDatagram);
					// Checks right after sending, before any sleep. The first sleep comes after
					// doubling, so with INITIALWAIT 100 it lasts 200 ms.
					tmpPacket = findDiscoveryPacket(NATBindingDiscoveryPacket.KEEPALIVERESPONSE, transId);
					if (tmpPacket != null){
						receivedResponse = true;
						verifiedBinding = new NATBindingInfo(destNodeId, destAddress, destPort, serverAddress, serverPort);
					}
					if (!receivedResponse){
						timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
						currentWait = currentWait * 2;
						if (currentWait > MAXWAIT){
							currentWait = MAXWAIT;
						}
						try {
							Thread.sleep(currentWait);
						} catch (InterruptedException e){
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return verifiedBinding;		
	}


	//////////////////////////
	//METHOD findDiscoveryPacket
	//DESCRIPTION:
	// Checks out the packet queue and identifies matching packets
	//////////////////////////
	public NATBindingDiscoveryPacket findDiscoveryPacket(int messageType, long transactionId){
		NATBindingDiscoveryPacket discoveryPacket = null;
		checkOutPacketQueue();
		// Scans from the tail, which holds the oldest packet because inserts go to index 0, and
		// removes the first match. It returns null when nothing matches. packetQueue is the same
		// Vector that checkOutPacketQueue returns.
		for (int i=packetQueue.size()-1; i>=0; i--){
			NATBindingDiscoveryPacket tmpPacket = (NATBindingDiscoveryPacket)packetQueue.elementAt(i);
			if (tmpPacket.getMessageType() == messageType){
				if (tmpPacket.getTransactionId() == transactionId){
					packetQueue.remove(tmpPacket);
					discoveryPacket = tmpPacket;
					break;
				}
			}
		}
		returnPacketQueue();
		return discoveryPacket;
	}


	//////////////////////////
	//METHOD sendData
	//DESCRIPTION:
	// Synchronized send of a datagram on the client socket
	//////////////////////////
	private synchronized void sendData(DatagramPacket datagramPacket) throws IOException {
		// Shares this object's lock with checkOutPacketQueue and returnPacketQueue, but holds it
		// only for the duration of each call.
		datagramSocket.send(datagramPacket);
	}


	//////////////////////////
	//METHOD sendDataPacket
	//DESCRIPTION:
	// Sends a data packet to the known binding of the Dest Node
	//////////////////////////
	public void sendDataPacket(long destNodeId, GenericDataPacket dataPacket) throws IOException {
		// With no binding stored for destNodeId, getAddress throws a NullPointerException to the
		// caller.
		NATBindingInfo bindingInfo = (NATBindingInfo)destNodeIdToNetworkInfo.get(new Long(destNodeId));
		byte[] data = GenericDataPacket.encode(dataPacket);
		DatagramPacket datagramPacket = new DatagramPacket(data, data.length,
				InetAddress.getByName(bindingInfo.getAddress()), bindingInfo.getPort());
		datagramSocket.send(datagramPacket);
	}


	//////////////////////////
	//METHOD buildDataPacket
	//DESCRIPTION:
	// Wraps a string into a data packet for the Dest Node
	//////////////////////////
	private GenericDataPacket buildDataPacket(long destNodeId, String dataStr){
		// getBytes uses the platform default charset, so the receiver must decode with a matching
		// one.
		return new GenericDataPacket(GenericDataPacket.buildSeqNumber(), nodeId, destNodeId,
				GenericDataPacket.GENERICDATA, dataStr.getBytes());
	}


	//////////////////////////
	//METHOD sendDataString
	//DESCRIPTION:
	// Sends a string to the Dest Node
	//////////////////////////
	public void sendDataString(long destNodeId, String dataStr) throws IOException {
		GenericDataPacket dataPacket = buildDataPacket(destNodeId, dataStr);
		sendDataPacket(destNodeId, dataPacket);
	}


	//////////////////////////
	//METHOD processDiscoveryPacket
	//DESCRIPTION:
	// Answers keep-alive requests and queues all other discovery packets
	//////////////////////////
	public void processDiscoveryPacket(DatagramPacket datagramPacket){
		// Answers keep-alives like receiveNetworkDataPacket, but writes a changed port straight
		// into destNodeIdToNetworkInfo and records nothing for unknown senders.
		try {
			NATBindingDiscoveryPacket tmpPacket = NATBindingDiscoveryPacket.decode(datagramPacket.getData());
			if (tmpPacket.getMessageType() == NATBindingDiscoveryPacket.KEEPALIVEREQUEST){
				try {
					long srcNodeId = tmpPacket.getSrcNodeId();
					log.info("Node [" + nodeId + "] received keep-alive request from Src Node [" + srcNodeId + "]");
					InetSocketAddress remoteAddress = (InetSocketAddress)datagramPacket.getSocketAddress();
					String remoteHost = remoteAddress.getAddress().getHostAddress();
					int remotePort = remoteAddress.getPort();
					NATBindingInfo currentNetInfo = (NATBindingInfo)destNodeIdToNetworkInfo.get(new Long(srcNodeId));
					if (currentNetInfo != null){
						String currentNetAddr = currentNetInfo.getAddress();
						int currentNetPort = currentNetInfo.getPort();
						if (currentNetPort != remotePort){
							log.info("Node [" + nodeId + "] detected new map for Node [" + srcNodeId + "]");
							log.info("Current [" + currentNetAddr + ":" + currentNetPort + "], detected [" + remoteHost + ":" + remotePort + "]");
							NATBindingInfo newNetInfo = new NATBindingInfo(currentNetInfo.getNodeId(),
									remoteHost, remotePort, currentNetInfo.getServerAddress(), currentNetInfo.getServerPort());
							destNodeIdToNetworkInfo.put(new Long(srcNodeId), newNetInfo);
						}
					}
					NATBindingDiscoveryPacket rspPacket = new NATBindingDiscoveryPacket();
					rspPacket.setSrcNodeId(nodeId);
					rspPacket.setMessageType(NATBindingDiscoveryPacket.KEEPALIVERESPONSE);
					rspPacket.setTransactionId(tmpPacket.getTransactionId());
					rspPacket.setNodeId(tmpPacket.getSrcNodeId());
					rspPacket.setAddress(remoteHost);
					// The response echoes the observed source address and port, so the requester
					// learns how its NAT mapped it.
					rspPacket.setPort(remotePort);
					log.info("Node [" + nodeId + "] sending keep-alive response to Src Node [" + rspPacket.getNodeId() + "]");
					byte[] data = NATBindingDiscoveryPacket.encode(rspPacket);
					DatagramPacket rspDatagramPacket = new DatagramPacket(data, data.length,
							InetAddress.getByName(remoteHost), remotePort);
					sendData(rspDatagramPacket);
				} catch (Exception e){
					e.printStackTrace();
				}
			} else {
				checkOutPacketQueue();
				packetQueue.insertElementAt(tmpPacket,0);
				returnPacketQueue();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	//////////////////////////
	//METHOD addMonitor
	//DESCRIPTION:
	// Starts monitoring the given binding
	//////////////////////////
	public void addMonitor(NATBindingInfo bindingInfo){
		log.info("Adding monitor for: " + bindingInfo);
		// The timestamp is set to now, so a new binding gets the full MONITORREDISCOVERLIMIT
		// before monitor can treat it as dropped.
		destNodeIdToNetworkInfo.put(new Long(bindingInfo.getNodeId()), bindingInfo);
		destNodeIdToLastUpdate.put(new Long(bindingInfo.getNodeId()), new Timestamp(System.currentTimeMillis()));
	}


	//////////////////////////
	//METHOD removeMonitor
	//DESCRIPTION:
	// Stops monitoring the given binding
	//////////////////////////
	public void removeMonitor(NATBindingInfo bindingInfo){
		log.info("Removing monitor for: " + bindingInfo);
		// Works by node id only, so it removes whatever binding is stored for that node, even a
		// different object.
		destNodeIdToNetworkInfo.remove(new Long(bindingInfo.getNodeId()));
		destNodeIdToLastUpdate.remove(new Long(bindingInfo.getNodeId()));
	}



	//////////////////////////
	//METHOD buildDatagramSocket
	//DESCRIPTION:
	// build the Java datagram socket used for UDP communication
	//////////////////////////
	private DatagramSocket buildDatagramSocket(String listeningIp, int listeningPort, int readTimeout){
		DatagramSocket datagramSocket = null;
		// Any failure moves to the next port and retries after BUILDSOCKETRETRYTIME. Example: if
		// 6000 is taken, 6001 is tried next. The loop ends only on success, and the log shows the
		// port finally used.
		while (keepRunning){
			try {
				if ((listeningIp != null) && (listeningPort != -1)){
					datagramSocket = new DatagramSocket(listeningPort, InetAddress.getByName(listeningIp));
				} else {
					datagramSocket = new DatagramSocket();
				}
				// The read timeout makes receive return regularly, so the read loop gets to
				// re-check keepRunning.
				datagramSocket.setSoTimeout(readTimeout);
				break;
			} catch (Throwable e){
				e.printStackTrace();
				listeningPort++;
				try {
					Thread.sleep(BUILDSOCKETRETRYTIME);
				} catch (Exception e1){

				}
			}
		}
		log.info("NetMapDiscoveryClient established on [" + listeningIp + ":" + listeningPort + "]");
		return datagramSocket;
	}


	//////////////////////////
	//METHOD readFromSocket
	//DESCRIPTION:
	// Retrieve packets from the datagram socket
	//////////////////////////
	private void readFromSocket(DatagramSocket datagramSocket){
		// A new buffer is allocated for each datagram, so a decoded packet queued for another
		// thread does not share a buffer with the next receive.
		int size = GENERICDATAPACKETHEADERLENGTH + DATAGRAMPACKETMAXPAYLOADLENGTH;
		DatagramPacket datagramPacket = null;
		byte[] buf = null;
		GenericDataPacket datapacket = null;

		while (keepRunning){
			try {
				buf = new byte[size];
				datagramPacket = new DatagramPacket(buf, buf.length);
				datagramSocket.receive(datagramPacket);
				log.debug("Node [" + nodeId + "] received a datagram");
				// A non-null decode result counts as a data packet. Anything else is handled as
				// discovery traffic, and data packets for other nodes are dropped.
				datapacket = GenericDataPacket.decode(datagramPacket.getData());
				if (datapacket != null){
					if (datapacket.getDestinationNodeID() == nodeId){
						listener.packetReceived(datapacket);
					}
				} else {
					receiveNetworkDataPacket(datagramPacket);
				}
			} catch (SocketTimeoutException ste){
				//do nothing.  Just listen again
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}


	//////////////////////////
	//METHOD receiveNetworkDataPacket
	//DESCRIPTION:
	// Answers keep-alive requests, recording new bindings as updates,
	// and queues all other discovery packets
	//////////////////////////
	public void receiveNetworkDataPacket(DatagramPacket datagramPacket){
		// A port change or an unknown sender is only recorded as a pending update here. monitor or
		// a running discovery decides whether to adopt it.
		try {
			NATBindingDiscoveryPacket tmpPacket = NATBindingDiscoveryPacket.decode(datagramPacket.getData());
			if (tmpPacket.getMessageType() == NATBindingDiscoveryPacket.KEEPALIVEREQUEST){
				try {
					long srcNodeId = tmpPacket.getSrcNodeId();
					InetSocketAddress remoteAddress = (InetSocketAddress)datagramPacket.getSocketAddress();
					String remoteHost = remoteAddress.getAddress().getHostAddress();
					int remotePort = remoteAddress.getPort();
					log.info("Node [" + nodeId + "] received keep-alive request from Src Node [" +
							srcNodeId + "] from [" + remoteHost + ":" + remotePort + "]");
					NATBindingInfo currentNetInfo = (NATBindingInfo)destNodeIdToNetworkInfo.get(new Long(srcNodeId));
					if (currentNetInfo != null){
						String currentNetAddr = currentNetInfo.getAddress();
						int currentNetPort = currentNetInfo.getPort();
						if (currentNetPort != remotePort){
							log.info("Node [" + nodeId + "] detected new map for Node [" + srcNodeId + "]");
							log.info("Current [" + currentNetAddr + ":" + currentNetPort + "], detected [" + remoteHost + ":" + remotePort + "]");
							NATBindingInfo newNetInfo = new NATBindingInfo(currentNetInfo.getNodeId(),
									remoteHost, remotePort, currentNetInfo.getServerAddress(), currentNetInfo.getServerPort());
							nodeIdToNetworkInfoUpdates.put(new Long(srcNodeId), newNetInfo);
						}
					} else {
						//the request carries the discovery server address and port
						String serverAddress = tmpPacket.getAddress();
						int serverPort = tmpPacket.getPort();
						log.info("Connection from remote node found [" + remoteHost + ":" + remotePort + "]" + 
								", use DS [" + serverAddress + ":" + serverPort + "]");
						
						//generate new binding to keep alive 
						NATBindingInfo newNetInfo = new NATBindingInfo(srcNodeId, remoteHost, remotePort, serverAddress, serverPort);
						nodeIdToNetworkInfoUpdates.put(new Long(srcNodeId), newNetInfo);
					}
					NATBindingDiscoveryPacket rspPacket = new NATBindingDiscoveryPacket();
					rspPacket.setSrcNodeId(nodeId);
					rspPacket.setMessageType(NATBindingDiscoveryPacket.KEEPALIVERESPONSE);
					rspPacket.setTransactionId(tmpPacket.getTransactionId());
					rspPacket.setNodeId(tmpPacket.getSrcNodeId());
					rspPacket.setAddress(remoteHost);
					rspPacket.setPort(remotePort);
					log.info("Node [" + nodeId + "] sending keep-alive response to Src Node [" + rspPacket.getNodeId() + "]");
					byte[] data = NATBindingDiscoveryPacket.encode(rspPacket);
					DatagramPacket rspDatagramPacket = new DatagramPacket(data, data.length,
							InetAddress.getByName(remoteHost), remotePort);
					sendData(rspDatagramPacket);

				} catch (Exception e){
					e.printStackTrace();
				}
			} else {
				// Non-keep-alive packets go to the head, where findDiscoveryPacket's tail-first
				// scan reaches them last.
				checkOutPacketQueue();
				packetQueue.insertElementAt(tmpPacket,0);
				returnPacketQueue();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}


	///////////////////////////////
	// METHOD connect
	// Description - Initiates a new connection to the Dest Node.
	// The method blocks, retrying until a binding to the remote
	// peer has been found, then starts monitoring it.
	///////////////////////////////
	public NATBindingInfo connect(long destinationNodeID, String serverAddress, int serverPort, int timeout){
		// Blocks indefinitely: each failure waits CONNECTWAIT and runs the full discovery again.
		// addMonitor then resets the last-update time for the binding that was found.
		NATBindingInfo bindingInfo = getNATBindingInfo(destinationNodeID, serverAddress, serverPort, timeout);
		while (bindingInfo == null){
			try {
				log.info("Unable to connect to Node [" + destinationNodeID + "], retrying in [" + NATBindingDiscoveryClient.CONNECTWAIT + "] ms");
				Thread.sleep(CONNECTWAIT);
			} catch(Exception e){}
			bindingInfo = getNATBindingInfo(destinationNodeID, serverAddress, serverPort, timeout);
		}
		addMonitor(bindingInfo);
		return bindingInfo;
	}


	/**
	 * The monitor starts before the read loop, which then holds this thread for as long as
	 * keepRunning stays true.
	 */
	public void run(){
		monitorThread = new WorkThread(this, "monitor");
		monitorThread.addThreadListener(this);
		monitorThread.start();
		readFromSocket(datagramSocket);
	}
	
	
	/**
	 * The constructor runs on the caller's thread, so binding the socket may block here. run()
	 * then goes to a new thread.
	 */
	public static NATBindingDiscoveryClient startClient(DataPacketListener listener, long nodeId, 
			String serverIpAddress, int serverPort, String clientIpAddress, int clientPort){
		
		NATBindingDiscoveryClient client = new NATBindingDiscoveryClient(listener, nodeId, serverIpAddress, serverPort,
				clientIpAddress, clientPort);
		Thread clientThread = new Thread(client);
		clientThread.start();
		return client;
		
	}


	@Override
	public void eventGenerated(GenericEvent event) {
		// WorkThread reports its end through this listener, with the event type in the attributes.
		String eventType = (String)event.getAttribute(WorkThread.EVENTTYPE);
		
		if (WorkThread.FINISHEDEVENT.equals(eventType)){
			//WorkThread finished normally
			log.info("NATBindingDiscoveryClient received finish event");
			
		} else if (WorkThread.EXCEPTIONEVENT.equals(eventType)){
			//WorkThread exited on a throwable, restart the monitor
			log.error("NATBindingDiscoveryClient detected an error while monitoring, attributesMap = \n" + event.getAttributesMap());
			Throwable t = (Throwable)event.getAttribute(WorkThread.INNERTHROWABLE);
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			log.error("NATBindingDiscoveryClient providing error stack trace\n" + stringWriter.toString());
			monitorThread.start();
			log.info("NATBindingDiscoveryClient restarted monitor thread");
		}
		
	}

}
