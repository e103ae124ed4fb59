package org.pelravio.xml;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.pelravio.beans.ObjectBean;
import org.pelravio.exceptions.WrappedException;

/**
 * XMLSerializer defines the public methods necessary to perform XML
 * serialization and deserialization of ObjectBeans.
 */
public interface XMLSerializer {

  /** the name of this service */
  public static final String XML_SERIALIZER_BEANNAME = "XMLSerializationProviderBean";
  
  /**
   * Encodes the given bean to the specified file using the mapping.
   * If the mapping is null, default mapping rules should be used.
   *
   * @param bean the bean to encode.
   * @param targetFile where to write to bean to.
   * @param mappingUrl the mapping to use to encode the bean (optional).
   */
  public void encodeXMLToFile(ObjectBean bean,
                              File targetFile,
                              URL mappingUrl)
    throws WrappedException;


  /**
   * Encodes the given bean to a String and returns that encoded
   * String.  If the mapping is null, default mapping rules should be
   * used.
   *
   * @param bean the bean to encode.
   * @param mappingUrl the mapping to use to encode the bean (optional).
   * @return the encoded XML as a String.
   */
  public String encodeXML(ObjectBean bean,
                          URL mappingUrl)
    throws WrappedException;

  /**
   * Encodes the given bean into the OutputStream using the
   * mapping. If the mapping is null, default mapping rules
   * should be used.
   *
   * @param bean the bean to encode.
   * @param oStream the OutputStream to write to.
   * @param mappingUrl the mapping to use to encode the bean (optional).
   */
  public void encodeXML(ObjectBean bean,
                        OutputStream oStream,
                        URL mappingUrl)
    throws WrappedException;

  /**
   * Decodes an ObjectBean from the given File and returns that bean.
   * If the mapping is null, default mapping rules should be used.
   *
   * @param targetFile the File to decode.
   * @param mappingUrl the mapping to use to decode the bean (optional).
   * @return the decoded ObjectBean
   */
  public ObjectBean decodeXMLFromFile(Class beanClass,
                                      File targetFile,
                                      URL mappingUrl)
    throws WrappedException;

  /**
   * Tries to reconstitute a bean from the given XML String and returns
   * that bean. If the mapping is null, default mapping rules should be
   * used.
   *
   * @param xmlString the String to decode from.
   * @param mappingUrl the mapping to use to decode the bean (optional).
   * @return the newly constituted bean.
   */
  public ObjectBean decodeXML(Class beanClass,
                              String xmlString,
                              URL mappingUrl)
    throws WrappedException;

  /**
   * Tries to reconstitute a bean from the content of given InputStream
   * and returns that bean.  If the mapping is null, default mapping
   * rules should be used.
   *
   * @param is the InputStream to read from.
   * @param mappingUrl the mapping to use to decode the bean (optional).
   * @return the newly constituted bean.
   */
  public ObjectBean decodeXML(Class beanClass,
                              InputStream is,
                              URL mappingUrl)
    throws WrappedException;
}
