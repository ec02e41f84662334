/*
 * Stores a small house with storeHouse, then exports, erases, backs up, restores or imports it
 * through the settings, backups and import screens, and compares house() with HOUSE to see whether
 * the data survived, vanished or came back. backups() lists the backup files, and write() plus
 * openFile() hand a prepared .knx file to ImportDataActivity as another app would. Dialogs,
 * clicks, shared streams and started activities are reached through the helpers of
 * SettingsTestBase.
 */
package com.pelvotec.easyknx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvotec.easyknx.AppTestSupport;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.helpers.ImportExportDataHelper;
import com.pelvotec.easyknx.models.Floor;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.Room;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The data as files: export to the share sheet, erase with its backup, the backups screen, a .knx file
 *  opened from another app; then the import of a bad file. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest extends SettingsTestBase {

    /**
     * Gives the files, cache and backups directories the tests read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A floor with a kitchen and its light: what the files should carry. */
    private static void storeHouse() {
        // The room takes floor.getId() after the floor is stored, and the control kitchen.getId(),
        // so the three calls must run in this order.
        DataBaseHelper db = DataBaseHelper.getInstance();
        Floor floor = new Floor("Ground floor");
        db.createOrUpdateFloor(floor, false);
        Room kitchen = new Room("Kitchen", "ic_habitacion_3", floor.getId());
        db.createOrUpdateRoom(kitchen, false);
        db.createOrUpdateKNXControl(new KNXControl(kitchen.getId(), "Light", "ic_control_1", 2563), false);
    }

    /** Named rooms with their icon, and controls with theirs (the favourites room has no name). */
    private static List<String> house() {
        List<String> found = new ArrayList<>();
        // Rooms come before controls, so the list keeps the order HOUSE expects; the unnamed room
        // is skipped.
        for (Room r : DataBaseHelper.getInstance().getAllRooms()) if (!r.getName().isEmpty()) found.add(r.getName() + " " + r.getIcon());
        for (KNXControl c : DataBaseHelper.getInstance().getAllKNXControls()) found.add(c.getName() + " " + c.getIcon());
        return found;
    }

    /**
     * What house() yields right after storeHouse.
     */
    private static final List<String> HOUSE = List.of("Kitchen ic_habitacion_3", "Light ic_control_1");

    private File[] backups() {
        // listFiles returns null while the backups directory doesn't exist, so an empty array
        // keeps length checks working before any backup.
        File[] files = new File(app.getFilesDir(), "backups").listFiles();
        return files == null ? new File[0] : files;
    }

    /** Another app hands the file over: ImportDataActivity with ACTION_VIEW. */
    private ImportDataActivity openFile(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/knx");
        // setup() runs the activity through create, start and resume before the test clicks on it.
        return track(Robolectric.buildActivity(ImportDataActivity.class, view).setup()).get();
    }

    private File write(String name, String content) throws Exception {
        // A second write under the same name replaces the first, which the bad-file loop uses.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    // jobs //////////////////////////////////////////////////////////////////

    @Test
    public void exportHandsAKnxFileToTheShareSheet() throws Exception {
        storeHouse();
        ConfigActivity settings = openSettings().get();
        click(settings, R.id.export_data);
        assertEquals(settings.getString(R.string.ExportDataConfirmMessage), message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        // The shared Uri is checked against a fixed content path; the file behind it is read
        // straight from filesDir/shared.
        Uri stream = shared(settings, "application/knx");
        assertEquals("content://com.pelvotec.easyknx.lite/shared/easyknx_data.knx", stream.toString());
        String json = new String(Files.readAllBytes(new File(app.getFilesDir(), "shared/easyknx_data.knx").toPath()), StandardCharsets.UTF_8);
        // The JSON holds room3 and item1 as icon names where the database keeps ic_habitacion_3
        // and ic_control_1.
        assertTrue(json, json.contains("\"Kitchen\"") && json.contains("\"room3\"") && json.contains("\"item1\""));
        // The file's icon names are its own: the stored ones stay as they were.
        assertEquals(HOUSE, house());
    }

    @Test
    public void eraseAllDataWritesItsBackupFirst() throws Exception {
        storeHouse();
        ConfigActivity settings = openSettings().get();
        // Offline mode is switched on first so the erase can be seen turning it off.
        DataBaseHelper.getInstance().updateOffLineMode(true, app);
        click(settings, R.id.erase_all_data);
        assertEquals(settings.getString(R.string.DeleteAllDataDialogMessage), message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        assertEquals(List.of(), house());
        assertTrue(DataBaseHelper.getInstance().getAllFloors().isEmpty());
        assertFalse(DataBaseHelper.getInstance().isOffLineModeEnabled(app));
        // Exactly one backup appears, and it holds what was just erased.
        assertEquals(1, backups().length);
        String backup = new String(Files.readAllBytes(backups()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(backup.contains("\"Kitchen\"") && backup.contains("\"Ground floor\"") && backup.contains("\"Light\""));
    }

    @Test
    public void backupsFromTheVersionLabelAreListedRestoredAndShared() throws Exception {
        ConfigActivity settings = openSettings().get();
        DataBaseHelper.getInstance().buildAutoBackup(app);       // an older, empty one
        // Setting the first backup a minute back makes the two times differ, so lastModified can
        // tell them apart.
        backups()[0].setLastModified(System.currentTimeMillis() - 60000);
        storeHouse();
        DataBaseHelper.getInstance().rebuildAllData(app);        // the newest holds the house
        // listFiles guarantees no order, so the newest is picked by time.
        File newest = backups()[0].lastModified() > backups()[1].lastModified() ? backups()[0] : backups()[1];

        // Four taps, then a pause: nothing. Five in a row: the backups.
        for (int i = 0; i < 4; i++) click(settings, R.id.version);
        // Idling 1.1 s lets the four taps lapse, so five more are needed from scratch.
        AppTestSupport.idle(1100);
        assertNull(shadowOf(settings).peekNextStartedActivity());
        for (int i = 0; i < 5; i++) click(settings, R.id.version);
        BackupsActivity backupsScreen = next(settings, BackupsActivity.class).get();
        RecyclerView list = backupsScreen.findViewById(R.id.backups_recycler_view);
        // One row for each of the two backups, the newest at the top.
        assertEquals(2, list.getChildCount());
        assertEquals(newest.getName(), ((TextView) list.getChildAt(0).findViewById(R.id.file_name)).getText().toString());

        list.getChildAt(0).performClick();
        assertEquals(backupsScreen.getString(R.string.WhatDoYouWantToDo), message(dialog()));
        press(Dialog.BUTTON_NEGATIVE);                          // share
        assertEquals("content://com.pelvotec.easyknx.lite/backups/" + newest.getName(), shared(backupsScreen, "application/knx").toString());

        list.getChildAt(0).performClick();
        press(Dialog.BUTTON_POSITIVE);                          // restore
        // The restore ends in the success dialog, whose OK closes the backups screen.
        waitForDialog(backupsScreen.getString(R.string.SuccessImportingMessage));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(backupsScreen.isFinishing());
        assertEquals(HOUSE, house());
        // Settings closes on it, for the home screen to show the restored data.
        result(settings, backupsScreen);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aKnxFileFromAnotherAppIsImported() throws Exception {
        AppTestSupport.pointGatewayAtLoopback();
        storeHouse();
        // The file is exported with the house in it, then rebuildAllData empties the data, so
        // house() can only match HOUSE after the import if the file brought it back.
        File file = ImportExportDataHelper.exportDataBase(app, "shared", "house.knx");
        DataBaseHelper.getInstance().rebuildAllData(app);
        AppTestSupport.pointGatewayAtLoopback();

        ImportDataActivity importer = openFile(Uri.parse("content://com.pelvotec.easyknx.lite/shared/" + file.getName()));
        click(importer, R.id.import_data);
        assertEquals(importer.getString(R.string.ImportDataMessage), message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        waitForDialog(importer.getString(R.string.SuccessImportingMessage));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(importer.isFinishing());
        assertEquals(HOUSE, house());
        // Exactly one MainActivity start follows: once it is taken, no further started activity is
        // queued.
        assertEquals(MainActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(importer).peekNextStartedActivity());
    }

    @Test
    public void aKnxFileFromAnotherAppIsCancelled() throws Exception {
        AppTestSupport.pointGatewayAtLoopback();
        // The file would be refused as bad; cancelling before importing leaves the stored house
        // untouched.
        File file = write("house.knx", "{}");
        storeHouse();
        ImportDataActivity importer = openFile(Uri.fromFile(file));
        click(importer, R.id.cancel);
        assertTrue(importer.isFinishing());
        // One home screen, not two.
        assertEquals(MainActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(importer).peekNextStartedActivity());
        assertEquals(HOUSE, house());
    }

    @Test
    public void theSettingsImportButtonStaysDisabled() {
        ConfigActivity settings = openSettings().get();
        // The disabled button ignores the click, so no activity is started.
        assertFalse(settings.findViewById(R.id.import_data).isEnabled());
        click(settings, R.id.import_data);
        assertNull(shadowOf(settings).peekNextStartedActivity());
    }

    // rules underneath /////////////////////////////////////////////////////

    @Test
    public void aBadFileIsRefusedAndTheDataIsKept() throws Exception {
        AppTestSupport.pointGatewayAtLoopback();
        storeHouse();
        // Plain text, an empty object and an object with an unknown key each end in the error
        // dialog with the house unchanged; the content is the assertion message, so a failure
        // names its case.
        for (String content : new String[]{"this is no knx file", "{}", "{\"flors\": 3}"}) {
            // Each round writes bad.knx anew and opens a fresh importer.
            ImportDataActivity importer = openFile(Uri.fromFile(write("bad.knx", content)));
            click(importer, R.id.import_data);
            press(Dialog.BUTTON_POSITIVE);
            waitForDialog(importer.getString(R.string.ErrorImportingMessage));
            press(Dialog.BUTTON_POSITIVE);
            assertTrue(content, importer.isFinishing());
            assertEquals(content, HOUSE, house());
        }

        // With protection on, a file asks for the password (Cancel leaves), unless it is marked forced.
        DataBaseHelper.getInstance().createSecuritySettings();   // as the home screen's first start does
        // With protection switched on, the import stops at the password prompt before any
        // confirmation.
        DataBaseHelper.getInstance().updateSettingsPassword(true, "4711");
        ImportDataActivity importer = openFile(Uri.fromFile(write("other.knx", "{}")));
        click(importer, R.id.import_data);
        assertEquals(importer.getString(R.string.EnterPassword), message(dialog()));
        // The negative button cancels the prompt and ends the importer.
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(importer.isFinishing());
        // forceImport skips the password prompt and goes straight to the confirmation, yet with
        // nothing else in the file the import fails and the house is kept.
        importer = openFile(Uri.fromFile(write("forced.knx", "{\"forceImport\": \"true\"}")));
        click(importer, R.id.import_data);
        assertEquals(importer.getString(R.string.ImportDataMessage), message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        waitForDialog(importer.getString(R.string.ErrorImportingMessage));
        assertEquals(HOUSE, house());
    }
}
