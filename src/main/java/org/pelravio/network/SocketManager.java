/*
 * Callbacks a SocketHandler makes: once at start, once for each message read, and when reading
 * ends.
 */
package org.pelravio.network;

public interface SocketManager {

    public void handleNewSocketHandler(SocketHandler socketHandler);

    public void handleFinishedSocketHandler(SocketHandler socketHandler);

    public void handleReceivedMessage(SocketHandler socketHandler, SocketMessage socketMessage);

} // end interface SocketManager
