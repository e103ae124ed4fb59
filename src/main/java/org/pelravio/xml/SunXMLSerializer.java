/*
 * Serializes ObjectBeans to XML and back with the JDK bean encoder and decoder, and ignores every
 * mapping URL and bean class argument by forwarding those overloads to the plain variants. File
 * and String entry points wrap their target in a stream and pass it to the synchronized stream
 * methods, which build a fresh encoder or decoder per call. Encoder errors go to one shared static
 * listener that logs them instead of throwing.
 */
package org.pelravio.xml;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.beans.ObjectBean;
import org.pelravio.dataaccess.TimestampPersistenceDelegate;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.StringUtilities;

/**
 * <b>SunXMLSerializer</b> is the bean implementation that handles
 * serialization and deserialization through the
 * {@link XMLEncoder} and {@link XMLDecoder} objects. As such, this
 * implementation never makes use of the supplied {@link URL}
 * mapping-file objects (they are silently ignored).
 */
public class SunXMLSerializer implements XMLSerializer,ExceptionListener {

  /**
   * Shared listener set on every encoder, so any exception the encoder reports is logged rather
   * than reaching the caller.
   */
  private static SunXMLSerializer staticExceptionListener = new SunXMLSerializer();

  // characters that are not valid in XML, stripped before decoding
  private static IndexedHashMap xmlInvalidsReplacementMap = new IndexedHashMap();

  /**
   * Registered for Timestamp on each new encoder in encodeXML.
   */
  private static TimestampPersistenceDelegate timestampDelegate;

  private static Log log = LogFactory.getLog(SunXMLSerializer.class);

  // static initializer
  //
  static {
    // Maps NUL to the empty string, so decodeXML(String) drops it before parsing, e.g. "a\0b"
    // becomes "ab".
    xmlInvalidsReplacementMap.put("\0","");
    timestampDelegate = new TimestampPersistenceDelegate();
  }

  public void encodeXMLToFile(ObjectBean bean, File file)
    throws WrappedException {
    FileOutputStream fos = null;
    try {
      // The stream is not closed here because encodeXML closes the encoder, which closes this
      // stream too.
      fos = new FileOutputStream(file);      
      encodeXML(bean,fos);
    } catch (FileNotFoundException fnfe) {
      // The message key and file path travel with the wrapped cause.
      throw new WrappedException("SunXMLSerializer.CannotEncodeToFile",fnfe,file.getPath());
    }
  }

  public String encodeXML(ObjectBean bean) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    encodeXML(bean,baos);
    // XMLEncoder writes UTF-8
    return(baos.toString(StandardCharsets.UTF_8));
  }

  /**
   * Synchronized on this instance; the encoder is created per call, so no encoder state survives
   * between calls.
   */
  public synchronized void encodeXML(ObjectBean bean, OutputStream os) {
    XMLEncoder xmlEncoder = new XMLEncoder(new BufferedOutputStream(os));
    xmlEncoder.setExceptionListener(staticExceptionListener);
    xmlEncoder.setPersistenceDelegate(Timestamp.class,timestampDelegate);
    try {
      xmlEncoder.writeObject(bean);
    } catch (RuntimeException re) {
      re.printStackTrace();
    }
    // Closing writes the trailing document tag and closes the buffered stream along with os.
    xmlEncoder.close();
  }

  public ObjectBean decodeXMLFromFile(File targetFile)
    throws WrappedException {
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(targetFile);
    } catch (FileNotFoundException fnfe) {
      throw new WrappedException("SunXMLSerializer.CannotDecodeFromFile",fnfe,targetFile.getPath());
    }
    // decodeXML closes the decoder, which also closes this file stream.
    return(decodeXML(fis));
  }

  public ObjectBean decodeXML(String xmlString) {
    xmlString = StringUtilities.replaceUsingMap(xmlString,xmlInvalidsReplacementMap);
    // The decoder reads bytes, so the text is turned back into UTF-8, matching what
    // encodeXML(ObjectBean) produced.
    ByteArrayInputStream bais = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
    return(decodeXML(bais));
  }

  public synchronized ObjectBean decodeXML(InputStream is) {
    XMLDecoder xmlDecoder = new XMLDecoder(new BufferedInputStream(is));
    try {
      // A root object that is not an ObjectBean fails with ClassCastException; finally still
      // closes the decoder.
      return((ObjectBean)xmlDecoder.readObject());
    } finally {
      xmlDecoder.close();
    }
  }

  public void encodeXMLToFile(ObjectBean bean, File file, URL mappingUrl)
    throws WrappedException {
    encodeXMLToFile(bean,file);
  }

  public String encodeXML(ObjectBean bean, URL mappingUrl)
    throws WrappedException {
    return encodeXML(bean);
  }

  public void encodeXML(ObjectBean bean, OutputStream oStream, URL mappingURL)
    throws WrappedException {
    encodeXML(bean,oStream);
  }

  public ObjectBean decodeXMLFromFile(Class beanClass, File targetFile, URL mappingUrl)
    throws WrappedException {
    return decodeXMLFromFile(targetFile);
  }

  public ObjectBean decodeXML(Class beanClass, String xmlString, URL mappingUrl)
    throws WrappedException {
    return decodeXML(xmlString);
  }

  public ObjectBean decodeXML(Class beanClass, InputStream is, URL mappingUrl)
    throws WrappedException {
    return decodeXML(is);
  }

  /**
   * Called by the encoder during writeObject; encoding carries on after the error is logged and
   * printed.
   */
  public void exceptionThrown(Exception e) {
    log.error(e);
    e.printStackTrace();
  }
}
