package org.pelravio.network;

/**
 * One wire frame: a request flag, a sequence number, and a text body of at most 65535 bytes once
 * encoded, because writeUTF rejects anything longer.
 */
public class SocketMessage {
    private boolean request;
    private long sequenceNumber;
    private String message;
    
    public SocketMessage(boolean request, long sequenceNumber, String message) {
        this.message = message;
        this.request = request;
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * @return Returns the message.
     */
    public String getMessage() {
        return message;
    }
    /**
     * @return Returns the request.
     */
    public boolean isRequest() {
        return request;
    }
    /**
     * @return Returns the sequenceNumber.
     */
    public long getSequenceNumber() {
        return sequenceNumber;
    }
    /**
     * @param message The message to set.
     */
    public void setMessage(String message) {
        this.message = message;
    }
    /**
     * @param request The request to set.
     */
    public void setRequest(boolean request) {
        this.request = request;
    }
    /**
     * @param sequenceNumber The sequenceNumber to set.
     */
    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String toString() {
        StringBuffer strToReturn = new StringBuffer("Socket Message:\n");
		strToReturn.append("[request]").append(" [").append(request).append("]\n");
		strToReturn.append("[sequenceNumber]").append(" [").append(sequenceNumber).append("]\n");
		strToReturn.append("[message]").append(" [").append(message).append("]\n");
		
		return strToReturn.toString();
    }

} // end class SocketMessage
