package com.pelvotec.easyknx.helpers.LoggerHelper.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogsDateTimeUtility {

    /**
     * Timestamp at the start of each log line, for example "2024-03-05 14:07:09.123".
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
