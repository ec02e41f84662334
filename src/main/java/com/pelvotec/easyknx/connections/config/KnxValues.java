/*
 * Holds the fixed values the connection code uses for the protocol: frame codes kept as
 * four-character text, the default multicast address and gateway port, a default timeout, and the
 * names of the connection states. Every member is a static constant, and the private constructor
 * stops the class from being instantiated.
 */
package com.pelvotec.easyknx.connections.config;

/**
 * I class contains the constant values needed for the protocol communication.
 */
public class KnxValues {

    public static final String NO_CHANNELS = "00";
    public static final String DEFAULT_GATEWAY_IP_MULTICAST = "224.0.23.12";

    public static final int DEFAULT_TIMEOUT_CONNECTION = 2;

    /**
     * Frame codes are written as text rather than numbers, so code that uses them works with
     * strings.
     */
    public static final String KNX_SEARCH_REQUEST = "0201";
    public static final String KNX_SEARCH_RESPONSE = "0202";
    public static final String KNX_DESCRIPTION_REQUEST = "0203";
    public static final String KNX_DESCRIPTION_RESPONSE = "0204";

    public static final String KNX_CONNECT_REQUEST = "0205";
    public static final String KNX_CONNECT_RESPONSE = "0206";
    public static final String KNX_CONNECTIONSTATE_REQUEST = "0207";
    public static final String KNX_CONNECTIONSTATE_RESPONSE = "0208";
    public static final String KNX_DISCONNECT_REQUEST = "0209";
    public static final String KNX_DISCONNECT_RESPONSE = "020A";

    public static final String KNX_TUNNELLING = "0420";
    public static final String KNX_ACK = "0421";    // ACK reply after each tunnelling frame

    public static final String KNX_HEADER_HPAI = "0801";
    public static final String KNX_IDENTIFIER = "0610";

    public static final int GATEWAY_PORT = 3671;
    public static final int DEFAULT_REMOTE_PORT = 0;

    /**
     * Each state name's text is equal to its constant name.
     */
    public static final String CONNECTION_STATE_STATE = "CONNECTION_STATE_STATE";
    public static final String SEARCH_STATE = "SEARCH_STATE";
    public static final String DESCRIPTION_STATE = "DESCRIPTION_STATE";
    public static final String CONNECT_STATE = "CONNECT_STATE";
    public static final String DISCONNECT_STATE = "DISCONNECT_STATE";
    public static final String CONNECTED_STATE = "CONNECTED_STATE";
    public static final String DISCONNECTED_STATE = "DISCONNECTED_STATE";

    private KnxValues() {}
}
