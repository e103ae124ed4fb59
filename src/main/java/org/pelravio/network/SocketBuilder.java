/*
 * Opens TCP connections in two ways: as a client, retrying until a socket connects or the attempts
 * run out, or as a server, whose accept loop runs on a WorkThread. Each connected socket goes to a
 * new SocketHandler, which registers itself with the given SocketManager and starts its own read
 * thread. startServer must set the server socket, the manager and the stop flag before start runs,
 * because start reads all three.
 */
package org.pelravio.network;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.thread.WorkThread;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.ResourceUtilities;

/**
  * The SocketBuilder class provides a mechanism for connecting to a server
  * socket or establishing a server socket.
  */
public class SocketBuilder {

	private static Log log = LogFactory.getLog(SocketBuilder.class);

	private ServerSocket serverSocket = null;
	/**
	 * The accept loop in start keeps running while this is false. startServer clears it before
	 * launching the loop.
	 */
	private boolean killServer = false;
	private SocketManager acceptedSocketsManager;

	public SocketBuilder() {
		init();
	} // end public SocketBuilder()

	public void init() {
	} // end init()

	/**
	 * A retryAttempts of -1 keeps trying forever, and 0 makes no attempt and throws at once. With
	 * 3, attempts run at retries 0, 1 and 2. Both wait times come from the network resource
	 * bundle, so a non-numeric value throws NumberFormatException before any attempt.
	 */
	public void connectToServer(String host, int port, SocketManager manager, int retryAttempts)
		throws WrappedException {

		long ioExceptionWaitTime = Long.parseLong(ResourceUtilities.getResourceString("network", "IOExceptionWaitTime"));
		long exceptionWaitTime = Long.parseLong(ResourceUtilities.getResourceString("network", "ExceptionWaitTime"));

		Socket clientSocket = null;

		int retries = 0;

		// A retryAttempts value of -1 retries until a connection is made
		while(clientSocket==null && (retryAttempts==-1 || retries<retryAttempts)) {

			try {
				clientSocket = new Socket(host, port);
			}
			catch(InterruptedIOException e) {
			}
		    catch(UnknownHostException e) {
			    // UnknownHostException is a subclass of IOException, so it must be caught first.
			    // It is logged and waits the general wait time, not the IO one.
			    log.error(e);
				try {
					Thread.sleep(exceptionWaitTime);
				} catch(InterruptedException e1) {
					log.error(e1);
				} // end try
			}
		    catch(IOException e) {
				try {
					Thread.sleep(ioExceptionWaitTime);
				} catch(InterruptedException e1) {
					log.error(e1);
				} // end try
			}
			catch(Exception e) {
				log.error(e);
				try {
					Thread.sleep(exceptionWaitTime);
				} catch(InterruptedException e1) {
					log.error(e1);
				} // end try
			}

			// Every failed attempt counts, including an InterruptedIOException, which retries at
			// once with no wait.
			retries++;
		} // end while

		if(clientSocket==null) {
			throw new WrappedException("senvidErrorMessages", "SocketBuilder.CannotConnectToServer", null,
					host + ":" + port);
		} // end if

		try {
			// The handler is not kept here. Its constructor hands it to the manager and starts
			// reading.
			new SocketHandler(clientSocket, manager);
		} catch(SocketException e) {
			// SocketException comes from setting the read timeout when the handler initialises.
			throw new WrappedException("senvidErrorMessages", "SocketBuilder.CannotCreateHandler", e);
		} // end try

	} // end public connectToServer()

	/**
	 * Failures here, such as the port already being bound, are only logged. The WorkThread
	 * receives this object and the name start, the method that holds the accept loop.
	 */
	public void startServer(int port, SocketManager manager) {
		try {
			serverSocket = new ServerSocket(port);
			acceptedSocketsManager = manager;
			killServer = false;

			WorkThread workThread = new WorkThread(this, "start");
			workThread.start();
		} catch (Exception ex) {
			log.error(ex);
		} // end try
	} // end startServer()

	public void start() throws WrappedException {
		long ioExceptionWaitTime = Long
		.parseLong(ResourceUtilities.getResourceString("network",
				"IOExceptionWaitTime"));
		long exceptionWaitTime = Long
		.parseLong(ResourceUtilities.getResourceString("network",
				"ExceptionWaitTime"));

		Socket socket;
		log.info("ServerSocket [" + serverSocket + "] started...");

		while (!killServer) {
			try {
				// This blocks until a client connects.
				socket = serverSocket.accept();

				try {
					new SocketHandler(socket,
							acceptedSocketsManager);
				} catch (SocketException e) {
					// This exception is caught by the general catch below. It is logged and
					// followed by a wait, so one bad socket does not stop the server.
					throw new WrappedException("senvidErrorMessages",
							"SocketBuilder.CannotCreateHandler", e);
				} // end try
			} catch (InterruptedIOException e) {
			} catch (IOException e) {
				try {
					Thread.sleep(ioExceptionWaitTime);
				} catch (InterruptedException e1) {
					log.error(e1);
				} // end try
			} catch (Exception e) {
				log.error(e);
				try {
					Thread.sleep(exceptionWaitTime);
				} catch (InterruptedException e1) {
					log.error(e1);
				} // end try
			} // end try
		} // end while
	} // end public start()

} // end class SocketBuilder
