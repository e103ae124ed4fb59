package org.pelravio.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.pelravio.beans.GenericObjectBean;
import org.pelravio.datastructures.IndexedHashMap;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.CollectionUtilities;

/**
 * A node in a tree of mail parts: mimeType selects which of content or childPartBeans is
 * meaningful, and childTypes runs parallel to childPartBeans so a type's index is also its child's
 * index.
 */
public class MailPartBean extends GenericObjectBean {
    // Document types
    public static final String TEXTPLAIN = "text/plain";
    public static final String TEXTHTML = "text/html";
    public static final String MULTIPARTALT = "multipart/alternative";
    public static final String MULTIPART = "multipart/*";
    public static final String RFC822 = "message/rfc822";
    public static final String UNKNOWN = "unknown";
    
    // Instance properties
    /** Content type of this part */
    protected String mimeType;

    /** Headers of this part (key value pairs are a 
     * (key)string -> (value)ArrayList<String> ) */
    protected IndexedHashMap headersMap;

    /** Content of this part */
    protected String content;

    /** File name of this part */
    protected String fileName;

    /** Types of children parts (if any) so they can be searched properly */
    protected ArrayList childTypes;

    /** Child parts (if any) */
    protected ArrayList childPartBeans;

    public MailPartBean() {
        super();
        init();
    }

    /**
     * @return Returns the mimeType.
     */
    public String getMimeType() {
        return (mimeType);
    }

    /**
     * @return Returns the headersMap.
     */
    public IndexedHashMap getHeadersMap() {
        return (headersMap);
    }

    /**
     * @return Returns the content.
     */
    public String getContent() {
        return (content);
    }
    
    public ArrayList getHeaderValues(String headerName) {
        return((ArrayList)headersMap.get(headerName));
    }

    public String getHeaderValue(String headerName) {
        ArrayList headerValuesVec = getHeaderValues(headerName);
        if (headerValuesVec!=null) {
            // Only the first of a repeated header is returned; an empty list would throw here,
            // though importHeaders never stores one.
            return((String)headerValuesVec.get(0));
        }
        return(null);
    }

    /**
     * @return filename self-explanitory
     */
    public String getFileName() {
        return (fileName);
    }

    /**
     * @return Returns the childPartBeans.
     */
    public ArrayList getChildPartBeans() {
        return (childPartBeans);
    }

    /**
     * @return Returns the childTypes.
     */
    public ArrayList getChildTypes() {
        return (childTypes);
    }
    
    /**
     * Retrieve first child part bean of a given mime type.
     * @return null if not found
     */
    public MailPartBean getFirstChildPartOfType(String type) {
        // Relies on childTypes and childPartBeans staying index-aligned; setting either list alone
        // through its setter can break this lookup.
        int firstIndex = childTypes.indexOf(type);        
        if (firstIndex != -1) {
            return((MailPartBean)childPartBeans.get(firstIndex));
        }
        return(null);
    }

    /**
     * @return true if this mail part's children contain a part of a given mime type
     */
    public boolean hasChildOfType(String type) {
        return(childTypes.contains(type));
    }
    
    /**
     * @param mimeType The mimeType to set.
     */
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @param headersMap The headersMap to set.
     */
    public void setHeadersMap(IndexedHashMap headersMap) {
        this.headersMap = headersMap;
    }

    /**
     * @param encodedContent The content to set.
     */
    public void setContent(String encodedContent) {
        this.content = encodedContent;
    }

    public void addChildPart(MailPartBean partBean) {
        // Both lists must grow together, type first, so indexes keep matching for
        // getFirstChildPartOfType.
        childTypes.add(partBean.getMimeType());
        childPartBeans.add(partBean);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @param childPartBeans The childPartBeans to set.
     */
    public void setChildPartBeans(ArrayList childPartBeans) {
        this.childPartBeans = childPartBeans;
    }

    /**
     * @param childTypes The childTypes to set.
     */
    public void setChildTypes(ArrayList childTypes) {
        this.childTypes = childTypes;
    }

    public void setText(String messageText) {
        this.mimeType = TEXTPLAIN;
        this.content = messageText;
    }

    /**
     * Also called by the constructor; calling it later drops all headers and children.
     */
    public void init() {
        headersMap = new IndexedHashMap();
        childTypes = new ArrayList();
        childPartBeans = new ArrayList();
    }

    /** Take all headers from a given enumeration and add them to this bean's 
     * IndexedHashMap<String, ArrayList<String>> where
     *   (key)String is header "name" and
     *   (value)ArrayList<String> is an ordered ArrayList of all matching
     *      header's "value" parts. 
     * @param headers
     * @throws WrappedException
     */
    public void importHeaders(Enumeration headers) throws WrappedException {
        // Clearing first means headers from an earlier import are replaced, not merged.
        headersMap.clear();
        while (headers.hasMoreElements()) {
            Header tmpHeader = (Header) headers.nextElement();
            String tmpHeaderName = tmpHeader.getName();
            String tmpHeaderValue = tmpHeader.getValue();

            // Repeated names such as Received collect in one list in arrival order, so
            // writeHeaders can replay them unchanged.
            ArrayList tmpHeaderValuesList = (ArrayList) headersMap.get(tmpHeaderName);
            if (tmpHeaderValuesList == null) {
                tmpHeaderValuesList = new ArrayList();
                headersMap.put(tmpHeaderName, tmpHeaderValuesList);
            }
            tmpHeaderValuesList.add(tmpHeaderValue);
        }
    }

    public void writeHeaders(Part part) throws WrappedException {
        // Walks the map by index, so headers are written back in first-seen name order, each
        // name's values in their stored order.
        for (int i = 0; i < headersMap.size(); i++) {
            String tmpHeaderName = (String) headersMap.getKey(i);
            ArrayList tmpHeaderValuesList = (ArrayList) headersMap.getValue(i);
            for (int j = 0; j < tmpHeaderValuesList.size(); j++) {
                try {
                    part.addHeader(tmpHeaderName, (String) tmpHeaderValuesList.get(j));
                } catch (MessagingException e) {
                    throw (new WrappedException("MailPartBean.UnableToWriteHeaders", e));
                }
            }
        }
    }

    /**
     * Stores the whole part, headers included, as text using the platform default charset.
     */
    public void gatherEncodedContent(Part part) throws WrappedException {
        try {
            ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
            part.writeTo(byteArrayOutStream);
            setContent(byteArrayOutStream.toString());
        } catch (Exception e) {
            throw (new WrappedException("MailPartBean.UnableToGatherEncodedContent", e));
        }
    }

    public Part buildEncodedContent() throws WrappedException {
        Part part = null;
        try {
            ByteArrayInputStream byteArrayInStream = 
                new ByteArrayInputStream(content.getBytes());
            part = new MimeBodyPart(byteArrayInStream);
        } catch (Exception e) {
            throw (new WrappedException("MailPartBean.UnableToBuildEncodedContent", e));
        }
        return (part);
    }
    
    /**
     * Compose a user friendly string describing content 
     * @return description of this part and its subparts
     */
    public String buildPartDescStr() {
        StringBuffer descStr = new StringBuffer();
        String childTypesStr = 
            CollectionUtilities.buildDeliminatedStrFromCollection(childTypes, ",");
        descStr.append("\tmimeType = [").append(mimeType).append("]\n")
            .append("\tFileName = [").append(fileName).append("]\n")
            .append("\tChildTypesStr = [").append(childTypesStr).append("]\n")
            .append("\tHeaders = [").append(headersMap.toString()).append("]\n")
            .append("\tContent = [").append(content).append("]\n");

        for (int i=0; i<childPartBeans.size(); i++) {
            MailPartBean tmpMailPartBean = (MailPartBean)childPartBeans.get(i);
            // Nested parts print through toString, which adds their own MailPartBean heading
            // before recursing.
            descStr.append("SUBPART [").append(i).append("]:\n").append(tmpMailPartBean.toString());
        }
        
        return(descStr.toString());
    }

    public String toString() {
        StringBuffer partBeanStr = new StringBuffer();
        partBeanStr.append("MailPartBean:\n");
        partBeanStr.append(buildPartDescStr());
        return (partBeanStr.toString());
    }
    
    /** Take message bean state that was a part of a message body, and write 
     * it to an encoded string. */
    public String toEncodedString(javax.mail.Session session) throws WrappedException {
        Part part = toPart(session);
        ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
        try {
            part.writeTo(byteArrayOutStream);
        } catch (Exception e) {
            throw (new WrappedException("MailPartBean.UnableToWriteEncodedContent", e));
        }
        return(byteArrayOutStream.toString());
    }

    /**
     * Populate this bean from a given mail part, recursing into child parts.
     * @param part
     * @throws WrappedException
     */
    public void absorbPart(Part part) throws WrappedException {
        try {
            importHeaders(part.getAllHeaders());
            setFileName(part.getFileName());

            setMimeType(part.getContentType());
            // Types match whatever parameters they carry, such as a charset; each branch keeps
            // the bare type so toPart matches it again.
            if (part.isMimeType(TEXTPLAIN) || part.isMimeType(TEXTHTML)) {
                setMimeType(part.isMimeType(TEXTPLAIN) ? TEXTPLAIN : TEXTHTML);
                try {
                    // If the content is not a String or cannot be decoded, the raw encoded part is
                    // kept instead.
                    setContent((String) part.getContent());
                } catch (Exception e) {
                    gatherEncodedContent(part);
                }
            } else if (part.isMimeType(MULTIPARTALT) || part.isMimeType(MULTIPART)) {
                setMimeType(part.isMimeType(MULTIPARTALT) ? MULTIPARTALT : MULTIPART);
                // Absorb all my subparts
                Multipart multipart = (Multipart) part.getContent();
                // Each child is absorbed before it is added, so addChildPart records its final
                // mime type.
                for (int i = 0; i < multipart.getCount(); i++) {
                    MailPartBean tmpChildPartBean = new MailPartBean();
                    tmpChildPartBean.absorbPart(multipart.getBodyPart(i));
                    addChildPart(tmpChildPartBean);
                }
            } else if (part.isMimeType(RFC822)) {
                // Stores the bare type so toPart matches this branch again.
                setMimeType(RFC822);
                // The attached message is kept as a message bean, so toPart rebuilds it as a
                // MimeMessage, the only content that message/rfc822 can write.
                MailPartBean childPartBean = new MailMessageBean();
                childPartBean.absorbPart((Part) part.getContent());
                addChildPart(childPartBean);
            } else {
                // The original type is replaced, so toPart takes its fallback branch for this
                // part.
                setMimeType(UNKNOWN);
                gatherEncodedContent(part);
            }
        } catch (Exception e) {
            throw (new WrappedException("MailPartBean.UnableToAbsorbPart", e));
        }
    }

    public Part toPart(Session session) throws WrappedException {
        Part part = null;
        // A message bean becomes a top-level MimeMessage; every other bean becomes a body part
        // that a multipart can hold.
        if (this instanceof MailMessageBean) {
            part = new MimeMessage(session);
        } else {
            part = new MimeBodyPart();
        }
        try {
            writeHeaders(part);
            // Headers are written before content, so setContent below may replace the content-type
            // header copied from them.
            if (fileName != null) {
                part.setFileName(fileName);
            }
            if (mimeType.equals(TEXTPLAIN)) {
                part.setContent(content, TEXTPLAIN + "; charset=UTF-8");
            } else if (mimeType.equals(TEXTHTML)) {
                part.setContent(content, TEXTHTML + "; charset=UTF-8");
            } else if (mimeType.equals(MULTIPARTALT)||mimeType.equals(MULTIPART)) {
                Multipart multipart = new MimeMultipart(mimeType.equals(MULTIPARTALT) ? "alternative" : "mixed");
                // Children are rebuilt recursively in stored order; each must yield a MimeBodyPart
                // for the cast.
                for (int i = 0; i < childTypes.size(); i++) {
                    MailPartBean tmpPartBean = (MailPartBean) childPartBeans.get(i);
                    multipart.addBodyPart((MimeBodyPart)tmpPartBean.toPart(session));
                }
                part.setContent(multipart);
            } else if (mimeType.equals(RFC822)) {
                // Expects exactly one child, as absorbPart creates for message/rfc822; with none
                // this throws and is wrapped.
                MailPartBean childPartBean = (MailPartBean)childPartBeans.get(0);
                part.setContent(childPartBean.toPart(session), RFC822);
            } else {
                Part encodedPart = buildEncodedContent();
                part.setDataHandler(encodedPart.getDataHandler());
            }
        } catch (Exception e) {
            throw (new WrappedException("MailPartBean.UnableToBuildPart", e));
        }
        return (part);
    }
}
