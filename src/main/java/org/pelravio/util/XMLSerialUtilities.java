/*
 * Gives static access to one shared XMLSerializer, which is looked up by bean name from the Spring
 * application context. Each public method calls init first, so the lookup happens on first use and
 * the same instance is reused after that. Each call passes its arguments unchanged to the matching
 * serializer method and returns the result. Each call can throw WrappedException.
 */
package org.pelravio.util;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.beans.ObjectBean;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.injection.SpringApplicationContext;
import org.pelravio.xml.XMLSerializer;

public class XMLSerialUtilities {

	/**
	 * Shared by all callers; null until init has looked it up.
	 */
	private static XMLSerializer xmlSerializer;
	private static Log log = LogFactory.getLog(XMLSerialUtilities.class);
	
	public static void init() throws WrappedException {
		// The lookup runs only while the field is null; if it throws, the field stays null and the
		// next call tries again.
		if(xmlSerializer == null) {
			xmlSerializer = (XMLSerializer)SpringApplicationContext.getBeanByName(XMLSerializer.XML_SERIALIZER_BEANNAME);
		}
	}
	
	/**See {@link XMLSerializer#encodeXMLToFile(ObjectBean, File, URL)}
	 * */ 
	public static void encodeXMLToFile(ObjectBean objectBean, File file, URL mappingFile) throws WrappedException {
		// init must run first, as the field is null before the first lookup.
		init();
		
		xmlSerializer.encodeXMLToFile(objectBean, file, mappingFile);
	}
	
	/**See {@link XMLSerializer#encodeXML(ObjectBean, URL)}
	 * */ 
	public static String encodeXML(ObjectBean objectBean, URL mappingFile) throws WrappedException {
		init();
		
		return xmlSerializer.encodeXML(objectBean, mappingFile); 
	}
	
	/**See {@link XMLSerializer#encodeXML(ObjectBean, OutputStream, URL)}
	 * */ 
	public static void encodeXML(ObjectBean objectBean, OutputStream outStream, URL mappingFile) throws WrappedException {
		init();
		
		xmlSerializer.encodeXML(objectBean, outStream, mappingFile);
	}
	
	/**See {@link XMLSerializer#decodeXMLFromFile(Class, File, URL)}
	 * */ 
	public static ObjectBean decodeXMLFromFile(Class theClass, File file, URL mappingFile) throws WrappedException {
		init();
		
		return xmlSerializer.decodeXMLFromFile(theClass, file, mappingFile);
	}	
	
	/**See {@link XMLSerializer#decodeXML(Class, String, URL)}
	 * */ 
	public static ObjectBean decodeXML(Class theClass, String xmlStr, URL mappingFile) throws WrappedException {
		init();
		
		return xmlSerializer.decodeXML(theClass, xmlStr, mappingFile);
	}
	
	/**See {@link XMLSerializer#decodeXML(Class, InputStream, URL)}
	 * */ 
	public static ObjectBean decodeXML(Class theClass, InputStream inputStream, URL mappingFile) throws WrappedException {
		init();
		
		return xmlSerializer.decodeXML(theClass, inputStream, mappingFile);
	}	

}
