package com.pelvotec.easyknx.connections.config;

/**
 * I class contains the constant values used by the connection logic.
 */
public class Constants {

    /**
     * Retry counts; read back through setRepeats and decremented once per retry.
     */
    public static final int ZERO_REPEATS = 0;
    public static final int ONE_REPEAT = 1;
    public static final int THREE_REPEATS = 3;

    // Seconds
    public static final int THIRTY_SECONDS = 30;
    public static final int ONE_SECOND = 1;
    /**
     * Delay in seconds before the alive timer fires; multiplied by 1000 when posted.
     */
    public static final int ALIVE_TIME = 60;

    public static final int DOWN = 0;
    public static final int UP = 2;

    private Constants() { }
}
