package org.pelravio.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EncryptionUtilities {
	
	//  constants
	private static final int WEP_KEY_SIZE=13;
	
	/*
	 * Logging
	 */
	private static Log log = LogFactory.getLog(EncryptionUtilities.class);

    //  If for some reason the algorithm is not available, return null
    public static byte[] computeMD5(byte[] input) {
    	// Stays null if MD5 is unavailable. generateWEPfromPassPhrase then throws in arraycopy.
    	byte[] md5 = null;
	   	try {
		    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		    md5 = messageDigest.digest(input);
	   	}catch (NoSuchAlgorithmException nsae) {
	   	}
	   	return md5;
    }
    

	public static String generateWEPfromPassPhrase(byte[] input) {

		//  Expand the passPhrase out to 64 bytes
		byte[] message = new byte[64];
		int inputLength = input.length;
		
		for (int i=0;i<message.length;i++) {
			// The pass phrase is repeated cyclically to fill 64 bytes, e.g. "abc" becomes
			// "abcabc...a". An empty input causes division by zero here.
			message[i] = input[i % inputLength];
		}
	    //  compute MD5
	    byte[] md5 = computeMD5(message);
	    
	    // 13 bytes of the 16-byte MD5 digest are kept, 26 hex characters.
	    byte[] wep = new byte[WEP_KEY_SIZE];
		
	    // copy the first 13 bytes to the wep array
	    System.arraycopy(md5, 0, wep, 0, WEP_KEY_SIZE);
	    
	    //  return a string of the wep result
	    return EncodingUtilities.bytesToHex(wep);
	}

	
	public static void main(String[] args) {
		
		try {
			String inputStr = "examplepass4";
			byte[] input = inputStr.getBytes();
			
			String wep = generateWEPfromPassPhrase(input);
			
			log.info("---> EncryptionUtilities.java::main() input = [" + inputStr + "], wep = [" + wep + "]");
			
		}catch (Exception e) {
			log.error(e);
		}
	}
}
