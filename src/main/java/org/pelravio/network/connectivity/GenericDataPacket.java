package org.pelravio.network.connectivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.util.ResourceUtilities;

/**
 * This class is the highest level data packet used to represent data sent between nodes on the mesh network.
 * This class is a wrapper which holds additional data to represent the actual data. In other words, the payload
 * for all GenericDataPackets is the data field. This packet level allows the network code to determine the number of bytes
 * in the data portion of the packet and therefore support packets which are fragmented and reassembled before delivery.
 */
public class GenericDataPacket
{
	/** Represents the packetidentifier which is used to quickly disregard junk packets */
	private static final int PACKETIDENTIFIER = 916738264;
	                              
	/** Represents a data type of a generic packet */
	public static final short GENERICDATA = 1;
	/** Represents the length of the generic packet header within the generic packet payload */
	private static final int GENERICDATAPACKETHEADERLENGTH = 
		ResourceUtilities.getResourceInt("network","GenericDataPacketHeaderLength");
	                          
	/** Log object for this class */
	private static Log log = LogFactory.getLog(GenericDataPacket.class);
	/** Random number generator */
	private static Random random = new Random();
	                                     
	/** Each generic packet must have its own sequence number so that it can be reassembled on receipt. */
	private int seqNumber = -1;
	/** Source node id */
	private long sourceNodeID = -1;
	/** Destination node id */
	private long destinationNodeID = -1;
	/** Data type */
	private short dataType = -1;
	/** Data stored in byte array */
	private byte[] data = null;
	                                     
	/**
	 * Constructor
	 * @param seqNumber sequence number 
	 * @param sourceNodeID source node id
	 * @param destinationNodeID destination node id
	 * @param datatype data type
	 * @param data actual data
	 */
	public GenericDataPacket(int seqNumber,
	                         long sourceNodeID,
	                         long destinationNodeID,
	                         short datatype,
	                         byte[] data)
	{
		// The data array is stored as given, not copied, so later changes by the caller show up in
		// the packet and in any later encode.
		super();
		this.seqNumber = seqNumber;
		this.sourceNodeID = sourceNodeID;
		this.destinationNodeID = destinationNodeID;
		this.dataType = datatype;
		this.data = data;
	}
	
	/**
	 * Builds a random seq number
	 * @return seq number
	 */
	public static int buildSeqNumber()
	{
		// Any int may come back, including negative values and the initial -1, so a sequence
		// number is not guaranteed unique across packets.
		return random.nextInt();
	}
	
	public int getSeqNumber()
	{
		return seqNumber;
	}

	public long getSourceNodeID()
	{
		return sourceNodeID;
	}

	public long getDestinationNodeID()
	{
		return destinationNodeID;
	}
	
	public short getDataType()
	{
		return dataType;
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Serializes a generic data packet into a byte array so that it can be sent across the network.
	 * @param dataPacket packet
	 * @return an encoded byte array
	 */
	public static byte[] encode(GenericDataPacket dataPacket)
	{
		byte[] result = null;
		
		byte[] data = dataPacket.getData();
		
		// The header length only sizes the initial buffer; the stream grows as needed, so a wrong
		// configured value costs reallocation, not bytes.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length+GENERICDATAPACKETHEADERLENGTH);
		DataOutputStream dout = new DataOutputStream(bout);
		try
		{
			// write packet identifier
			dout.writeInt(PACKETIDENTIFIER);
	
			// write seq number
			dout.writeInt(dataPacket.getSeqNumber());
	
			// write source node id
			dout.writeLong(dataPacket.getSourceNodeID());
	
			// write destination node id
			dout.writeLong(dataPacket.getDestinationNodeID());
			
			// write data type
			dout.writeShort(dataPacket.getDataType());
			
			// write data length
			dout.writeInt(data.length);
			
			// write data
			if (data.length > 0)
			{
				dout.write(data,0,data.length);
			}
			
			// The header written above is 30 bytes: 4 identifier, 4 seq, 8 source, 8 destination,
			// 2 type and 4 length, so a 100 byte payload encodes to 130 bytes.
			result = bout.toByteArray();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			log.error(ex);
		}
		finally
		{
			try 
			{
				dout.close();
				bout.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		// Null is returned when writing failed, so callers must check before sending.
		return result;
	}
	
	/**
	 * Decodes a packet received from the network. This method assumes that the byte[] is equivalent to the
	 * data payload of a network packet. Data that does not start with the packet identifier, or that cannot
	 * be read completely, yields null.
	 * 
	 * @param message data received from the network.
	 * @return data packet or null
	 */
	public static GenericDataPacket decode(byte[] message)
	{
		GenericDataPacket packet = null;
		
		ByteArrayInputStream bin = new ByteArrayInputStream(message);
		DataInputStream din = new DataInputStream(bin);
		try
		{
			//check the packet identifier
			int packetIdentifier = din.readInt();
			// Data that does not start with the identifier is dropped quietly and null is returned
			// without logging.
			if (packetIdentifier == PACKETIDENTIFIER)
			{
				//read generic packet header
				int seqNumber = din.readInt();
				long sourceNodeID = din.readLong();
				long destinationNodeID = din.readLong();
				short datatype = din.readShort();
				int datalength = din.readInt();
				// The declared length is checked against the bytes left, so a negative or
				// oversized value cannot force a huge allocation or a short read; trailing bytes
				// past the payload are ignored.
				if (datalength < 0 || datalength > bin.available())
				{
					throw new IOException("Invalid data length: " + datalength);
				}
				byte[] data = new byte[datalength];
				if (datalength > 0)
				{
					din.readFully(data);
				}
				                   
				// The field order read here must match encode exactly, since the format carries no
				// field tags.
				packet = new GenericDataPacket(seqNumber,
												sourceNodeID,
												destinationNodeID,
												datatype,
												data);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			log.error(ex);
		}
		finally
		{
			try 
			{
				din.close();
				bin.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		// A short or truncated message ends in an EOFException, which is caught and logged, and
		// null is returned.
		return packet;
	}
}
