/*
 * Runs a command-line test node. It parses the node id, server IP, destination node id and send
 * interval, then starts a discovery client with a new TestClient as its packet listener. It
 * connects to the destination through the server and then sends a time-stamped greeting forever.
 * packetReceived logs each packet the client hands back.
 */
package org.pelravio.network.connectivity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.numeric.DateTime;
import org.pelravio.util.ResourceUtilities;

public class TestClient implements DataPacketListener
{

    
    //////////////////////////////////////////////
    // configuration values read from properties
    

    /** server port for our client to connect to */
	private static final int DEFAULTNATBINDINGDISCOVERYSERVERPORT = ResourceUtilities.getResourceInt("network", "DefaultNATBindingDiscoveryServerPort");
    
    /**
     * default amount of time that a datagram read is supposed to wait for a 
     * result, before timing-out (note: this value occurred in milleseconds)
     */
    private static final int DEFAULTDATAGRAMSOCKETREADTIMEOUT = ResourceUtilities.getResourceInt("network", "DefaultDatagramSocketReadTimeout");  
    
    
    private static Log log = LogFactory.getLog(TestClient.class);
    
    

    
    public static void main(String[] args)
    {
        // Exactly four arguments are required; any other count only prints the usage line.
        if (args.length == 4)
        {
            long nodeId = Long.parseLong(args[0]);
            String serverIpAddress = args[1];
            long destNodeId = Long.parseLong(args[2]);
            // Used as the Thread.sleep argument, so it is in milliseconds.
            long messageInterval = Long.parseLong(args[3]);
            // Read from the same property as the server's default port, so it matches a server
            // started through its own main.
            int serverPort = DEFAULTNATBINDINGDISCOVERYSERVERPORT;
            
            // the host that remote nodes can reach us at,
            // left unset here
            String clientIpAddress = null;
            int clientPort = -1;
            
            
            // startClient has to come first, because connect and sendDataString are called on the
            // client it returns.
            NATBindingDiscoveryClient client = NATBindingDiscoveryClient.startClient(new TestClient(), nodeId, serverIpAddress, serverPort, clientIpAddress, clientPort);
            
            client.connect(destNodeId, serverIpAddress, serverPort, DEFAULTDATAGRAMSOCKETREADTIMEOUT);
            
            while (true)
            {

                try
                {
                    // Each message is "Hello its " followed by the current time, for example
                    // "Hello its 03:15:42".
                    client.sendDataString(destNodeId, new StringBuffer("Hello its ").append(DateTime.getCurrentDateTimeInFormat("hh:mm:ss")).toString());
                }
                catch (Exception e)
                {
                   // A failed send is only logged, so the loop goes on and tries again after the
                   // next pause.
                   log.error(e);
                   e.printStackTrace();
                }
                
                try
                {
                    Thread.sleep(messageInterval);
                }
                catch (Exception e)
                {
                    // An interrupted sleep is logged and the loop continues, so interrupting this
                    // thread does not stop it.
                    log.error(e);
                    e.printStackTrace();
                }
            }
        }
        else
            System.out.println("Usage: TestClient nodeId serverIpAddress destNodeId messageInterval");
    }

    // call back receiving data packets
    public void packetReceived(GenericDataPacket packet)
    {
        // The payload bytes are turned into text with the platform's default charset.
        log.info(new StringBuffer("Node [")
                        .append(packet.getDestinationNodeID())
                        .append("] received from Node [")
                        .append(packet.getSourceNodeID())
                        .append("], data [")
                        .append(new String(packet.getData()))
                        .append("]").toString());
    }
   
}
