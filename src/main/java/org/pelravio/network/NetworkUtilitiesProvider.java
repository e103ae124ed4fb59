/*
 * The operations that every platform provider answers; NetworkUtilities calls one chosen
 * implementation.
 */
package org.pelravio.network;

import org.pelravio.exceptions.WrappedException;

public interface NetworkUtilitiesProvider {

	public static final String NETWORKUTILITIESPROVIDERBEANNAME = "NetworkUtilitiesProviderBean";
	
	public abstract String getNICMACAddress() throws WrappedException;

	public abstract String getHostName() throws WrappedException;

	public abstract void changeLocalStaticIPAddress(String ipAddress, String subnetMask, String gateway) throws WrappedException;
	
    public abstract String getIPAddress();

    /**
     * The Linux implementation returns -1 when the host is rejected or no time can be parsed.
     */
    public abstract int getPingResponseTime(String host) throws WrappedException;
	
}
