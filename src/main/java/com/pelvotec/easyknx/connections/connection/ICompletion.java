package com.pelvotec.easyknx.connections.connection;

/**
 * Callback interface, invoked once the socket has been closed
 */
public interface ICompletion {

    /**
     * Called once when the socket reports it has closed.
     */
    void completion();

}
