package com.pelvotec.easyknx.helpers;

/**
 * The analytics service is not rebuilt: events only go to the app's Logger.
 */
public class AnalyticsHelper {

    private static final String TAG = "PELVOTEC.ANALYTICS";

    private static final AnalyticsHelper instance = new AnalyticsHelper();

    //Singleton
    private AnalyticsHelper() {
    }

    public static AnalyticsHelper getInstance() {
        return instance;
    }

    public void logEvent(String event) {
        Logger.getInstance().logToFile(TAG, event);
    }
}
