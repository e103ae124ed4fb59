package org.pelravio.util;

import org.pelravio.exceptions.WrappedException;

public class BitWiseUtilities {

	/**
	 *  Construct a byte by using a mask
	 */
	public static final byte convertIntToOneByte(int value) throws WrappedException {
		if ((value > Math.pow(2, 8) - 1) || (value < 0)) {
			throw new WrappedException("BitWiseUtilities.LargerThanOneByte", new Exception(), String.valueOf(value));
		}
		byte element;
		// Values 128 to 255 come back as negative bytes, e.g. 200 is stored as -56.
		// convertOneByteToInt restores 200.
		element = (byte)(value & 0xff);
		return element;
	}	

	/**
	 *  Construct a two byte array by using a mask, high order byte first
	 */
	public static final byte[] convertIntToTwoBytes(int value) throws WrappedException {
		byte[] twoElements = new byte[2];
		if ((value > Math.pow(2, 16) - 1) || (value < 0)) {
			throw new WrappedException("BitWiseUtilities.LargerThanTwoBytes", new Exception(), String.valueOf(value));
		}
		//  Mask and shift - high order byte first
		twoElements[0] =  (byte) ((value >>> 8) & 0xff) ;
		twoElements[1] =  (byte) ((value ) & 0xff) ;
		return twoElements;
	}	
	
	/**
	 *  Construct a four byte array (32 bits) from an integer (32 bits)  
	 */
	public static final byte[] convertIntToFourBytes(int value) throws WrappedException {
		byte[] fourElements = new byte[4];
		// Every non-negative int passes this check, so only negative values are rejected.
		if ((value > Math.pow(2, 63)) || (value < 0)) {
			throw new WrappedException("BitWiseUtilities.LargerThanFourBytes", new Exception(), String.valueOf(value));
		}
		//  Mask and shift - most significant byte first
		fourElements[0] =  (byte) ((value >>> 24) & 0xff) ;
		fourElements[1] =  (byte) ((value >>> 16) & 0xff) ;
		fourElements[2] =  (byte) ((value >>> 8) & 0xff) ;
		fourElements[3] =  (byte) ((value ) & 0xff) ;
		return fourElements;
	}
	
	/**
	 *  Convert a single byte to an Integer 
	 **/	
	public static final int convertOneByteToInt(byte byteValue) throws WrappedException {
		// Masking undoes sign extension, so the byte -1 yields 255 rather than -1.
		int intValue = ((int) byteValue) & (0x000000FF);  
		return intValue;
	}	
	
	/**
	 *  Convert a two byte array to an Integer 
	 **/	
	public static final int convertTwoBytesToInt(byte[] byteValue) throws WrappedException {
		int intValue;
		if (byteValue.length < 2) {
			throw new WrappedException("BitWiseUtilities.ByteArrayTooShort", new Exception(), "2");
		}
		int temp0 = ((int) byteValue[0]) & (0x000000FF);  //  MSB-most significant byte
		int temp1 = ((int) byteValue[1]) & (0x000000FF);  //  LSB-least significant byte
		//  Construct the int from the two bytes 
		intValue = (temp0 << 8) + temp1;
		
		return intValue;
	}	
	
	/**
	 *  Convert a four byte array to long 
	 **/
	 //
	 // We return a long because we are restricted to converting to an unsigned integer
	 //
	public static final long convertFourBytesToLong(byte[] byteValue) throws WrappedException {
		if (byteValue.length < 4) {
			throw new WrappedException("BitWiseUtilities.ByteArrayTooShort", new Exception(), "4");
		}
		int temp0 = ((int) byteValue[0]) & (0x000000FF);  //  MSB-most significant byte
		int temp1 = ((int) byteValue[1]) & (0x000000FF);
		int temp2 = ((int) byteValue[2]) & (0x000000FF); 
		int temp3 = ((int) byteValue[3]) & (0x000000FF);  //  LSB-least significant byte
			
		//  Construct the unsigned value from the four bytes
		return ((long) temp0 << 24) + (temp1 << 16) + (temp2 << 8) + temp3;

	}	

}
