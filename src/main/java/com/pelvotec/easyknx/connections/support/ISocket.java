/*
 * Callbacks reporting socket open, close and send outcomes and each received packet.
 */
package com.pelvotec.easyknx.connections.support;

public interface ISocket {
    void openResult(boolean success, String localHost, int localPort);
    void closeResult();
    void sendResult(boolean success);
    void receivePacket(String data, String host, int port);
}
