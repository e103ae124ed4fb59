package org.pelravio.network;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelravio.datastructures.numeric.DateTime;
import org.pelravio.datastructures.thread.WorkThread;
import org.pelravio.event.GenericEvent;
import org.pelravio.event.GenericEventListener;
import org.pelravio.exceptions.WrappedException;
import org.pelravio.util.ResourceUtilities;

/**
 *  Tests basic TCP sockets functionality
 */
public class TestSockets implements SocketManager, GenericEventListener 
{
    private static final Log log = LogFactory.getLog(TestSockets.class);

    public String type;
    private Hashtable addressToHandler = new Hashtable();
    
    private long sequenceNumber;
    public Vector pendingSequenceNumbers = new Vector();
    
    /**
     *  Creates a new instance of the TestSockets class
     */
    public TestSockets() 
    {
        // Starting from a random value makes separate runs and separate instances unlikely to
        // reuse the same sequence numbers, so a late reply from an earlier run is not paired with
        // a new request.
        Random random = new Random();
        this.sequenceNumber = random.nextLong();
    }
    
    /**
     *  Obtains the next sequence number for an outgoing test message
     *
     *  @return next sequence number
     */
    private synchronized long getNextSequenceNumber()
    {
        // Synchronized so that the ten client threads from startMultipleClients never receive the
        // same number. Pre-increment means the first value handed out is the random seed plus one,
        // and it wraps silently at Long.MAX_VALUE.
        return (++this.sequenceNumber);
    }
    

    /**
     *  Notification that a new SocketHandler has been created through this SocketManager
     *
     *  @param handler SocketHandler that has been created
     */
    public void handleNewSocketHandler(SocketHandler handler)
    {
        InetAddress address = handler.getSocket().getInetAddress();
        // Handlers are keyed by remote address. Every client connects to the same configured host,
        // so a new handler for that address replaces the previous entry and the table holds at
        // most one handler per server.
        this.addressToHandler.put(address, handler);
        
        log.info("---> TestSockets.java::handleNewSocketHandler() HANDLER ADDED");
        
    } // handleNewSocketHandler

    /**
     *  Notification that a SocketHandler has been finished and is being destroyed
     *
     *  @param handler SocketHandler that has been finished
     */
    public void handleFinishedSocketHandler(SocketHandler handler)
    {
        InetAddress address = handler.getSocket().getInetAddress();
        // Removed only while it is the handler stored under that address, so a replaced handler
        // that finishes leaves the current one in place.
        this.addressToHandler.remove(address, handler);
        
        log.info("---> TestSockets.java::handleFinishedSocketHandler() HANDLER REMOVED");
        
        // If we're a client, we want to establish a new connection...
        if ( "client".equals(this.type) || "multiple".equals(this.type) || "multipleASync".equals(this.type) )
        {
            try
            {
                String host = ResourceUtilities.getResourceString("network", "DefaultSocketServerHost");
                int port = Integer.parseInt(ResourceUtilities.getResourceString("network", "DefaultSocketServerTCPPort"));
                int connectRetryAttempts = Integer.parseInt(ResourceUtilities.getResourceString("network", "DefaultConnectRetryAttempts"));
                establishConnection(host, port, connectRetryAttempts);
            }
            catch (WrappedException e)
            {
                e.printStackTrace();
            }
        }
    } // handleFinishedSocketHandler
    
    /**
     *  Notification that a SocketHandler has received a message
     *
     *  @param handler SocketHandler that has received a message
     *  @param message SocketMessage that has been received
     */
    public void handleReceivedMessage(SocketHandler handler, SocketMessage message)
    {
        if ( "server".equals(this.type) )
        {
            try
            {
                // The server echoes the same message object back with the request flag cleared.
                // The sequence number is kept, and that is what lets the client pair the reply
                // with its request.
                message.setRequest(false);
                handler.sendMessage(message);
            }
            catch (WrappedException e)
            {
                log.error(e);
            }
        }
        else if ( "client".equals(this.type) || "multiple".equals(this.type) || "multipleASync".equals(this.type) )
        {
            // The sequence number is boxed so that Vector.contains and Vector.remove compare by
            // Long.equals, not by identity.
            Long seqNum = new Long(message.getSequenceNumber());
            
            // If its asynchronous and we're waiting on a response, the remove will be sufficient.
            if ( "multipleASync".equals(this.type) )
            {
                if ( this.pendingSequenceNumbers.contains(seqNum) )
                {
                    log.info("---> TestSockets.java::handleReceivedMessage() PAIRED seq # ["+seqNum+"]");
                }
            }          
            
            // Removing the number is what releases the wait loop in sendTestMessage. An unknown or
            // duplicate number is simply ignored, because Vector.remove returns false.
            this.pendingSequenceNumbers.remove(seqNum);
            
            log.info("---> TestSockets.java::handleReceivedMessage() message = "+message);
        }
            
        
    } // handleReceivedMessage
    
    /**
     *  Establishes a connection to the server
     *
     */
    private void establishConnection(String host, int port, int connectRetryAttempts) throws WrappedException
    {
        SocketBuilder builder = new SocketBuilder();
        // The connection is not returned here. The new handler arrives later through
        // handleNewSocketHandler, which is why obtainHandler has to poll.
        builder.connectToServer(host, port, this, connectRetryAttempts);
    }
    
    /**
     *  Waits until a SocketHandler is available and returns it
     *
     */
    private SocketHandler obtainHandler()
    {

        // This polls every 2 seconds with no upper limit, so if no connection is ever established
        // the calling thread blocks forever.
        while (this.addressToHandler.size() < 1)
        {
            log.info("---> TestSockets.java::obtainHandler() waiting for handler...");
            // Keep waiting 2 seconds for it to come around...
            try
            {
                Thread.sleep(2000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        } // while
        
        // Any handler will do; the first key in the enumeration is taken. If another thread
        // removes the entry between these two calls, get returns null.
        InetAddress address = (InetAddress)this.addressToHandler.keys().nextElement();
        SocketHandler handler = (SocketHandler)this.addressToHandler.get(address);
        
        return handler;

    } // obtainHandler
    
    /**
     *  Starts several clients, each in its own thread
     *
     */
    public void startMultipleClients()
    {
        // For now, just do 10...
        int numOfClients = 10;
        
        for (int i = 0; i < numOfClients; i++)
        {
            // Every thread runs startClient on this same instance, so all clients share one
            // handler table, one sequence counter and one pending list.
            WorkThread tmpWorkThread = new WorkThread(this, "startClient");
            tmpWorkThread.addThreadListener(this);
            tmpWorkThread.start();
            
            log.info("---> TestSockets.java::startMultipleClients() Starting client ["+i+"]...");            
        }
    }
    
    /**
     *  Starts the client 
     *
     */
    public void startClient()
    {

        
        try
        {
            String host = ResourceUtilities.getResourceString("network", "DefaultSocketServerHost");
            int port = Integer.parseInt(ResourceUtilities.getResourceString("network", "DefaultSocketServerTCPPort"));
            int connectRetryAttempts = Integer.parseInt(ResourceUtilities.getResourceString("network", "DefaultConnectRetryAttempts"));
            // Only the first connection is made here. Later reconnects are triggered from
            // handleFinishedSocketHandler.
            establishConnection(host, port, connectRetryAttempts);
            // ...and keep it open permanently.

            while (true)
            {
                SocketHandler handler = obtainHandler();
                
                
                // A type other than client, multiple or multipleASync sends nothing, but the loop
                // keeps sleeping and polling anyway.
                if ( "client".equals(this.type) || "multiple".equals(this.type) )
                    sendTestMessage(handler);
                else if ( "multipleASync".equals(this.type) )
                    sendASyncTestMessage(handler);
                
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            } // while (true)
        }
        catch(WrappedException e)
        {
            log.error(e);
            e.printStackTrace();
        } // catch
    } // startClient
   
    /**
     *  Sends a test message to the server and waits for its response
     *
     *  @param handler SocketHandler with which to use to send the test message
     */
    private synchronized void sendTestMessage(SocketHandler handler)
    {
        try
        {
            Long currentSeqNum = new Long(getNextSequenceNumber());
            // The number is added before sending, so a reply that arrives before the wait loop
            // starts still finds it and removes it.
            this.pendingSequenceNumbers.add(currentSeqNum);
            SocketMessage socketMessage = new SocketMessage(true, currentSeqNum.longValue(), "Hello its ["+DateTime.getCurrentTimeStamp() +"]");
            handler.sendMessage(socketMessage);
            
            // Wait until we receive a response with the sequence number, or the connection it went
            // out on is closed, before moving forward.
            while (this.pendingSequenceNumbers.contains(currentSeqNum) && !handler.getSocket().isClosed())
            {
                // Keep waiting 1 seconds for it to come around...
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }                
            }
            
            log.info("---> TestSockets.java::sendTestMessage() GOT RESPONSE");
            
        }
        catch (WrappedException e)
        {
            e.printStackTrace();   
        } // catch
    }
    
    /**
     *  Sends a test message to the server without waiting for its response
     *
     *  @param handler SocketHandler with which to use to send the test message
     */
    private void sendASyncTestMessage(SocketHandler handler)
    {
        try
        {
            Long currentSeqNum = new Long(getNextSequenceNumber());
            // The number is left in the list. Only an echoed reply removes it, so numbers for lost
            // replies stay there for good.
            this.pendingSequenceNumbers.add(currentSeqNum);
            SocketMessage socketMessage = new SocketMessage(true, currentSeqNum.longValue(), "Hello its ["+DateTime.getCurrentTimeStamp() +"]");
            handler.sendMessage(socketMessage);
            
        }
        catch (WrappedException e)
        {
            e.printStackTrace();   
        } // catch
    }
    
    /**
     *  Starts the server 
     *
     */
    private void startServer()
    {
        // A missing or non-numeric port setting makes parseInt throw NumberFormatException, which
        // is not caught here.
        int port = Integer.parseInt(ResourceUtilities.getResourceString("network", "DefaultSocketServerTCPPort"));
        SocketBuilder builder = new SocketBuilder();
        builder.startServer(port, this);
    }
    
    /**
     *  Main entry point to the program...
     *
     *  @param args Arguments
     */
    public static void main(String args[])
    {
        // Type of test to perform [client/server/multiple/multipleASync]
        if ( args.length > 0 )
        {
            TestSockets test = new TestSockets();
            test.type = args[0];
            
            // An unrecognized type does nothing, and the program returns without starting
            // anything.
            if ( "client".equals(test.type) )
                test.startClient();
            else if ( "server".equals(test.type) )
                test.startServer();
            else if ( "multiple".equals(test.type) )
			    test.startMultipleClients();
            else if ( "multipleASync".equals(test.type) )
                test.startMultipleClients();
        } // if
    }
    
    /**
     *  An event has been generated
     *
     *  @param event GenericEvent that was generated
     */
    public void eventGenerated(GenericEvent event)
    {
        String eventType = (String)event.getAttribute(WorkThread.EVENTTYPE);

        if (WorkThread.FINISHEDEVENT.equals(eventType) )
        {
            log.debug("SocketHandler received finish event from read socket thread");
        }
        else if (WorkThread.EXCEPTIONEVENT.equals(eventType) )
        {
            log.error("SocketHandler received exception event");
            
            // If the attribute is absent, t is null and printStackTrace throws NullPointerException.
            Throwable t = (Throwable)event.getAttribute(WorkThread.INNERTHROWABLE);
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            t.printStackTrace(printWriter);
            
            log.error("SocketHandler providing error stack trace\n" + stringWriter.toString());
        }
    } // eventGenerated    

} // TestSockets
