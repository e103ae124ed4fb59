package org.pelravio.network.connectivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import org.pelravio.util.ResourceUtilities;

/**
 * This class represents the NATBindingDiscovery packet. It is used  to obtain information about the network binding between a
 * workstation in a private network and what the rest of the world thinks that network binding is.
 */
public class NATBindingDiscoveryPacket
{
	/** Maximum payload length of a datagram packet, used as the initial size of the encode buffer */
	private static final int DATAGRAMPACKETMAXPAYLOADLENGTH = ResourceUtilities.getResourceInt("network","DatagramPacketMaxPayloadLength");
	
	/** SendInfo request is from the source to the other node */
	public static final int SENDINFO_PART_A = 0;
	/** SendInfo request is from the other node to the source */
	public static final int SENDINFO_PART_B = 1;
	/** SendInfo request is from the other node to the randomly chosen node */
	public static final int SENDINFO_PART_C = 2;
	/** SendInfo request is from the randomly chosen node to the other node */
	public static final int SENDINFO_PART_D = 3;
	/** SendInfo request is from the randomly chosen node to the source */
	public static final int SENDINFO_PART_E = 4;
	/** SendInfo request is from the randomly chosen node to the source */
	public static final int SENDINFO_PART_F = 5;
	/** SendInfo request is from the source to the randomly chosen node */
	public static final int SENDINFO_PART_G = 6;
	/** ReceiveInfo request has made it to the source node */
	public static final int RECEIVEDINFO_PART_A = 10;
	/** ReceiveInfo request has made it to the other node */
	public static final int RECEIVEDINFO_PART_B = 11;
	/** ReceiveInfo request has made it to the firewalled node */
	public static final int RECEIVEDINFO_PART_C = 12;
	/** ReceiveInfo request has made it to the non-firewalled node by way of the non-firewalled node's portal to the source node */
	public static final int RECEIVEDINFO_PART_D = 13;
	/** ReceiveInfo response has made it to the firewalled node by way of the firewalled node's portal to the source node */
	public static final int RECEIVEDINFO_PART_E = 14;
	/** ReceiveInfo response has made it to the other node */
	public static final int RECEIVEDINFO_PART_F = 15;
	/** ReceiveInfo response has made it to the source node */
	public static final int RECEIVEDINFO_PART_G = 16;
	/** GetBindingInfo message */
	public static final int GETBINDINGINFO = 20;
	
	/** BindingInfo response message */
	public static final int BINDINGINFORESPONSE = 21;
	
	/** KeepAliveRequest message */
	public static final int KEEPALIVEREQUEST = 30;
	
	/** KeepAliveResponse message */	
	public static final int KEEPALIVERESPONSE = 31;
	
	/** random number generator */
	private static Random random = new Random();
	
	/** base transactionId */
	private long transactionId = -1;
	/** message type */
	private int messageType = -1;
	/** source node id */
	private long srcNodeId = -1;
	/** node id of node related to this network binding info */
	private long nodeId = -1;
	/** either the address of the source node or the address to which the other node is bound */
	private String address = "";
	/** either the port of the random node or the port to which the other node is bound */
	private int port = -1;
	/** whether or not the binding is symmetric */
	private boolean symmetric = false;
	/** whether or not the binding is incremental */
	private boolean incremental = false;
	/** the increment for incremental symmetric ports */
	private int incSize = -1;
	
	public NATBindingDiscoveryPacket()
	{
	}
	
	/**
	 * Only the binding fields are copied; transaction id, message type and source node id keep -1
	 * until set.
	 */
	public NATBindingDiscoveryPacket(NATBindingInfo bindingInfo)
	{
		super();
		nodeId = bindingInfo.getNodeId();
		address = bindingInfo.getAddress();
		port = bindingInfo.getPort();
		symmetric = bindingInfo.isSymmetric();
		incremental = bindingInfo.isIncremental();
		incSize = bindingInfo.getIncSize();
	}

	public String getAddress()
	{
		return address;
	}
	public int getMessageType()
	{
		return messageType;
	}

	public long getSrcNodeId()
	{
		return srcNodeId;
	}
	
	public long getNodeId()
	{
		return nodeId;
	}

	public int getPort()
	{
		return port;
	}
	
	public long getTransactionId()
	{
		return transactionId;
	}
	
	public boolean isIncremental()
	{
		return incremental;
	}

	public int getIncSize()
	{
		return incSize;
	}
	
	public boolean isSymmetric()
	{
		return symmetric;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}
	
	public void setMessageType(int messageType)
	{
		this.messageType = messageType;
	}

	public void setSrcNodeId(long srcNodeId)
	{
		this.srcNodeId = srcNodeId;
	}
	
	public void setNodeId(long nodeId)
	{
		this.nodeId = nodeId;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public void setTransactionId(long transactionId)
	{
		this.transactionId = transactionId;
	}

	public void setIncremental(boolean incremental)
	{
		this.incremental = incremental;
	}
	
	public void setIncSize(int incSize)
	{
		this.incSize = incSize;
	}
	
	public void setSymmetric(boolean symmetric)
	{
		this.symmetric = symmetric;
	}
	
	/**
	 * Creates a new random transaction id which, combined with the node id, identifies this transaction.
	 */
	public static long buildTransactionId()
	{
		// A random long may repeat or equal -1, so uniqueness rests on pairing it with the node
		// id.
		return random.nextLong();
	}
	
	/**
	 * Method is responsible for encoding a NATBindingDiscoveryPacket into a byte stream
	 * @param discoveryPacket the discovery packet
	 * @return byte array representation of the NATBindingDiscoveryPacket
	 */
	public static byte[] encode(NATBindingDiscoveryPacket discoveryPacket) throws Exception
	{
		// The buffer starts at the datagram maximum but still grows, so the result can exceed one
		// datagram if the address is long.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(DATAGRAMPACKETMAXPAYLOADLENGTH);
		DataOutputStream dout = new DataOutputStream(bout);

		// transaction Id
		dout.writeLong(discoveryPacket.getTransactionId());

		// messageType
		dout.writeInt(discoveryPacket.getMessageType());
		
		// srcNodeId
		dout.writeLong(discoveryPacket.getSrcNodeId());
		
		// nodeId
		dout.writeLong(discoveryPacket.getNodeId());
		
		// address
		dout.writeUTF(discoveryPacket.getAddress());

		// port
		dout.writeInt(discoveryPacket.getPort());
		
		// symmetric
		dout.writeBoolean(discoveryPacket.isSymmetric());
		
		// incremental
		dout.writeBoolean(discoveryPacket.isIncremental());
		
		// incSize
		dout.writeInt(discoveryPacket.getIncSize());
		
		byte[] result = bout.toByteArray();
		dout.close();
		bout.close();
		return result;
	}
	
	/**
	 * Method is responsible for decoding a byte array into a NATBindingDiscoveryPacket
	 * @param message the byte array
	 * @return the discovery packet
	 */
	public static NATBindingDiscoveryPacket decode(byte[] message) throws Exception
	{
		// Unlike the generic packet, errors are not caught here: a short message throws
		// EOFException to the caller rather than returning null.
		ByteArrayInputStream bin = new ByteArrayInputStream(message);
		DataInputStream din = new DataInputStream(bin);
		NATBindingDiscoveryPacket packet = new NATBindingDiscoveryPacket();
		
		// transactionId
		packet.setTransactionId(din.readLong());
		
		// messageType
		packet.setMessageType(din.readInt());
		
		// srcNodeId
		packet.setSrcNodeId(din.readLong());
		
		// nodeId
		packet.setNodeId(din.readLong());
		
		// address
		packet.setAddress(din.readUTF());

		// port
		packet.setPort(din.readInt());

		// symmetric
		packet.setSymmetric(din.readBoolean());

		// incremental
		packet.setIncremental(din.readBoolean());
		
		// incSize
		packet.setIncSize(din.readInt());
		
		// Bytes after incSize are never read and are silently ignored.
		din.close();
		bin.close();
		return packet;
	}
}
