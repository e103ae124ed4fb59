package org.pelravio.beans;

import java.beans.ExceptionListener;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.xml.SunXMLSerializer;

/**
 * This class represents a generic data object that that it:
 * <ul>
 * <li> handles serialising/deserialing itself to/from a variety of mediums.
 * <li> is a Java bean
 * </ul>
 */
public class GenericObjectBean implements ObjectBean, ExceptionListener
{

	/**
	 * One serializer instance is shared by every bean and every thread through these static and
	 * instance methods.
	 */
	private static SunXMLSerializer xmlSerializer = new SunXMLSerializer();

	/** Commons Logging instance. */
	private static Log log = LogFactory.getLog(GenericObjectBean.class);

	/**
	 * Utility method - Writes the XML representation of the Object to a file
	 * 
	 * @param objectBean
	 *            The object to encode in serial form
	 * @param file
	 *            The file to write to
	 */
	public static void encodeXMLToFile(ObjectBean objectBean, File file) throws WrappedException
	{
		xmlSerializer.encodeXMLToFile(objectBean, file);
	}

	/**
	 * Utility method - Writes the XML representation of the Object to a String
	 * 
	 * @param objectBean
	 *            The object to encode in serial form
	 */
	public static String encodeXML(ObjectBean objectBean)
	{
		return xmlSerializer.encodeXML(objectBean);
	}

	/**
	 * Utility method - Writes the XML representation of the Object to an
	 * OutputStream
	 * 
	 * @param objectBean
	 *            The object to encode in serial form
	 * @param outStream
	 *            The outputStream to write to
	 */
	public static void encodeXML(ObjectBean objectBean, OutputStream outStream)
	{
		xmlSerializer.encodeXML(objectBean, outStream);
	}

	/**
	 * Utility method - Reads a Java serial representation of an object from a
	 * file
	 * 
	 * @param file
	 *            Valid file handle to serialized Java object on file system
	 */
	public static ObjectBean decodeXMLFromFile(File file) throws WrappedException
	{

		return xmlSerializer.decodeXMLFromFile(file);
	}

	/**
	 * Utility method - Reads a Java XML serial representation of an object from
	 * a String
	 * 
	 * @param xmlStr
	 *            String containing XML serialization of object
	 */
	public static ObjectBean decodeXML(String xmlStr)
	{
		return xmlSerializer.decodeXML(xmlStr);
	}

	/**
	 * Utility method - Reads a Java serial representation of an object from an
	 * InputStream
	 * 
	 * @param inputStream
	 *            Valid inputStream
	 */
	public static ObjectBean decodeXML(InputStream inputStream)
	{
		return xmlSerializer.decodeXML(inputStream);
	}

	/**
	 * Writes the serial representation of the bean to a File
	 * 
	 * @param file
	 *            Java File to serialize to
	 */
	public void encodeToXMLFile(File file) throws WrappedException
	{
		xmlSerializer.encodeXMLToFile(this, file);
	}

	/**
	 * Writes the serial representation of the bean to a String
	 */
	public String encodeToXMLString()
	{
		return xmlSerializer.encodeXML(this);
	}

	/**
	 * Writes the serial representation of the bean to an OutputStream
	 */
	public void encodeToXMLOutputStream(OutputStream outStream)
	{
		xmlSerializer.encodeXML(this, outStream);
	}

	/**
	 * Reads a Java XML serial representation of an object from a file, and
	 * reconstitues the bean from it.
	 */
	public void decodeFromXMLFile(File file) throws WrappedException
	{
		ObjectBean objectBean = xmlSerializer.decodeXMLFromFile(file);
		try
		{
			// Copies the decoded bean's readable properties onto this instance, so the decoded
			// object should be of a compatible bean type; properties absent from it keep their
			// current values.
			BeanUtils.copyProperties(this, objectBean);
		}
		catch (IllegalAccessException e)
		{
			// Copy failures are only printed, so the call returns normally with this bean possibly
			// partly updated.
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads a Java XML serial representation of an object from a String, and
	 * reconstitues the bean from it.
	 */
	public void decodeFromXMLString(String xmlStr)
	{
		ObjectBean objectBean = xmlSerializer.decodeXML(xmlStr);
		try
		{
			// Same copy as in decodeFromXMLFile; a failure leaves this bean partly updated without
			// telling the caller.
			BeanUtils.copyProperties(this, objectBean);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads a Java XML serial representation of an object from an InputStream,
	 * and reconstitues the bean from it.
	 */
	public void decodeFromXMLInputStream(InputStream inputStream)
	{
		ObjectBean objectBean = xmlSerializer.decodeXML(inputStream);
		try
		{
			// Same copy as in decodeFromXMLFile; a failure leaves this bean partly updated without
			// telling the caller.
			BeanUtils.copyProperties(this, objectBean);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
	}

	/** String equivalent of the instance */
	public String toString()
	{
		// toString produces the full XML encoding, so logging a bean costs a complete
		// serialization; subclasses such as JdbcConnSettingBean override this.
		return toXML();
	}

	/** XML representation of the instance */
	public String toXML()
	{
		return xmlSerializer.encodeXML(this);
	}

	
	/** 
	 * @see java.beans.ExceptionListener#exceptionThrown(java.lang.Exception)
	 */
	public void exceptionThrown(Exception e)
	{
		// Receives exceptions reported during XML encoding or decoding; they are logged and
		// printed, not rethrown.
		log.error(e);
		e.printStackTrace();
	}

}
