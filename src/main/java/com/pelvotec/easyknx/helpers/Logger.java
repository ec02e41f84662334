/*
 * Keeps an in-memory buffer of the most recent log lines and writes it to a text file on request.
 * Each call to logToFile stamps its message with the time, OS release, app version and the
 * connection's state symbol, then appends it and drops the oldest line once the cap is reached.
 * exportLogToFile copies the buffer to a file in the app's files directory. Both methods
 * synchronize on the single shared instance, so buffer edits and exports never interleave.
 */
package com.pelvotec.easyknx.helpers;

import android.os.Build;

import com.pelvotec.easyknx.config.EasyKnxApplication;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.helpers.LoggerHelper.utils.LogsDateTimeUtility;

import java.io.File;
import java.io.FileWriter;
import java.util.LinkedList;

public class Logger {

    private static final String TAG = "PELVOTEC.LOGGER";

    private static final String LOGS_FILENAME = "easyknx_logs.txt";

    private static final String LOGS_FOLDER_NAME = "logs";

    /**
     * Cap on buffered lines; logToFile keeps the list at or below this size.
     */
    private static final int MAX_LINES_TO_LOG = 5000;

    public static final String OS_VERSION = "Android" + "-" + Build.VERSION.RELEASE;

    public static final String APP_VERSION = "Easy KNX Lite " + UISupport.getInstance().getShortAppVersion();

    private static final Logger instance = new Logger();

    /**
     * Oldest entry sits at the head, newest at the tail.
     */
    private LinkedList<String> logs = new LinkedList<>();

    //Singleton
    private Logger() {
    }

    public static Logger getInstance() {
        return instance;
    }

    private String getFormattedDate() {
        return LogsDateTimeUtility.getCurrentTime();
    }

    private String connectionStatusSymbol() {
        return Connection.getInstance().getCurrentStateSymbol();
    }

    /*Detail logs*/
    synchronized public void logToFile(String toPrint, String... params) {
        // Any exception while building or storing the line is swallowed and that line is not
        // added.
        try {
            StringBuilder sb = new StringBuilder(toPrint);
            // Params follow the message, each preceded by one space, e.g. "Send" with "1/2/3",
            // "on" becomes "Send 1/2/3 on".
            for (String s : params) {
                sb.append(" ");
                sb.append(s);
            }

            String timestamp = getFormattedDate();
            String text = timestamp + " | " + OS_VERSION + " | " + APP_VERSION + " | " + connectionStatusSymbol() + " " + sb.toString();
            // Buffer full: remove the head first, so 5000 entries stay 5000 after the add.
            if (logs.size() == MAX_LINES_TO_LOG) {
                logs.remove(0);
            }
            logs.add(text);

        } catch (Exception ex) {
        }
    }

    synchronized public File exportLogToFile() {
        if (logs == null) {
            return null;
        }
        File filePath = EasyKnxApplication.getAppContext().getFilesDir();
        File directory = new File(filePath, LOGS_FOLDER_NAME);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File logFile = new File(directory, LOGS_FILENAME);
        // A previous export is removed so the file holds only the current buffer.
        if (logFile.exists()) {
            logFile.delete();
        }
        try (FileWriter out = new FileWriter(logFile)) {
            for (String line : logs) {
                out.write(line + System.lineSeparator());
            }
        } catch (Exception ex) {
            // Write errors are only printed; the File is still returned.
            ex.printStackTrace();
        }
        return logFile;
    }

    public void errorPrint(String toPrint, String... params) {
    }

    public void regularPrint(boolean isError, String toPrint, String... params) {
    }
}
