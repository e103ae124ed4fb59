/*
 * Static front door for the network helpers. At class load it picks one provider for the running
 * operating system, and each public call forwards to that provider unchanged. A main method prints
 * a diagnostic dump of the provider's results and of every interface and address the JVM reports.
 */
package org.pelravio.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.OSUtilities;

public class NetworkUtilities {

	private static Log log = LogFactory
	.getLog(NetworkUtilities.class);

	/**
	 * This is set once by the static block and never reassigned, so every call for the life of the
	 * class uses the same provider.
	 */
	private static NetworkUtilitiesProvider provider = null;
	
	static {
	    // Windows is tested before Linux. Any other system gets the unknown provider, so the
	    // provider is never null.
	    if(OSUtilities.isWindows())
	        provider = new Win32NetworkUtilitiesProvider();
	    else if(OSUtilities.isLinux())
	        provider = new LinuxNetworkUtilitiesProvider();
	    else
	        provider = new UnknownNetworkUtilitiesProvider();	        
	}

	public static String getHostName() throws WrappedException {
	    return provider.getHostName();
	}
	
	public static String getNICMACAddress() throws WrappedException {
	    return provider.getNICMACAddress();
	}

	public static void changeLocalStaticIPAddress(String ipAddress, String subnetMask, String gateway) throws WrappedException {
	    provider.changeLocalStaticIPAddress(ipAddress, subnetMask, gateway);
	}
	
	public static String getIPAddress() {
	    return provider.getIPAddress();
	}
	
	public static int getPingResponseTime(String host) throws WrappedException {
	    return provider.getPingResponseTime(host);
	}
	
    /**
     * Prints the provider's IP address and host name, then lists each interface with its
     * addresses. The address index restarts at 0 for each interface, so the second address of eth0
     * prints as IP[1].
     */
    public static void main(String args[]) {
        try {
            System.out.println("IP Address = " + getIPAddress());
            System.out.println("Host Name = " + getHostName());
            System.out.println("--- Java Network Information ---");
            
            Enumeration nics = NetworkInterface.getNetworkInterfaces();
            
            while(nics.hasMoreElements()) {                
                NetworkInterface tmpNic = (NetworkInterface) nics.nextElement();
                Enumeration tmpInetAddresses = tmpNic.getInetAddresses();
                System.out.println("---> Name = " + tmpNic.getName());
                System.out.println("------> Display Name = " + tmpNic.getDisplayName());
                int ipNum = 0;
                
                while(tmpInetAddresses.hasMoreElements()) {
                    InetAddress tmpInetAddress = (InetAddress) tmpInetAddresses.nextElement();
                    // InetAddress.getHostName may do a reverse name lookup, which can make this
                    // loop slow.
                    System.out.println("------> IP[" + ipNum + "] = " + tmpInetAddress.getHostAddress() + " (" + tmpInetAddress.getHostName() + ")");
                    System.out.println("---------> isAnyLocalAddress = " + tmpInetAddress.isAnyLocalAddress());
                    System.out.println("---------> isLinkLocalAddress = " + tmpInetAddress.isLinkLocalAddress());
                    System.out.println("---------> isLoopbackAddress = " + tmpInetAddress.isLoopbackAddress());
                    System.out.println("---------> isSiteLocalAddress = " + tmpInetAddress.isSiteLocalAddress());
                    ipNum++;
                } // end while
            } // end while
        }
        catch (Exception e) {
            // Any failure, including a WrappedException from the provider, stops the rest of the
            // dump after its stack trace is printed.
            e.printStackTrace();
        } // end try
    } // end main()

}
