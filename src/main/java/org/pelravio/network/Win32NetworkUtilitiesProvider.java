package org.pelravio.network;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.OSUtilities;
import org.pelravio.util.ResourceUtilities;

/**
 *  Win32 specific implementation of the NetworkUtilitiesProviderInterface
 */
public class Win32NetworkUtilitiesProvider extends GenericNetworkUtilitiesProvider 
{
    private static final Log log = LogFactory.getLog(Win32NetworkUtilitiesProvider.class);
    
    /**
     *  Creates a new instance of the Win32NetworkUtilitiesProvider
     */
    public Win32NetworkUtilitiesProvider() 
    {
    } // Win32NetworkUtilitiesProvider
    
    /**
     *  Gets the NIC MAC Address for this computer
     *
     *  @return NIC MAC Address for this computer in the format: 00:11:22:33:44:55
     *  @throws WrappedException
     */
    public String getNICMACAddress() throws WrappedException
    {
        String nicMacAddress = null;
        String command = "ipconfig /all";
        // The first label match in the ipconfig output wins. With several adapters, this is the
        // MAC of whichever adapter is listed first.
        String processOutput = OSUtilities.runCommand(command);
        
        if ( processOutput != null )
        {
            String macLabel = ResourceUtilities.getResourceString("network", "WindowsNICMACAddressDisplayLabel");
            int macLabelIndex = processOutput.indexOf(macLabel);
            
            if ( macLabelIndex != -1 )
            {
                int macLabelEndIndex = macLabelIndex + macLabel.length();
                int eolIndex = processOutput.indexOf("\n", macLabelEndIndex);
                // If the label is on the last line and there is no trailing newline, eolIndex is
                // -1 and substring throws StringIndexOutOfBoundsException.
                nicMacAddress = processOutput.substring(macLabelEndIndex, eolIndex).trim();
            }
            
        } // if
        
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
        String hostName = null;
        String command = "ipconfig /all";
        String processOutput = OSUtilities.runCommand(command);
        
        if ( processOutput != null )
        {
            String hostNameLabel = ResourceUtilities.getResourceString("network", "WindowsHostNameDisplayLabel");
            int hostNameIndex = processOutput.indexOf(hostNameLabel);
            
            if ( hostNameIndex != -1 )
            {
                int hostNameEndIndex = hostNameIndex + hostNameLabel.length();
                int eolIndex = processOutput.indexOf("\n", hostNameEndIndex);
                // Same parsing as the MAC lookup: the text between the configured label and the
                // end of that line, trimmed.
                hostName = processOutput.substring(hostNameEndIndex, eolIndex).trim();
            }
            
        } // if
        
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
        if ( OSUtilities.isWindows() )
        {
            String connectionName = "Local Area Connection";
            StringBuffer command = new StringBuffer(255);
            command.append("netsh interface ip set address \"").append(connectionName).append("\" static ").append(checkAddressArgument(ipAddress)).append(" ").append(checkAddressArgument(subnetMask)).append(" ").append(checkAddressArgument(gateway)).append(" ").append("1");
            log.info("---> Win32NetworkUtilitiesProvider.java::changeLocalStaticIPAddress() command = "+command.toString());
            String results = OSUtilities.runCommand(command.toString());
            log.info("---> Win32NetworkUtilitiesProvider.java::changeLocalStaticIPAddress() results = "+results);
        }
    } // changeLocalStaticIPAddress
    
    /**
     *  Gets the response time of a single ping to a given host
     *
     *  @param host Host to ping
     *
     *  @return Ping response time for a given host, or -1 if it could not be determined
     *  @throws WrappedException
     */
    public int getPingResponseTime(String host) throws WrappedException
    {
        if ( OSUtilities.isWindows() )
        {
            StringBuffer command = new StringBuffer(255);
            // -n 1 sends exactly one echo request, so the result is that single round-trip time,
            // not an average.
            command.append("ping -n 1 ").append(checkAddressArgument(host));
            log.debug("---> Win32NetworkUtilitiesProvider.java::getPingResponseTime() command = "+command.toString());
            String results = OSUtilities.runCommand(command.toString());
            log.debug("---> Win32NetworkUtilitiesProvider.java::getPingResponseTime() results = "+results);
            
            if ( results != null )
            {
                String pingTimeLabel = ResourceUtilities.getResourceString("network", "WindowsPingTimeLabel");
                int pingTimeIndex = results.indexOf(pingTimeLabel);
                if ( pingTimeIndex != -1 )
                {
                    
                    pingTimeIndex = pingTimeIndex + pingTimeLabel.length();
                    int msIndex = results.indexOf("ms", pingTimeIndex);
                    // Given output such as "time=23ms" with the label "time=", this extracts "23".
                    // If "ms" is missing, msIndex is -1 and substring throws.
                    String pingResponseTimeStr = results.substring(pingTimeIndex, msIndex).trim();
                    int pingResponseTime = Integer.parseInt(pingResponseTimeStr);
                    
                    return pingResponseTime;
                    
                    
                } // if
                // A reply in under one millisecond reads "time<1ms", which is 0 in whole milliseconds
                else if ( results.indexOf(ResourceUtilities.getResourceString("network",
                        "WindowsPingUnderOneMsLabel")) != -1 )
                {
                    return 0;
                }
            }
        } // if
        
        return -1;
    } // getPingResponseTime
    
    /**
     *  Ensures that a host name or address passed to a command is a single argument
     *  made up only of characters used in host names and IPv4/IPv6 addresses
     *
     *  @param value Host name or address
     *
     *  @return The given value
     */
    private static String checkAddressArgument(String value)
    {
        // A leading '-' is rejected so the value cannot be read as a command option such as -n or
        // -t.
        if ( value == null || value.length() == 0 || value.charAt(0) == '-' )
            throw new IllegalArgumentException("Invalid host or address: " + value);
        
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            // The allowed characters are letters, digits, '.', '-', ':', '_' and '%', which covers
            // IPv6 literals and zone ids such as fe80::1%3. Spaces, quotes and shell
            // metacharacters are rejected.
            if ( !(Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == ':' || c == '_' || c == '%') )
                throw new IllegalArgumentException("Invalid host or address: " + value);
        }
        
        return value;
    } // checkAddressArgument
    
    
    public static void main(String [] args)
    {
        try {
            Win32NetworkUtilitiesProvider provider = new Win32NetworkUtilitiesProvider();
            int time = provider.getPingResponseTime("www.google.com");
            System.out.println("---> Win32NetworkUtilitiesProvider.java::main() time = "+time);
        } catch (WrappedException e) {
            e.printStackTrace();
        }
    }
} // Win32NetworkUtilitiesProvider
