package org.pelravio.network.connectivity;

/**
 * This callback interface should be implemented by any class which wants to
 * receive packets.
 */
public interface DataPacketListener
{
	/**
	 * Callback method called when a new packet has been received.
	 * @param packet the top level packet
	 */
	public void packetReceived(GenericDataPacket packet);
}
