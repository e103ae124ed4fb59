package org.pelravio.util;

import java.math.BigInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EncodingUtilities {
	/*
	 * Sign magnitudes and number bases
	 */
	private static final int NEGATIVE_SIGN_MAGNITUDE = -1;
	/**
	 * Only the radix constants are used below.
	 */
	private static final int ZERO_SIGN_MAGNITUDE = 0;
	private static final int POSITIVE_SIGN_MAGNITUDE = 1;
	private static final int BINARY_BASE = 2;	
	private static final int OCTAL_BASE = 8;	
	private static final int DECIMAL_BASE = 10;	
	private static final int HEXIDECIMAL_BASE = 16;

	/*
	 * Logging
	 */
	private static Log log = LogFactory.getLog(EncodingUtilities.class);
	

	/**
	 * Convert a decimal number to a Hex number
	 * 
	 * @param input
	 * @return
	 */
	public static String toHex(String input) {
		return convertNumber(input, DECIMAL_BASE, HEXIDECIMAL_BASE);
	}
	
	/**
	 * Convert a input number to output number
	 * 
	 * @param input
	 * @return
	 */
	public static String convertNumber(String input, int fromRadix, int toRadix) {
		
		// A NumberFormatException is thrown for input that is not valid in fromRadix. A leading
		// minus sign is kept in the output.
		BigInteger bi = new BigInteger(input, fromRadix);
		return bi.toString(toRadix);
	}
	
	/**
	 * Convert a bytes to Hex number
	 *
	 * @param bytes
	 * @return
	 */
	public static String bytesToHex(byte[] bytes) {
		// Signum 1 reads the bytes as unsigned. toString drops leading zeros, which are put back
		// so there are 2 digits per byte, e.g. {0x00,0x0A} gives "000a".
		BigInteger bigInteger = new BigInteger(1, bytes);
		String hex = bigInteger.toString(HEXIDECIMAL_BASE);
	    return "0".repeat(Math.max(0, bytes.length * 2 - hex.length())) + hex;
	}
	
	
	public static void main(String[] args) {
		
		String decimal = "1024";
		
		String hex = toHex(decimal);
		String octal = convertNumber(decimal,DECIMAL_BASE, OCTAL_BASE);
		String binary = convertNumber(decimal, DECIMAL_BASE, BINARY_BASE);

		log.info("decimal = [" + decimal + "]" + ", " + "hex = [" + hex + "]" + ", " + "octal = [" + octal + "]" + ", " + "binary = [" + binary + "]");

	}
}
