/*
 * Provides the platform-independent part of the network provider contract: finding a local IP
 * address through the Java NetworkInterface API. Subclasses supply MAC lookup and static address
 * changes for their platform.
 */
package org.pelravio.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;

public abstract class GenericNetworkUtilitiesProvider implements NetworkUtilitiesProvider {

	private static Log log = LogFactory
	.getLog(GenericNetworkUtilitiesProvider.class);

	public abstract String getNICMACAddress() throws WrappedException;

	public abstract void changeLocalStaticIPAddress(String ipAddress, String subnetMask, String gateway) throws WrappedException;
	
    /**
     * Walks the interfaces in the order the JVM enumerates them and returns the text form of the
     * first non-loopback address found, which may be IPv4 or IPv6. It returns null when every
     * address is loopback or the lookup fails.
     */
    public String getIPAddress() {
        String ipAddress = null;

        try {
            Enumeration interfaces = NetworkInterface.getNetworkInterfaces();

            while(interfaces.hasMoreElements()) {
                NetworkInterface tmpNetInterface = (NetworkInterface) interfaces.nextElement();
    			Enumeration addresses = tmpNetInterface.getInetAddresses();

               	while(addresses.hasMoreElements()) {
               	    InetAddress address = (InetAddress) addresses.nextElement();
               	    
                   	if(!address.isLoopbackAddress()) {               	        
               	        ipAddress = address.getHostAddress();
                       	// This break leaves only the address loop, so the null check below then
                       	// ends the interface loop as well.
                       	break;
               	    } // end if            
               	} // end while

                // If a valid address was found then return it             
               	if(ipAddress!=null)
               	    return ipAddress;
            } // end while
        }
        catch(SocketException e) {
    	    // The failure is logged rather than thrown, so callers see a null result.
    	    log.error(e);
        }

      	return ipAddress;
    } // end getIPAddress()

}
