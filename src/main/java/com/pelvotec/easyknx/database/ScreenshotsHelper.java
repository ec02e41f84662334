/*
 * Loads a named JSON file from the app assets, turns it into ImportScreenshotsData with Gson and a
 * custom deserialization exclusion strategy, and hands the prepared result to DataBaseHelper for
 * import. A shared instance is used because the class keeps no state.
 */
package com.pelvotec.easyknx.database;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvotec.easyknx.helpers.CustomDeserializationExclusionStrategy;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.models.ImportScreenshotsData;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ScreenshotsHelper {
    private static final boolean logEnable = false;
    private static final String TAG = ScreenshotsHelper.class.getSimpleName();

    private static final ScreenshotsHelper ourInstance = new ScreenshotsHelper();

    public static ScreenshotsHelper getInstance() {
        return ourInstance;
    }

    private ScreenshotsHelper() {
    }

    /**
     * Appends ".json" to the name and reads the whole stream into a buffer sized by available().
     * It returns null after logging any IOException.
     */
    private String loadJSONFromAsset(Context context, String name ) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(name + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Logger.getInstance().errorPrint(TAG, "loadJSONFromAsset", ex.getLocalizedMessage());
            return null;
        }

        return json;
    }

    /**
     * Loads the JSON file with the given name from assets and imports all data from it to DataBase
     * @param context - context of app
     * @param name - name of file (without file extension)
     */
    public void importScreenshotsData(Context context, String name) {
        String json = loadJSONFromAsset(context, name);

        // An asset that is missing or can't be read becomes an unchecked RuntimeException with no
        // message; the log line gives the context.
        if (json == null) {
            Logger.getInstance().errorPrint(TAG, "importScreenshotsData");
            throw new RuntimeException();
        }

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy()).create();
        ImportScreenshotsData importScreenshotsData = gson.fromJson(json, ImportScreenshotsData.class);
        // Items are prepared first, so DataBaseHelper receives data already configured for import.
        importScreenshotsData.configureItemsForImport();
        DataBaseHelper.getInstance().importScreenshotData(importScreenshotsData, context);
    }
}
