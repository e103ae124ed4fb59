package org.pelravio.network.connectivity;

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
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.ResourceUtilities;

/**
 *
 * This class implements a NAT discovery server, which
 * determines info for binding allocations and ultimately
 * provides such information to the discovery clients, which
 * in turn provide to other nodes.
 * 
 */

public class NATBindingDiscoveryServer implements Runnable, GenericEventListener
{

    //////////////////////////////////////////////
    // configuration values read from properties
    

    /** default port for our server to listen on */
	private static final int DEFAULTNATBINDINGDISCOVERYSERVERPORT = ResourceUtilities.getResourceInt("network", "DefaultNATBindingDiscoveryServerPort");
    
    /** maximum length for the payload of a datagram packet */
    private static final int DATAGRAMPACKETMAXPAYLOADLENGTH = ResourceUtilities.getResourceInt("network", "DatagramPacketMaxPayloadLength");     
    
    /**
     * default amount of time that a datagram read is supposed to wait for a 
     * result, before timing-out (note: this value occurred in milleseconds)
     */
    private static final int DEFAULTDATAGRAMSOCKETREADTIMEOUT = ResourceUtilities.getResourceInt("network", "DefaultDatagramSocketReadTimeout");  
               
	/** 
	 * Amount of time to wait for forthcoming attempt to 
	 * build a network socket, which previously failed.
	 */
	private static final int BUILDSOCKETRETRYTIME = ResourceUtilities.getResourceInt("network", "BuildSocketRetryTime");  
    
    /** determines how long a binding mapping will be retained */
    private static final int BINDINGRETAINMENTPERIOD = ResourceUtilities.getResourceInt("network", "BindingRetainmentPeriod");         
    
    /** time before we check the binding info for expired records */
    private static final int BINDINGEXPMONITORINTERVAL = ResourceUtilities.getResourceInt("network", "BindingExpMonitorInterval");      
    
    /** maximum number of nat maps that the discovery can handle at one time */
    private static final int MAXIMUMNUMBEROFMAPS = ResourceUtilities.getResourceInt("network", "MaximumNumberOfMaps");
    
    //////////////////////////////////////////////

    
    /** number of port cycles to listen on */
    private static final int ATTEMPTCYCLES = ResourceUtilities.getResourceInt("network", "AttemptCycles");
    /** number of ports required in each cycle */
    private static final int PORTSREQUIREDPERCYCLE = ResourceUtilities.getResourceInt("network", "PortsRequiredPerCycle");
      
	private static Log log = LogFactory.getLog(NATBindingDiscoveryServer.class);
	
	private boolean keepRunning = true;

	
	/** hashtable to store network info for nodes, which are 
	 * incrementally being requested from client */
	private Hashtable nodeIdToPrelimNetworkInfos = new Hashtable();
	
	/** hashtable to store final network info for nodes, with respect
	 * to their nodeIds */
	private Hashtable nodeIdToNetworkInfo = new Hashtable();
	
	/** hashtable to store time stamps corresponding to when the last 
	 * update came from the nodeId */
	private Hashtable nodeIdToUpdateTimeStamp = new Hashtable();
	
	/**
	 * First of the consecutive ports opened by run(); see the port example there.
	 */
	private int startingPort;
	 
	   
	 /** 
 	 * constructor
     *
     */
    public NATBindingDiscoveryServer(int startingPort)
    {
    	this.startingPort = startingPort;
    }
    
    
    
    /**
     * Stores or replaces the final mapping for a node and refreshes its timestamp. A node that
     * already has a mapping is always replaced. A new node is silently dropped once
     * MAXIMUMNUMBEROFMAPS mappings exist. Not synchronized itself; the callers in this class run
     * it inside the synchronized processDiscoveryMessage.
     */
    public void setMapping(String serverAddress, int serverPort, long nodeID, String sourceAddress, int sourcePort, boolean symmetric, boolean incremental, int incSize)
    {

    	try
    	{
    		// go ahead if we already have the mapping, or if we
    		// have not yet reached the maximum number of maps;
    		// otherwise, don't do anything
    		
    		Long nodeIdLong = new Long(nodeID);
    	
    		if (nodeIdToNetworkInfo.containsKey(nodeIdLong) ||
    				(nodeIdToNetworkInfo.size() < MAXIMUMNUMBEROFMAPS && 
    				!nodeIdToNetworkInfo.containsKey(nodeIdLong)))
    		{
    			NATBindingInfo bindingInfo = new NATBindingInfo(nodeID, sourceAddress, sourcePort, serverAddress, serverPort);
	    		
	    		// now set values to show symmetric / incremental determinations
	    		bindingInfo.setSymmetric(symmetric);
	    		bindingInfo.setIncremental(incremental);
	    		bindingInfo.setIncSize(incSize);
	    		
	    		// display what is being stored
	    		String logStr = new StringBuffer("(+) Added mapping: node [")
	    							.append(nodeID)
	    							.append("], ")
	    							.append("[")
	    							.append(sourceAddress)
	    							.append(":")
	    							.append(sourcePort)
	    							.append("]").toString();
	    		
	    		if (symmetric)
	    		{
	    			logStr = new StringBuffer(logStr)
	    							.append(" [symm=")
	    							.append(symmetric)
	    							.append("]")
	    							.append(" [inc=")
	    							.append(incremental)
	    							.append("]")
	    							.append(" [incSize=")
	    							.append(incSize)
	    							.append("]").toString();
	    		}
	    		
	    		log.info(logStr);
	    		
	    		// make sure to update the hash table of node-ids to network info
	    		
	    		
	    		nodeIdToNetworkInfo.put(nodeIdLong, bindingInfo);
	    		
	    		// also update the time stamp of the mapping (used to
	    		// expire old mappings)
	    		nodeIdToUpdateTimeStamp.put(nodeIdLong, DateTime.getCurrentTimeStamp());
    		}
    	}
    	catch (WrappedException e)
    	{
    		log.error(e);
    		e.printStackTrace();
    	}
    }
    
    
    /**
     * Returns null for a node that never completed discovery or whose mapping has expired.
     */
    public NATBindingInfo getMappedNetworkInfo(long nodeID)
    {
        return (NATBindingInfo)nodeIdToNetworkInfo.get(new Long(nodeID));
    }
    
	
    /**
     * 
     * Function provides a datagram socket for the server to use
     * to read discovery requests and write responses.  Also passes 
     * a timeout to assign to the actual DatagramSocket.
     *
     */
    
	private static DatagramSocket buildDatagramSocket(int listeningPort, int readTimeout)
	{
		
		
		DatagramSocket datagramSocket = null;
		
		// attempt repeatedly to make a connection, just build it at first
		// attempt...if fail, just wait and keep trying
		while (true)
		{
			try
			{
				datagramSocket = new DatagramSocket(listeningPort);
				
				// set its read timeout
				datagramSocket.setSoTimeout(readTimeout);
				
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				
				// wait and attempt again 
				try
				{
					Thread.sleep(BUILDSOCKETRETRYTIME);
				}
				catch (Exception e1)
				{}
				
				continue;
			}
			
			log.info("NATBindingDiscoveryServer established DatagramSocket on ["
					+ "*:"
					+ listeningPort
					+ "]");
			
			// break if all was good
			break;
		}			
		return datagramSocket;
	}
	
    
	/**
	 * 
	 * Reads packets from the socket and processes them until
	 * the server is stopped.
	 *
	 */
    
	public void readFromSocket(DatagramSocket datagramSocket)
    {
		DatagramPacket datagramPacket = null;
		
		byte buf[] = null;

        // keep the thread running until signaled to stop
		while (keepRunning)
        {

		    try
		    {   
		    	            	
        		// allocate a DatagramPacket to receive incoming packets.

				buf = new byte[DATAGRAMPACKETMAXPAYLOADLENGTH];
		    	datagramPacket = new DatagramPacket(buf, buf.length);

        		datagramSocket.receive(datagramPacket);
        		
        		log.debug("NATBindingDiscoveryServer received packet");
        		
        		this.processDiscoveryMessage(datagramSocket, datagramPacket);
		    }
		    catch(SocketTimeoutException e)
			{
				// A timeout only means no packet arrived; go back and check keepRunning.
				continue;
			}
			catch (Exception e)
			{
				// Any other failure is printed and the loop keeps reading on the same socket.
				e.printStackTrace();
			}
        }	
    }
    
	
	/**
	 * 
	 * Function checks whether all parts have been received
	 * for the node, and if so, determines and stores its mapping.
	 *
	 */
    
	public void checkForAllParts(long nodeId, String serverAddress, int serverPort)
	{
		ArrayList prelimNetworkInfos = (ArrayList)nodeIdToPrelimNetworkInfos.get(new Long(nodeId));
		
		NATBindingInfo tmpNetworkInfo;
		
		boolean allThere = true;
		for (int i=0; i < prelimNetworkInfos.size(); i++)
		{
			tmpNetworkInfo = (NATBindingInfo)prelimNetworkInfos.get(i);
			
			if (tmpNetworkInfo.getNodeId() == -1)
			{
				allThere = false;
				break;
			}
		}
		
		// check if all there
		if (allThere)
		{
			// default to no symmetric, no incremental
			boolean symmetric=false;
			boolean incremental=false;
			int incSize=-1;
			int mappedPort;
			
			// we know all were there
			// so determine symmetry, incremental
			NATBindingInfo partA = (NATBindingInfo)prelimNetworkInfos.get(0);
			NATBindingInfo partB = (NATBindingInfo)prelimNetworkInfos.get(1);
			NATBindingInfo partC = (NATBindingInfo)prelimNetworkInfos.get(2);
			NATBindingInfo partD = (NATBindingInfo)prelimNetworkInfos.get(3);
			
			int portA = partA.getPort();
			int portB = partB.getPort();
			int portC = partC.getPort();
			int portD = partD.getPort();
	
			
			// Defaults to portA. This is kept when all four ports match, and also for a symmetric
			// mapping whose steps differ.
			mappedPort = portA;
			
			if (portA == portB && portB == portC && portC == portD)
			{
				// all the same means we have no symmetric, 
				// which gives us no incremental	
			}
			else
			{
				// we have symmetry
				symmetric = true;
				
				// now determine incrementing
				int diff1 = portC - portB;
				int diff2 = portD - portC;
				if (diff1 == diff2)
				{
					// we have incremental
					incremental = true;
					incSize = diff1;
					mappedPort = portD + incSize;
				}
				
			}
			
			// now set the nat mapping
			this.setMapping(serverAddress, DEFAULTNATBINDINGDISCOVERYSERVERPORT, 
					nodeId, partA.getAddress(), mappedPort, symmetric, incremental, incSize);
			 
			// finally, remove the temporary structure, which 
			// kept track of the parts
			nodeIdToPrelimNetworkInfos.remove(new Long(nodeId));
		}
	}
	
	
   
	/**
	 * 
	 * Function processes discovery message, which was received.
	 */  
      
    
	public synchronized void processDiscoveryMessage(DatagramSocket socket, DatagramPacket packet) throws WrappedException
	{

		try
		{
			// Decode the message into a NATBindingDiscoveryPacket object

			NATBindingDiscoveryPacket reqPacket = NATBindingDiscoveryPacket.decode(packet.getData());
			
			long srcNodeId = reqPacket.getSrcNodeId();
			
			// determine message type
			int msgType = reqPacket.getMessageType();
				
			// determine server address and port given in the request
			String serverAddress = reqPacket.getAddress();
			int serverPort = reqPacket.getPort();
			
			
			
			// determine source ip address
			InetSocketAddress remoteAddress = (InetSocketAddress) packet.getSocketAddress();
			String remoteHost = remoteAddress.getAddress().getHostAddress();
			int remotePort = remoteAddress.getPort();


			// SENDINFO_PART_A to D carry the binding info parts, E to G are
			// continuation pings, GETBINDINGINFO is a binding info request

			if (msgType == NATBindingDiscoveryPacket.SENDINFO_PART_A ||
					msgType == NATBindingDiscoveryPacket.SENDINFO_PART_B || 
					msgType == NATBindingDiscoveryPacket.SENDINFO_PART_C || 
					msgType == NATBindingDiscoveryPacket.SENDINFO_PART_D)
			{
				// grab the part number, which is the same as the message type
				int partNum = msgType;
				
				log.info(new StringBuffer("--> NATBindingDiscoveryServer received binding info part [")
							.append(partNum)
							.append("] from node [")
							.append(srcNodeId)
							.append("] [")
							.append(remoteHost)
							.append(":")
							.append(remotePort)
							.append("]").toString());

				ArrayList prelimNetworkInfos = (ArrayList)nodeIdToPrelimNetworkInfos.get(new Long(srcNodeId));
				
				// create a structure to keep track of reachable parts, if this is 
				// the first time for the peer
				if (prelimNetworkInfos == null)
				{
					// Four placeholders, one per part A to D, so set(partNum) can fill them in any
					// arrival order.
					prelimNetworkInfos = new ArrayList();
					
					// preset the info that has no node id set to note that we don't have it yet
					prelimNetworkInfos.add(new NATBindingInfo());
					prelimNetworkInfos.add(new NATBindingInfo());
					prelimNetworkInfos.add(new NATBindingInfo());
					prelimNetworkInfos.add(new NATBindingInfo());
					
					nodeIdToPrelimNetworkInfos.put(new Long(srcNodeId), prelimNetworkInfos);
				}
				
				// now set the part in the network info
				NATBindingInfo bindingInfo = new NATBindingInfo(srcNodeId, remoteHost, remotePort, serverAddress, serverPort);
				prelimNetworkInfos.set(partNum, bindingInfo);
				
				// see if this tells us that we have everything
				this.checkForAllParts(srcNodeId, serverAddress, serverPort);

				
				NATBindingDiscoveryPacket rspPacket = new NATBindingDiscoveryPacket();
				// The acknowledgement type is RECEIVEDINFO_PART_A offset by the request type. The
				// RECEIVEDINFO_* values must therefore follow the same order as SENDINFO_*.
				rspPacket.setMessageType(partNum + NATBindingDiscoveryPacket.RECEIVEDINFO_PART_A);
				rspPacket.setTransactionId(reqPacket.getTransactionId());
				rspPacket.setNodeId(srcNodeId);
				// Echoes the address and port as the server observed them, and sends the reply
				// there.
				rspPacket.setAddress(remoteHost);
				rspPacket.setPort(remotePort);
				
				log.info(new StringBuffer("<-- NATBindingDiscoveryServer sending info response for part [")
							.append(partNum)
							.append("] node [")
							.append(srcNodeId)
							.append("]").toString());
				this.sendDiscoveryPacket(socket, rspPacket, remoteHost, remotePort);
				
			}
			else if (msgType == NATBindingDiscoveryPacket.SENDINFO_PART_E ||
					msgType == NATBindingDiscoveryPacket.SENDINFO_PART_F ||
					msgType == NATBindingDiscoveryPacket.SENDINFO_PART_G)
			{
				NATBindingDiscoveryPacket rspPacket;
				// inbound pings from a client, indicating what port it is currently coming from
				
				
				NATBindingInfo currentInfo = this.getMappedNetworkInfo(srcNodeId);
				
				// if the current mapping is symmetric, update the port,
				// in case it has changed
				if(currentInfo != null && currentInfo.isSymmetric())
				{
					// only an incremental mapping moves on by its increment; otherwise the port seen is kept
					setMapping(serverAddress, serverPort, srcNodeId, remoteHost, remotePort + (currentInfo.isIncremental() ? currentInfo.getIncSize() : 0), currentInfo.isSymmetric(), currentInfo.isIncremental(), currentInfo.getIncSize());
				}
					
				
				// grab the part number, which is the same as the message type
				int partNum = msgType;
								
				rspPacket = new NATBindingDiscoveryPacket();
				rspPacket.setMessageType(partNum + NATBindingDiscoveryPacket.RECEIVEDINFO_PART_A);
				rspPacket.setTransactionId(reqPacket.getTransactionId());
				rspPacket.setNodeId(srcNodeId);
				rspPacket.setAddress(remoteHost);
				rspPacket.setPort(remotePort);
				
				log.info(new StringBuffer("<-- NATBindingDiscoveryServer sending info response for part [")
							.append(partNum)
							.append("] node [")
							.append(srcNodeId)
							.append("]").toString());
				
				this.sendDiscoveryPacket(socket, rspPacket, remoteHost, remotePort);					

			}					
			else if (msgType == NATBindingDiscoveryPacket.GETBINDINGINFO)
			{
				log.info(new StringBuffer("(?) --> NATBindingDiscoveryServer received binding info request for node [")
									.append(reqPacket.getNodeId())
									.append("]").toString());
				
				// Looks up the requested node (getNodeId), not the sender. An unknown or expired
				// node gets no reply at all.
				NATBindingInfo bindingInfo = this.getMappedNetworkInfo(reqPacket.getNodeId());
				
				if (bindingInfo != null)
				{
					NATBindingDiscoveryPacket rspPacket = new NATBindingDiscoveryPacket();
					rspPacket.setMessageType(NATBindingDiscoveryPacket.BINDINGINFORESPONSE);
					rspPacket.setTransactionId(reqPacket.getTransactionId());
					rspPacket.setNodeId(bindingInfo.getNodeId());
					rspPacket.setAddress(bindingInfo.getAddress());
					rspPacket.setPort(bindingInfo.getPort());
					
					// add mapping-related info to the packet
					rspPacket.setSymmetric(bindingInfo.isSymmetric());
					rspPacket.setIncremental(bindingInfo.isIncremental());
					rspPacket.setIncSize(bindingInfo.getIncSize());
					

					log.info(new StringBuffer("(?) <-- NATBindingDiscoveryServer sending binding information for node [")
								.append(bindingInfo.getNodeId())
								.append("]").toString());
					this.sendDiscoveryPacket(socket, rspPacket, remoteHost, remotePort);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
       
	/**
	 * 
	 * Function sends message to destination ip address.  
	 * 
	 */
	
	public void sendDiscoveryPacket(DatagramSocket socket, NATBindingDiscoveryPacket message, String destIpAddress, int destPort) throws WrappedException
	{
		try
		{
			byte[] b = NATBindingDiscoveryPacket.encode(message);
			DatagramPacket datagramPacket = new DatagramPacket(b, b.length, InetAddress.getByName(destIpAddress), destPort);
			socket.send(datagramPacket);

			return;
			
		}
		catch (Exception e)
		{
			throw new WrappedException("StunServer.ProblemSendingStunMessage", e);
		}
	}			
    
    
    /**
     * starts the reading threads, then periodically removes
     * expired mappings
     */
    public void run()
    {

    	// loop over port ranges to listen on
    	for (int cycle = 0; cycle < ATTEMPTCYCLES; cycle++)
    	{

    		// loop again for that number of ports required per cycle
			for (int portIndex = 0; portIndex < PORTSREQUIREDPERCYCLE; portIndex++)
			{
    	    	// Example: startingPort 4000 with 2 ports per cycle and 3 cycles opens 4000 to
    	    	// 4005.
    	    	DatagramSocket tmpDatagramSocket = buildDatagramSocket(this.startingPort + (cycle * PORTSREQUIREDPERCYCLE) + portIndex, DEFAULTDATAGRAMSOCKETREADTIMEOUT);
    	    	
    	    	WorkThread tmpReadThread = new WorkThread(this, "readFromSocket", new Object[] {tmpDatagramSocket});
    	    	tmpReadThread.addThreadListener(this);
    	    	tmpReadThread.start();
			}
    	}
    	
    	
    	// The sleep comes first, so the first expiry pass runs one BINDINGEXPMONITORINTERVAL after
    	// start.
    	while(keepRunning)
    	{
    		try
    		{
    		Thread.sleep(BINDINGEXPMONITORINTERVAL);
    		}
    		catch (Exception e)
    		{
    			e.printStackTrace();
    		}
    		
    		// cycle through the current time stamps to see if any have expired
    		Enumeration nodeIds = nodeIdToUpdateTimeStamp.keys();
    		// Expired ids are collected first and removed afterwards. That way only the removal
    		// needs the lock, and the tables are not changed during the enumeration.
    		Vector expiredNodeIds = new Vector();
    		
    		while (nodeIds.hasMoreElements())
    		{
    			try
    			{
    				Long tmpNodeId = (Long)nodeIds.nextElement();
    				Timestamp tmpTimeStamp = (Timestamp)nodeIdToUpdateTimeStamp.get(tmpNodeId);
    				Timestamp tmpCurrentTimeStamp = DateTime.getCurrentTimeStamp();
    				
    				// A mapping expires only when it is strictly older than
    				// BINDINGRETAINMENTPERIOD ms.
    				if (tmpCurrentTimeStamp.getTime() - tmpTimeStamp.getTime() > BINDINGRETAINMENTPERIOD)
    					expiredNodeIds.add(tmpNodeId);
    			}
    			catch (WrappedException e)
    			{
    				e.printStackTrace();
    			}
    		}
    		
    		// now remove the expired ids, while no message is being processed
    		synchronized (this) {
    		for (int i=0; i < expiredNodeIds.size(); i++)
    		{
    			Long tmpNodeId = (Long)expiredNodeIds.elementAt(i);
    			
    			log.info(new StringBuffer("(-) Removing expired mapping for node id [")
    						.append(tmpNodeId)
    						.append("]").toString());
    			
    			nodeIdToUpdateTimeStamp.remove(tmpNodeId);
    			nodeIdToNetworkInfo.remove(tmpNodeId);
    			
    			// make sure that we don't keep a copy of a temporary structure
    			// which keeps track of reachable parts
    			nodeIdToPrelimNetworkInfos.remove(tmpNodeId);
    		}
    		}

    	}
    }
    
    
    /**
     * 
     * Function starts the discovery server on a thread, running
     * at the specified starting port.
     *
     */
    
    public static void startServer(int startingPort)
    {
        // run() never returns while keepRunning is true, so it needs its own thread.
        Thread serverThread = new Thread(new NATBindingDiscoveryServer(startingPort));
        serverThread.start();
    }

    /**
     * main that starts the discovery server
     */
    public static void main(String[] args) {
        // The default server port is used as the first port of the whole range.
        startServer(DEFAULTNATBINDINGDISCOVERYSERVERPORT);
    }

	
    /**
     * Receives events from the WorkThreads, which read from the sockets
     * 
     */

	
	public void eventGenerated(GenericEvent event)
	{

		String eventType = (String)event.getAttribute(WorkThread.EVENTTYPE);
		
		if (WorkThread.FINISHEDEVENT.equals(eventType))
		{
			// receiving thread has finished
			log.info("NATBindingDiscoveryServer received finish event");
		}
		else if (WorkThread.EXCEPTIONEVENT.equals(eventType))
		{
			log.error(new StringBuffer("NATBindingDiscoveryServer detected an error while monitoring, attributesMap = \n")
					.append(event.getAttributesMap()).toString());
			
			// The throwable is printed into a string so the full stack trace goes to the log, not
			// to stderr.
			Throwable t = (Throwable)event.getAttribute(WorkThread.INNERTHROWABLE);
			StringWriter stringWriter= new StringWriter();
			PrintWriter printWriter= new PrintWriter(stringWriter);

			t.printStackTrace(printWriter);
			
			log.error(new StringBuffer("NATBindingDiscoveryServer providing error stack trace\n")
					.append(stringWriter.toString()).toString());
			
		}
	}

}
