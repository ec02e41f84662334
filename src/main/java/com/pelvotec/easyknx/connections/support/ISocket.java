package com.pelvotec.easyknx.connections.support;

/**
 * Callbacks reporting the results of socket open, close, send and receive.
 */
public interface ISocket {
    void openResult(boolean error, String errorMessage, int endpointType);
    void closeResult();
    void sendResult(boolean error);
    void receivePacket(String sourceIP, String packetIP, int port);
}
