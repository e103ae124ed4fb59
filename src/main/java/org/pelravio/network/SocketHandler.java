package org.pelravio.network;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.thread.WorkThread;
import org.pelravio.event.GenericEvent;
import org.pelravio.event.GenericEventListener;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.ResourceUtilities;

/**
 * Owns one socket, reads framed messages from it on its own thread, and reports each message to
 * the manager.
 */
public class SocketHandler implements GenericEventListener {

	private static Log log = LogFactory.getLog(SocketHandler.class);
	private Socket socket;
	private SocketManager manager;
	private volatile boolean continueToRead;

	public SocketHandler(Socket socket, SocketManager manager) throws SocketException {
		this.socket = socket;
		this.manager = manager;
		init();
	} // end SocketHandler()

	/**
	 * @return Returns the manager.
	 */
	public SocketManager getManager() {
		return manager;
	}

	/**
	 * @return Returns the socket.
	 */
	public Socket getSocket() {
		return socket;
	}

	/**
	 * @return Returns the continueToRead.
	 */
	public boolean isContinueToRead() {
		return continueToRead;
	}

	/**
	 * @param manager
	 *            The manager to set.
	 */
	public void setManager(SocketManager manager) {
		this.manager = manager;
	}

	/**
	 * @param socket
	 *            The socket to set.
	 */
	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * @param continueToRead
	 *            The continueToRead to set.
	 */
	public void setContinueToRead(boolean continueToRead) {
		this.continueToRead = continueToRead;
	}

	/**
	 * The read timeout makes the blocking read wake up regularly, so a cleared continueToRead is
	 * noticed.
	 */
	public void init() throws SocketException {
		int socketReadTimeout = Integer.parseInt(ResourceUtilities
				.getResourceString("network", "SocketReadTimeout"));
		socket.setSoTimeout(socketReadTimeout);

		// Start socket read thread
		manager.handleNewSocketHandler(this);

		continueToRead = true;

		WorkThread socketReadThread = new WorkThread(this, "readSocket");
		socketReadThread.addThreadListener(this);
		socketReadThread.start();
	} // end init()


	/**
	 * Each frame is a boolean request flag, a long sequence number and a modified-UTF-8 string,
	 * matching the writes in sendMessage.
	 */
	public void readSocket() {
		try {
			BufferedInputStream bufferedInStream = new BufferedInputStream(socket.getInputStream());
			DataInputStream dataInStream = new DataInputStream(bufferedInStream);

			while (continueToRead) {
				try {
					log.debug("---> SocketHandler.java::readSocket() ATTEMPTING TO READ...");
					// Marks the start of the frame, whose longest form is 1 + 8 + 2 + 65535 bytes
					bufferedInStream.mark(1 + 8 + 2 + 65535);
					boolean request = dataInStream.readBoolean();
					long sequenceNumber = dataInStream.readLong();
					String message = dataInStream.readUTF();
					SocketMessage socketMessage = new SocketMessage(request, sequenceNumber, message);
					log.debug("---> SocketHandler.java::readSocket() socketMessage = " + socketMessage);
					
					log.debug("---> SocketHandler.java::readSocket() manager = " + manager);

					
					manager.handleReceivedMessage(this, socketMessage);
				} catch (SocketTimeoutException e) {
					// A timeout only means no more data arrived yet, so the loop reads the frame
					// again from its start, with the bytes already received.
					bufferedInStream.reset();
					log.debug("---> SocketHandler.java::readSocket() NOTHING TO READ...");
				} catch (Exception e) {
					// Client has probably disconnected or there was an
					// IOException
					// Other possible exceptions are:
					// StreamCorruptedException, OptionalDataException
					manager.handleFinishedSocketHandler(this);
					continueToRead = false;
					socket.close();
				} // end try
			} // end while
		} catch(java.lang.NumberFormatException e) {
			log.error(e);
			e.printStackTrace();
		} catch(SocketException e) {
			log.error(e);
			e.printStackTrace();
		} catch(IOException e) {
			log.error(e);
			e.printStackTrace();
		} // end try
	} // end readSocket()

	public void close() {
		try {
			socket.close();
		} catch(IOException e) {
			// This is unlikely to ever be thrown since there should
			// not be a problem closing a socket
			log.error(e);
			e.printStackTrace();
		} // end try
	} // end close()

	public void eventGenerated(GenericEvent event) {
		String eventType = (String) event.getAttribute(WorkThread.EVENTTYPE);

		if(WorkThread.FINISHEDEVENT.equals(eventType)) {
			log.debug("SocketHandler received finish event from read socket thread");
		} else if(WorkThread.EXCEPTIONEVENT.equals(eventType)) {
			log.error("SocketHandler received exception event");
			Throwable t = (Throwable) event.getAttribute(WorkThread.INNERTHROWABLE);
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			t.printStackTrace(printWriter);
			log.error("SocketHandler providing error stack trace\n" + stringWriter.toString());
		} // end if
	} // end eventGenerated

	/**
	 * Synchronized so that concurrent senders cannot interleave the three fields of different
	 * frames on the stream.
	 */
	public synchronized void sendMessage(SocketMessage message) throws WrappedException {
	    try {
		    DataOutputStream dataOutStream = new DataOutputStream(socket.getOutputStream());
		    dataOutStream.writeBoolean(message.isRequest());
		    dataOutStream.writeLong(message.getSequenceNumber());
		    dataOutStream.writeUTF(message.getMessage());
		    dataOutStream.flush();
		} catch (IOException e) {
			throw new WrappedException("senvidErrorMessages", "SocketHandler.CannotSendMessage", e);
		} // end try
	} // end sendMessage()

} // end class SocketHandler
