/*
 * Holds one node's NAT binding: the address and port the server saw it coming from, the server
 * address and port it contacted, and whether its mapping is symmetric and incremental with a step
 * size. The discovery server creates one per received part, keeps four of them per node while
 * parts arrive, and stores the final combined one per node. Unset numeric fields stay at -1, and a
 * node id of -1 is what marks a part as not yet received.
 */
package org.pelravio.network.connectivity;

public class NATBindingInfo
{
    /**
     * -1 marks a placeholder: checkForAllParts stops counting parts as complete while any slot
     * still has this id.
     */
    private long nodeId = -1;
    private String address = null;
    private int port = -1;
    private String serverAddress = null;
    private int serverPort = -1;
    
    private boolean symmetric = false;
    private boolean incremental = false;
    /**
     * Remains -1 unless the mapping is incremental. The server takes it from the port steps of
     * parts B to D: for example, ports 5002, 5004 and 5006 give steps of 2 and 2, so incSize is 2
     * and the predicted port is 5008.
     */
    private int incSize = -1;
    
    
    // lastcheck time stamp in milliseconds
    private long lastCheckTimeStamp = 0;
    
    
    public NATBindingInfo()
    {
    	
    }
    
    
    /**
     * Leaves symmetric, incremental and incSize at their defaults; the server sets them afterwards
     * with the setters.
     */
    public NATBindingInfo(long nodeID, String address, int port, String serverAddress, int serverPort)
    {
        this.nodeId = nodeID;
        this.address = address;
        this.port = port;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
    }
    
    public long getNodeId()
    {
        return nodeId;
    }

    public String getAddress()
    {
        return address;
    }

    public int getPort()
    {
        return port;
    }
    
    public String getServerAddress()
    {
    	return serverAddress;
    }
    
    public int getServerPort()
    {
    	return serverPort;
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
    
    /**
     * Only the time stamp accessors lock the instance; the other fields are read and written
     * without locking.
     */
    public synchronized long getLastCheckTimeStamp()
    {
    	return lastCheckTimeStamp;
    }
    
    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setNodeId(long nodeId)
    {
        this.nodeId = nodeId;
    }

    public void setPort(int port)
    {
        this.port = port;
    }
    
    public void setServerAddress(String serverAddress)
    {
    	this.serverAddress = serverAddress;
    }
    
    public void setServerPort(int serverPort)
    {
    	this.serverPort = serverPort;
    }
    
    
    public void setIncremental(boolean inc)
    {
    	this.incremental = inc;
    }

    public void setIncSize(int incSize)
    {
    	this.incSize = incSize;
    }
    
    public void setSymmetric(boolean symm)
    {
    	this.symmetric = symm;
    }
    
    public synchronized void setLastCheckTimeStamp(long lastCheckTimeStamp)
    {
    	this.lastCheckTimeStamp = lastCheckTimeStamp;
    }
    
    /**
     * Compares the address ignoring case and the port exactly, so this info's address must be set,
     * as the five-argument constructor does.
     */
    public boolean compareNetworkData(String address, int port)
    {
    	if (this.address.equalsIgnoreCase(address) && this.port == port)
    		return true;
    	else
    		return false;
    }

    /**
     * Shows only node id, address and port; server fields and mapping flags are left out.
     */
    public String toString()
    {
    	StringBuffer display = new StringBuffer();
    	display.append("Network Info [")
    								.append(nodeId)
    								.append("][")
    								.append(address)
    								.append("][")
    								.append(port)
    								.append("]");
    	return display.toString();
    }
    
}
