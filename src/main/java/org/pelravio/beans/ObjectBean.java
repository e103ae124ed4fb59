package org.pelravio.beans;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.pelravio.exceptions.WrappedException;

/**
 * Interface provide a common abstraction of a
 * data model of objects and representing that object
 * in different formats or states.
 */
public interface ObjectBean
{

	/**
	 * Writes the serial representation of the bean to a File
	 * 
	 * @param file
	 *            Java File to serialize to
	 */
	public void encodeToXMLFile(File file) throws WrappedException;

	/**
	 * Writes the serial representation of the bean to a String
	 */
	public String encodeToXMLString();

	/**
	 * Writes the serial representation of the bean to an OutputStream
	 */
	public void encodeToXMLOutputStream(OutputStream outStream);


	/**
	 * Reads a Java serial representation of an object from a file, and
	 * reconstitues the bean from it.
	 */
	public void decodeFromXMLFile(File file) throws WrappedException;


	/**
	 * Reads a Java serial representation of an object from a String, and
	 * reconstitues the bean from it.
	 */
	public void decodeFromXMLString(String xmlStr);


	/**
	 * Reads a Java XML serial representation of an object from an InputStream,
	 * and reconstitues the bean from it.
	 */
	public void decodeFromXMLInputStream(InputStream inputStream);


	/** String equivalent of the instance */
	public String toString();

	/** XML representation of the instance */
	public String toXML();
}
