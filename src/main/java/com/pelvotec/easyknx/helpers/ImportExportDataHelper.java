package com.pelvotec.easyknx.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.models.ExportDataBase;
import com.pelvotec.easyknx.models.ImportExportDataBase;
import com.pelvotec.easyknx.models.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

/**
 * Writes the app's data to a .knx file (JSON) and reads such a file back into the database.
 */
public class ImportExportDataHelper {
    private static final String TAG = ImportExportDataHelper.class.getSimpleName();

    /*
     * Write floors, rooms, controls, user and security to <files>/<folder>/<fileName>.
     * @return File, or null when the export failed.
     * */
    public static File exportDataBase(Context context, String folder, String fileName) {
        try {
            DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
            ExportDataBase exportDataBase = new ExportDataBase((int) dataBaseHelper.getDbSchemaVersion(),
                    dataBaseHelper.getAllFloors(), dataBaseHelper.getAllRooms(), dataBaseHelper.getAllKNXControls(),
                    dataBaseHelper.getUser(), dataBaseHelper.getSecurity());
            // The lists are detached copies, so renaming their icons leaves the database as it is.
            exportDataBase.configureItemsForExport();

            File directory = new File(context.getFilesDir(), folder);
            directory.mkdirs();
            File file = new File(directory, fileName);
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                new Gson().toJson(exportDataBase, writer);
            }
            return file;
        }
        catch (Exception exception) {
            Logger.getInstance().errorPrint(TAG, "exportDataBase", exception.getLocalizedMessage());
        }
        return null;
    }

    /*
     * Know if the file asks to be imported without the password.
     * @return boolean. false too when the file can't be read.
     * */
    public static boolean isForcedImport(Context context, Uri uri) {
        try {
            return Boolean.parseBoolean(readImportExportDataBase(context, uri).getForceImport());
        }
        catch (Exception exception) {
            Logger.getInstance().errorPrint(TAG, "isForcedImport", exception.getLocalizedMessage());
        }
        return false;
    }

    /*
     * Replace all the app's data with the file's data.
     * The file is read on the calling thread; the database, opened on the main thread, is only
     * written there, so a worker thread waits for that part.
     * @return boolean. false when the file can't be read or the data can't be stored.
     * */
    public static boolean importData(Context context, Uri uri) {
        try {
            ImportExportDataBase importExportDataBase = readImportExportDataBase(context, uri);
            // A file that isn't an export throws here, before anything is deleted.
            importExportDataBase.configureItemsForImport();
            if (importExportDataBase.getSecurity() != null) {
                importExportDataBase.configureSettingsForImport();
            }
            User user = importExportDataBase.getUser() != null ? importExportDataBase.getUser() : getUserFromOldData(importExportDataBase);

            FutureTask<Boolean> task = new FutureTask<>(() -> replaceData(context, importExportDataBase, user));
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                new Handler(Looper.getMainLooper()).post(task);
            }
            return task.get();
        }
        catch (Exception exception) {
            Logger.getInstance().errorPrint(TAG, "importData", exception.getLocalizedMessage());
        }
        return false;
    }

    private static boolean replaceData(Context context, ImportExportDataBase importExportDataBase, User user) {
        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance();
        // Deletes everything, user and security included, and stores the floors, rooms and controls.
        dataBaseHelper.importData(importExportDataBase);
        dataBaseHelper.updateUser(user);
        if (importExportDataBase.getSecurity() != null) {
            dataBaseHelper.updateSecuritySettings(importExportDataBase.getSecurity());
        }
        // Files from before these records existed get the defaults back.
        dataBaseHelper.createSecuritySettings();
        dataBaseHelper.createFavoriteRoom();

        // Controls from before v1.6.0 keep their settings in the old config format.
        if (importExportDataBase.getDbSchemaVersion() < DataBaseHelper.DATABASE_SCHEMA_VERSION_KNX_1_6_0) {
            dataBaseHelper.updateScanningTimeSettings();
            dataBaseHelper.migrateToV1_6_0(context);
        }
        return true;
    }

    /*
     * Files from before the User record (v1.5.0) keep the connection settings at the top level.
     * */
    private static User getUserFromOldData(ImportExportDataBase importExportDataBase) {
        User user = new User();
        user.setAutoDiscovery(importExportDataBase.isAutoDiscoveryMode());
        user.setMulticastIp(importExportDataBase.getMulticastIp());
        user.setUnicastIp(importExportDataBase.getUnicastIp());
        user.setRemoteConnection(importExportDataBase.isRemoteConnection());
        user.setRemoteUrl(importExportDataBase.getRemoteUrl());
        if (importExportDataBase.getRemotePort() != null && !importExportDataBase.getRemotePort().isEmpty()) {
            user.setRemotePort(Integer.parseInt(importExportDataBase.getRemotePort()));
        }
        user.setGroupAddressDisplayStyle(importExportDataBase.getGroupAddressDisplayStyle());
        user.setConnectionTimeout(importExportDataBase.getScanningTime());
        return user;
    }

    private static ImportExportDataBase readImportExportDataBase(Context context, Uri uri) throws IOException {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            // Fields marked @Expose(deserialize = false) are written on export but not read back.
            Gson gson = new GsonBuilder()
                    .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy())
                    .create();
            return gson.fromJson(reader, ImportExportDataBase.class);
        }
    }
}
