package org.pelravio.network;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;

/**
 *  Fallback implementation of the NetworkUtilitiesProviderInterface for unknown operating systems
 */
public class UnknownNetworkUtilitiesProvider extends GenericNetworkUtilitiesProvider 
{
    private static final Log log = LogFactory.getLog(UnknownNetworkUtilitiesProvider.class);
    
    /**
     *  Creates a new instance of the UnknownNetworkUtilitiesProvider
     */
    public UnknownNetworkUtilitiesProvider() 
    {
    } // UnknownNetworkUtilitiesProvider
    
    /**
     *  Gets the NIC MAC Address for this computer
     *
     *  @return NIC MAC Address for this computer in the format: 00:11:22:33:44:55
     *  @throws WrappedException
     */
    public String getNICMACAddress() throws WrappedException
    {
        // On unknown operating systems a descriptive placeholder is returned rather than null, so
        // callers always get a non-null string.
        String nicMacAddress = "Unknown OS: [MAC Address Unknown]";
        
        return nicMacAddress;
    } // getNICMACAddress
    
    /**
     *  Gets the HostName for this computer
     *
     *  @return HostName for this computer
     *  @throws WrappedException
     */
    public String getHostName() throws WrappedException
    {
        // Like the MAC address, the host name falls back to a non-null placeholder string.
        String hostName = "Unknown OS: [HostName Unknown]";
        
        return hostName;
    } // getHostName   
    
    /**
     *  Changes the local IP Address
     *
     *  @param ipAddress String in the form of 172.17.16.29
     *  @param subnetMask String in the form of 255.255.255.0
     *  @param gateway String in the form of 172.17.16.1
     *
     *  @throws WrappedException
     */
    public void changeLocalStaticIPAddress(String ipAddress, String subnetMask, String gateway) throws WrappedException
    {
    } // changeLocalStaticIPAddress
    
    /**
     *  Gets the ping response time for a given host
     *
     *  @param host Host to ping
     *
     *  @return Ping response time for a given host
     *  @throws WrappedException
     */
    public int getPingResponseTime(String host) throws WrappedException
    {
        // Integer.MAX_VALUE means "unreachable or unknown", so comparisons that prefer the lowest
        // response time rank this host last. The Win32 provider uses -1 for the same case.
        return Integer.MAX_VALUE;
    } // getPingResponseTime
} // UnknownNetworkUtilitiesProvider
