package com.pelvotec.easyknx.connections.connection;

/**
 * Callback interface, invoked with the result of opening the socket
 */
public interface ICompletionResult {

    /**
     * Called once with whether the socket opened.
     */
    void completion(boolean result);
}
