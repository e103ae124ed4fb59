package org.pelravio.network;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.OSUtilities;
import org.pelravio.util.ResourceUtilities;
import org.pelravio.util.StringUtilities;

public class LinuxNetworkUtilitiesProvider extends GenericNetworkUtilitiesProvider {

	private static Log log = LogFactory
	.getLog(LinuxNetworkUtilitiesProvider.class);

	/**
	 * Returns the MAC address with dashes in place of colons, or null when not on Linux, the
	 * command gives no output, or the label is absent.
	 */
	public String getNICMACAddress() throws WrappedException {
		String nicMacAddress = null;

		if(OSUtilities.isLinux()) {
		    // Grab the NIC MAC Address using ifconfig command
		    String networkInterface = "eth0";
		    String command = "ifconfig " + networkInterface;
		    String processOutput = OSUtilities.runCommand(command);
		    log.debug("---> LinuxNetworkUtilitiesProvider.java::getNICMACAddress() processOutput = " + processOutput);
		    
		    // Parse out the mac address
		    if(processOutput!=null) {
		        String macLabel = ResourceUtilities.getResourceString("network", "LinuxNICMACAddressDisplayLabel");
			    int macLabelIndex = processOutput.indexOf(macLabel);

			    if(macLabelIndex!=-1) {		    
			        int macLabelEndIndex = macLabelIndex+macLabel.length();
		    	    int eolIndex = processOutput.indexOf("\n", macLabelEndIndex);
		    	    // This assumes the label is followed by a newline; if the label is on the last
		    	    // line with no newline, eolIndex is -1 and substring throws.
		    	    nicMacAddress = processOutput.substring(macLabelEndIndex, eolIndex);
		    	    // The address is the first word after the label; ifconfig may print more on
		    	    // that line, such as "txqueuelen 1000  (Ethernet)".
		    	    nicMacAddress = nicMacAddress.trim().split("\\s+")[0];
			    } // end if
		    } // end if
		} // end if

		// Now clean up the result by changing the colons to dashes
		IndexedHashMap replacementMap = new IndexedHashMap();
		// For example "00:11:22:33:44:55" becomes "00-11-22-33-44-55".
		replacementMap.put(":", "-");
		if(nicMacAddress!=null)
		    nicMacAddress = StringUtilities.replaceUsingMap(nicMacAddress, replacementMap);

		return nicMacAddress;
	} // end getNICMACAddress()

	/**
	 * Takes the second space-separated field of the uname -a output, which is the node name, so
	 * "Linux tux 2.4.21 ..." gives "tux".
	 */
	public String getHostName() throws WrappedException {
		String hostName = null;

		if(OSUtilities.isLinux()) {
			/*
			 * osname nodename kernelrelease kernelversion machine processor
			 * hardwareplatform operatingsystem Linux tux 2.4.21-215-default
			 * #1 Wed Apr 6 09:49:22 UTC 2005 i686 i686 i386 GNU/Linux
			 */
			String command = "uname -a";
			String processOutput = OSUtilities.runCommand(command);
			if (processOutput != null) {
				String[] tokens = processOutput.split(" ");
				if (tokens.length > 1)
					hostName = tokens[1];
			} // end if
		} // end if

		return hostName;
	} // end getHostName()

	/**
	 * The gateway argument is accepted but never used, and nothing happens on other operating
	 * systems.
	 */
	public void changeLocalStaticIPAddress(String ipAddress, String subnetMask, String gateway) throws WrappedException {
		
		if(OSUtilities.isLinux()) {
		    // Both values go into a shell command, so they must pass the token check before being
		    // appended.
		    if(!isAddressToken(ipAddress) || !isAddressToken(subnetMask)) {
		        log.error("---> LinuxNetworkUtilitiesProvider.java::changeLocalStaticIPAddress() invalid address: ipAddress = " + ipAddress + ", subnetMask = " + subnetMask);
		        return;
		    } // end if

		    // Set the IP address using ifconfig command
		    String networkInterface = "eth0";
		    StringBuffer command = new StringBuffer(255);
		    command.append("ifconfig ").append(networkInterface).append(" ").append(ipAddress).append(" netmask ").append(subnetMask);
		    log.info("---> LinuxNetworkUtilitiesProvider.java::changeLocalStaticIPAddress() command = " + command.toString());
		    String results = OSUtilities.runCommand(command.toString());
		    log.info("---> LinuxNetworkUtilitiesProvider.java::changeLocalStaticIPAddress() results = " + results);
		} // end if
	
	} // end changeLocalStaticIPAddress()

	/**
	 * Returns the single-ping time in whole milliseconds, or -1 when not on Linux, when the host
	 * is rejected, or when the label cannot be found.
	 */
	public int getPingResponseTime(String host) throws WrappedException {
		
		if(OSUtilities.isLinux()) {
		    if(!isAddressToken(host)) {
		        log.error("---> LinuxNetworkUtilitiesProvider.java::getPingResponseTime() invalid host = " + host);
		        return -1;
		    } // end if

		    // Ping the host once using the ping command
		    StringBuffer command = new StringBuffer(255);
		    command.append("ping -c 1 ").append(host);
		    log.debug("---> LinuxNetworkUtilitiesProvider.java::getPingResponseTime() command = " + command.toString());
		    String results = OSUtilities.runCommand(command.toString());
		    log.debug("---> LinuxNetworkUtilitiesProvider.java::getPingResponseTime() results = " + results);
		    
		    if(results!=null) {
		        String pingTimeLabel = ResourceUtilities.getResourceString("network", "LinuxPingTimeLabel");
		        int pingTimeIndex = results.indexOf(pingTimeLabel);
		        
		        if(pingTimeIndex!=-1) {
		            pingTimeIndex += pingTimeLabel.length();
		            int msIndex = results.indexOf("ms", pingTimeIndex);
		            String pingResponseTimeStr = results.substring(pingTimeIndex, msIndex);
		            pingResponseTimeStr = pingResponseTimeStr.trim();
		            // Linux ping prints fractions such as "0.42", rounded here to whole milliseconds.
		            int pingResponseTime = (int)Math.round(Double.parseDouble(pingResponseTimeStr));
		            
		            return pingResponseTime;
		        } // end if
		    } // end if
		} // end if
		
		return -1;
	} // end getPingResponseTime()

	/**
	 * Accepts only a non-empty value of letters, digits and . - : % _, and rejects a leading '-'
	 * so the value cannot be read as a command option.
	 */
	private static boolean isAddressToken(String value) {
		if(value==null || value.length()==0 || value.charAt(0)=='-')
			return false;
		for(int i=0; i<value.length(); i++) {
			char c = value.charAt(i);
			if(!(Character.isLetterOrDigit(c) || c=='.' || c=='-' || c==':' || c=='%' || c=='_'))
				return false;
		} // end for
		return true;
	} // end isAddressToken()

}
