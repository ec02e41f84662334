/*
 * Robolectric tests drive MainActivity through a full ActivityController setup against the shared
 * DataBaseHelper, then read back the visible list rows, toolbar menu items, started intents and
 * the latest dialog. Most tests seed floors and rooms first and call start() after, because
 * setup() creates and resumes the activity at once and its list is built from what is stored then.
 * The helpers call AppTestSupport.idle after each action and before reading views. The fields
 * controller and main hold the live activity between helpers, the Floor and Room fields keep
 * seeded records for id lookups, and tearDown takes the activity down before calling
 * AppTestSupport.reset().
 */
package com.pelvotec.easyknx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.pelvotec.easyknx.AppTestSupport;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.models.Floor;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The home screen's jobs, from the launcher: the floors-and-rooms list, its edit mode, floors and rooms, and the toolbar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Stays null if a test fails before launch() runs, which is why tearDown checks it before use.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set by seedHome, or directly in the last test; tests use their ids to look records up again
     * after the UI has changed them.
     */
    private Floor ground;
    private Floor first;
    private Room kitchen;
    private Room hall;

    @After
    public void tearDown() throws Exception {
        // Takes the activity through pause, stop and destroy in lifecycle order before
        // AppTestSupport.reset() runs.
        if (controller != null) controller.pause().stop().destroy();
        AppTestSupport.reset();
    }

    /**
     * Tests write seed data and read results through this same instance; assertions on stored
     * floors, rooms and controls rely on the activity's saves showing up here.
     */
    private static DataBaseHelper db() {
        return DataBaseHelper.getInstance();
    }

    /** Ground (Kitchen, Hall) and First (Bed), as the user would have built them. */
    private void seedHome() {
        // Orders 1 and 2 put Ground above First, and room orders 0 and 1 put Kitchen above Hall,
        // which is the order the home list test expects.
        ground = floor("Ground", 1);
        first = floor("First", 2);
        kitchen = room("Kitchen", "ic_habitacion_1", ground, 0);
        hall = room("Hall", "ic_habitacion_2", ground, 1);
        // Bed is not kept in a field; tests reach it only by its row title.
        room("Bed", "ic_habitacion_3", first, 0);
    }

    private static Floor floor(String name, int order) {
        Floor floor = new Floor(name);
        floor.setOrder(order);
        db().createOrUpdateFloor(floor, false);
        return floor;
    }

    private static Room room(String name, String icon, Floor floor, int order) {
        Room room = new Room(name, icon, floor.getId());
        room.setOrder(order);
        db().createOrUpdateRoom(room, false);
        return room;
    }

    /** The launcher start; offline mode keeps the gateway out of these tests. */
    private void start(boolean firstStart) throws Exception {
        // Called only here, so restart() does not call it again and the rate counters carry over
        // between restarts in the rate test.
        AppTestSupport.forgetAppRate();
        // No custom tabs service here, as on a device without Chrome: the help page opens in a browser.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        AppTestSupport.pointGatewayAtLoopback();
        // Both this and the gateway call must come before launch(), since the activity reads its
        // settings while setup() runs.
        db().updateOffLineMode(true, RuntimeEnvironment.getApplication());
        // With the tour flagged as done the welcome dialog stays away; start(true) skips this
        // call, which is how the welcome test gets its dialog.
        if (!firstStart) UISupport.getInstance().updateShowMainTour();
        launch();
    }

    private void restart() {
        // Neither the database nor the preferences are cleared here, so the new activity loads
        // what the previous one saved; the drag, welcome and rate tests depend on that.
        controller.pause().stop().destroy();
        launch();
    }

    private void launch() {
        // setup() runs create, start, postCreate, resume and visible in one call, so the activity
        // is on screen when main is read.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        AppTestSupport.idle(100);
    }

    private RecyclerView list() {
        return main.findViewById(R.id.recycler_view);
    }

    /** The rows the list shows, top to bottom; rooms are indented. */
    private List<String> rows() {
        AppTestSupport.idle(100);
        List<String> rows = new ArrayList<>();
        // Counts only rows the RecyclerView has laid out as children, not adapter items.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            String title = ((TextView) row.findViewById(android.R.id.title)).getText().toString();
            // Room rows are told from floor rows by the room_icon view: a row holding one gets two
            // leading spaces. For example the Kitchen row reads "  Kitchen" while its floor header
            // reads "GROUND", since the list shows floor names in upper case.
            rows.add(row.findViewById(R.id.room_icon) != null ? "  " + title : title);
        }
        return rows;
    }

    private View row(String title) {
        AppTestSupport.idle(100);
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (title.equals(((TextView) row.findViewById(android.R.id.title)).getText().toString())) return row;
        }
        // The failure message lists the rows that were present, built by a fresh rows() call.
        throw new AssertionError("no row " + title + " in " + rows());
    }

    /** A tap lands on the row's container when it takes clicks (rooms), else on the row (floors). */
    private void tap(String title) {
        // Titles must match exactly as shown, so floors are tapped in upper case, as in
        // tap("GROUND").
        View row = row(title);
        View container = row.findViewById(R.id.container_item);
        (container.hasOnClickListeners() ? container : row).performClick();
        AppTestSupport.idle(100);
    }

    private static boolean shows(View row, int id) {
        // The id must exist in the row or this throws; only VISIBLE counts as shown, so INVISIBLE
        // and GONE both read as hidden.
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MenuItem menuItem(int id) {
        // Reads the item from the toolbar's own menu, so visibility and enabled state are checked
        // as the activity left them there.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** A tap on a menu item the user can see and use. */
    private void tapMenu(int id) {
        MenuItem item = menuItem(id);
        // Refuses to fire a hidden or disabled item, so a test cannot trigger an action the user
        // could not reach; onOptionsItemSelected is then called directly instead of clicking a
        // view.
        assertTrue(item.isVisible() && item.isEnabled());
        main.onOptionsItemSelected(item);
        AppTestSupport.idle(100);
    }

    private void tapStar() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Clicks each ImageButton directly under the toolbar and treats it as the star, so any
        // other ImageButton child there would be clicked as well.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        AppTestSupport.idle(100);
    }

    private void enterEditMode() {
        tapMenu(R.id.action_edit);
        // Save showing straight away proves edit mode began without a password dialog, as no
        // settings password is set in the tests that use this.
        assertTrue(menuItem(R.id.action_save).isVisible());
    }

    private static Dialog shownDialog() {
        AppTestSupport.idle(100);
        // getLatestDialog keeps returning the last dialog even after it is dismissed, hence the
        // isShowing check; the welcome test relies on this to prove no new dialog appeared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("a dialog shows", dialog != null && dialog.isShowing());
        return dialog;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static Button button(Dialog dialog, int which) {
        // Picks the cast by the dialog's runtime class, so AppCompat and framework alert dialogs
        // both work; any other Dialog type throws ClassCastException.
        return dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
    }

    private static void press(Dialog dialog, int which) {
        button(dialog, which).performClick();
        AppTestSupport.idle(100);
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when there is
     * none; the dialogs here hold a single input.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static EditText field(Dialog dialog) {
        // Searches from the decor view because the input is not a standard alert dialog child with
        // its own id.
        return field(dialog.getWindow().getDecorView());
    }

    private String text(int id) {
        return main.getString(id);
    }

    private static List<String> roomNames(Floor floor) {
        List<String> names = new ArrayList<>();
        // Keeps the order getRoomsByFloor returns, so the drag test's list comparison also checks
        // the stored room order.
        for (Room room : db().getRoomsByFloor(floor.getId())) names.add(room.getName());
        return names;
    }

    private static List<String> floorNames() {
        List<String> names = new ArrayList<>();
        for (Floor floor : db().getFloors()) names.add(floor.getName());
        return names;
    }

    // ---- jobs ----

    @Test
    public void theHomeListShowsEachFloorWithItsRoomsExpandedAndTheAppNameOnce() throws Exception {
        // Seeding must come before start(), since the list is filled during setup.
        seedHome();
        start(false);
        // All floors show their rooms expanded without any tap, floor names upper-cased and rooms
        // indented under their floor.
        assertEquals(List.of("GROUND", "  Kitchen", "  Hall", "FIRST", "  Bed"), rows());
        View bed = row("Bed");
        // Outside edit mode a room row shows its arrow and icon but neither drag handle nor delete
        // button, and a floor header shows neither.
        assertTrue(shows(bed, R.id.left_arrow) && shows(bed, R.id.room_icon));
        assertFalse(shows(bed, R.id.drag_handle) || shows(bed, R.id.delete_item));
        assertFalse(shows(row("GROUND"), R.id.drag_handle) || shows(row("GROUND"), R.id.delete_item));
        assertEquals(text(R.string.app_name), ((TextView) main.findViewById(R.id.toolbar_app_name)).getText().toString());
        // The app name shows once, in its own toolbar view, so the toolbar's own title is blank.
        assertEquals("", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString().trim());
        // No dialog at all, because start(false) marked the tour as done.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theWelcomeDialogShowsOnTheFirstStartOnly() throws Exception {
        start(true);
        Dialog welcome = shownDialog();
        assertEquals(text(R.string.MoreInfoMessage), message(welcome));
        press(welcome, Dialog.BUTTON_POSITIVE);
        // With no custom tabs service the positive button still starts an activity whose data is
        // the help page address.
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse(MainActivity.URL_WEB_INFO), help.getData());
        restart();
        // The welcome dialog is still the latest and no longer showing, so the second start showed
        // no dialog even though restart() set no tour flag.
        assertTrue(ShadowDialog.getLatestDialog() == welcome && !welcome.isShowing());
    }

    @Test
    public void aFloorIsAddedAndAnEmptyNameIsRefused() throws Exception {
        start(false);
        // With no floors, adding rooms and entering edit mode are disabled.
        assertTrue(rows().isEmpty());
        assertFalse(menuItem(R.id.action_add_rooms).isEnabled() || menuItem(R.id.action_edit).isEnabled());
        tapMenu(R.id.action_add_floors);
        Dialog dialog = shownDialog();
        assertEquals(text(R.string.EnterNameForTheFloor), message(dialog));
        // Confirming an empty name shows an error dialog instead, and nothing is stored.
        press(dialog, Dialog.BUTTON_POSITIVE);
        Dialog error = shownDialog();
        assertEquals(text(R.string.YouMustEnterANameForTheFloor), message(error));
        assertTrue(db().getFloors().isEmpty());
        press(error, Dialog.BUTTON_POSITIVE);
        // Dismissing the error brings the name dialog back for another try.
        dialog = shownDialog();
        assertEquals(text(R.string.EnterNameForTheFloor), message(dialog));
        field(dialog).setText("Garage");
        press(dialog, Dialog.BUTTON_POSITIVE);
        // The list shows the name upper-cased while the database keeps it as typed.
        assertEquals(List.of("GARAGE"), rows());
        assertEquals(List.of("Garage"), floorNames());
        assertTrue(menuItem(R.id.action_add_rooms).isEnabled() && menuItem(R.id.action_edit).isEnabled());
    }

    @Test
    public void editModeIsEnteredBehindThePasswordAndLeftWithSave() throws Exception {
        seedHome();
        start(false);
        // The password is set after launch, so the activity checks it when edit is tapped, not at
        // start.
        db().updateSettingsPassword(true, "1234");
        tapMenu(R.id.action_edit);
        Dialog password = shownDialog();
        assertEquals(text(R.string.EnterPassword), message(password));
        field(password).setText("0000");
        press(password, Dialog.BUTTON_POSITIVE);
        Dialog retry = shownDialog();
        // A wrong entry leaves edit mode closed and shows the retry message formatted with 4.
        assertEquals(main.getString(R.string.BadPasswordEnteredErrorRetries, 4), message(retry));
        assertFalse(shows(row("GROUND"), R.id.drag_handle));
        field(retry).setText("1234");
        press(retry, Dialog.BUTTON_POSITIVE);
        View kitchenRow = row("Kitchen");
        // Edit mode swaps a room's arrow for its drag handle and delete button, and floor headers
        // gain both too.
        assertTrue(shows(kitchenRow, R.id.drag_handle) && shows(kitchenRow, R.id.delete_item));
        assertFalse(shows(kitchenRow, R.id.left_arrow));
        assertTrue(shows(row("GROUND"), R.id.drag_handle) && shows(row("GROUND"), R.id.delete_item));
        // While editing, every other toolbar action is hidden, leaving only save.
        for (int id : new int[] {R.id.action_add_floors, R.id.action_add_rooms, R.id.action_edit, R.id.action_settings, R.id.action_help_main}) {
            assertFalse(menuItem(id).isVisible());
        }
        tapMenu(R.id.action_save);
        assertFalse(shows(row("Kitchen"), R.id.drag_handle) || shows(row("GROUND"), R.id.delete_item));
        assertTrue(shows(row("Kitchen"), R.id.left_arrow));
        assertFalse(menuItem(R.id.action_save).isVisible());
        assertTrue(menuItem(R.id.action_edit).isVisible() && menuItem(R.id.action_add_floors).isVisible());
    }

    @Test
    public void aFloorIsRenamedInEditMode() throws Exception {
        seedHome();
        start(false);
        enterEditMode();
        // In edit mode a tap on a floor header opens the rename dialog, prefilled with the stored
        // name.
        tap("FIRST");
        Dialog dialog = shownDialog();
        assertEquals(text(R.string.EnterNewNameForTheFloor) + " First", message(dialog));
        assertEquals("First", field(dialog).getText().toString());
        field(dialog).setText("");
        press(dialog, Dialog.BUTTON_POSITIVE);
        // An empty name again brings an error; its OK button returns to the rename dialog with the
        // old name still filled in.
        press(shownDialog(), Dialog.BUTTON_POSITIVE);
        dialog = shownDialog();
        assertEquals("First", field(dialog).getText().toString());
        field(dialog).setText("Attic");
        press(dialog, Dialog.BUTTON_POSITIVE);
        assertEquals(List.of("GROUND", "  Kitchen", "  Hall", "ATTIC", "  Bed"), rows());
        Floor stored = db().getFloorById(first.getId());
        assertEquals("Attic", stored.getName());
        // Renaming keeps the floor's order, and the floor count stays 2, so the floor was updated
        // rather than added.
        assertEquals(2, stored.getOrder());
        assertEquals(2, db().getFloors().size());
    }

    @Test
    public void aRoomAndAFloorWithItsRoomsAreDeletedAfterTheConfirmDialog() throws Exception {
        seedHome();
        // The lamp hangs off Kitchen so deleting Ground can be checked to remove its rooms'
        // controls as well.
        KNXControl lamp = new KNXControl(kitchen.getId(), "Lamp", "ic_control_1", 1);
        db().createOrUpdateKNXControl(lamp, false);
        start(false);
        enterEditMode();
        row("Hall").findViewById(R.id.delete_item).performClick();
        assertEquals(text(R.string.DeleteRoomMessage), message(shownDialog()));
        // The negative button cancels, so both rooms are still stored.
        press(shownDialog(), Dialog.BUTTON_NEGATIVE);
        assertEquals(List.of("Kitchen", "Hall"), roomNames(ground));
        row("Hall").findViewById(R.id.delete_item).performClick();
        press(shownDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(List.of("GROUND", "  Kitchen", "FIRST", "  Bed"), rows());
        assertEquals(List.of("Kitchen"), roomNames(ground));

        row("GROUND").findViewById(R.id.delete_item).performClick();
        assertEquals(text(R.string.DeleteFloorMessage), message(shownDialog()));
        press(shownDialog(), Dialog.BUTTON_POSITIVE);
        assertEquals(List.of("FIRST", "  Bed"), rows());
        assertEquals(List.of("First"), floorNames());
        // Deleting the floor removed its room and that room's control.
        assertNull(db().getRoomById(kitchen.getId()));
        assertNull(db().getKnxControlById(lamp.getId()));
        // Edit mode stays on while a floor is left, unlike deleting the last floor in the final
        // test.
        assertTrue(shows(row("FIRST"), R.id.delete_item));
    }

    @Test
    public void dragReordersTheFloorsAndMovesARoomToAnotherFloor() throws Exception {
        seedHome();
        start(false);
        enterEditMode();
        // What RecyclerViewDragDropManager calls on the list's adapter chain when the user drags by the handle.
        DraggableItemAdapter<RecyclerView.ViewHolder> drag = WrapperAdapterUtils.findWrappedAdapter(list().getAdapter(), DraggableItemAdapter.class);
        dragRow(drag, "Kitchen", 3);      // down onto FIRST's header: the first room of First
        // Before the move the positions were GROUND 0, Kitchen 1, Hall 2, FIRST 3, Bed 4; moving
        // Kitchen from 1 to 3 puts it first under FIRST.
        assertEquals(List.of("GROUND", "  Hall", "FIRST", "  Kitchen", "  Bed"), rows());
        // FIRST now sits at position 2; moving it to 0 carries its rooms with it, giving FIRST,
        // Kitchen, Bed, GROUND, Hall.
        dragRow(drag, "FIRST", 0);
        assertEquals(List.of("FIRST", "  Kitchen", "  Bed", "GROUND", "  Hall"), rows());
        tapMenu(R.id.action_save);
        // The save writes the new floor order and room floors, read back here in stored order.
        assertEquals(List.of("First", "Ground"), floorNames());
        assertEquals(List.of("Kitchen", "Bed"), roomNames(first));
        assertEquals(List.of("Hall"), roomNames(ground));
        restart();
        // A fresh activity loads the saved order, so the reorder survived the save.
        assertEquals(List.of("FIRST", "  Kitchen", "  Bed", "GROUND", "  Hall"), rows());
    }

    private void dragRow(DraggableItemAdapter<RecyclerView.ViewHolder> drag, String title, int toPosition) {
        View row = row(title);
        View handle = row.findViewById(R.id.drag_handle);
        RecyclerView.ViewHolder holder = list().getChildViewHolder(row);
        int from = holder.getAdapterPosition();
        int[] rowAt = new int[2], handleAt = new int[2];
        row.getLocationInWindow(rowAt);
        handle.getLocationInWindow(handleAt);
        // Centre of the handle in the row's own coordinates: the handle's window offset minus the
        // row's, plus half the handle's size. A handle 48 wide sitting 900 to the right of the
        // row's left edge gives x = 924.
        int x = handleAt[0] - rowAt[0] + handle.getWidth() / 2, y = handleAt[1] - rowAt[1] + handle.getHeight() / 2;
        // The row's horizontal middle at the same height must refuse the drag, so only the handle
        // starts a drag.
        assertFalse(drag.onCheckCanStartDrag(holder, from, row.getWidth() / 2, y));
        assertTrue(drag.onCheckCanStartDrag(holder, from, x, y));
        // Calls the adapter's callbacks in the order the drag manager uses: started, move, then
        // finished with a true result.
        drag.onItemDragStarted(from);
        drag.onMoveItem(from, toPosition);
        drag.onItemDragFinished(from, toPosition, true);
    }

    @Test
    public void aRoomIsAddedWithItsNameFloorAndIconAndAnEmptyNameIsRefused() throws Exception {
        seedHome();
        start(false);
        tapMenu(R.id.action_add_rooms);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // No ROOM_ID extra marks the new-room case; Robolectric only records the start, so the
        // test builds RoomsActivity itself from that intent.
        assertFalse(intent.hasExtra(MainActivity.ROOM_ID));
        RoomsActivity rooms = Robolectric.buildActivity(RoomsActivity.class, intent).setup().get();
        assertEquals(text(R.string.NewRoom), rooms.getTitle().toString());
        AutoCompleteTextView floorField = rooms.findViewById(R.id.floors_value);
        // The floor field starts on Ground, the first floor by order.
        assertEquals("Ground", floorField.getText().toString());
        shadowOf(rooms).clickMenuItem(R.id.action_save);
        assertEquals(text(R.string.YouMustEnterANameForTheRoom), ((TextInputLayout) rooms.findViewById(R.id.room_name_label)).getError().toString());
        // Saving without a name sets an error on the name label and keeps the screen open.
        assertFalse(rooms.isFinishing());
        ((EditText) rooms.findViewById(R.id.room_name_value)).setText("Office");
        // The false argument sets the text without filtering, so no dropdown opens.
        floorField.setText("First", false);
        RecyclerView icons = rooms.findViewById(R.id.icons_recycler_view);
        // Icons are named from 1 while adapter positions start at 0: position 5 is saved as
        // ic_habitacion_6.
        icons.findViewHolderForAdapterPosition(5).itemView.performClick();
        shadowOf(rooms).clickMenuItem(R.id.action_save);
        assertTrue(rooms.isFinishing());
        // The result code sent back is the request code constant itself.
        assertEquals(RoomsActivity.REQUEST_CODE_NEW_EDIT_ROOMS, shadowOf(rooms).getResultCode());
        Room office = db().getRoomsByFloor(first.getId()).stream().filter(r -> r.getName().equals("Office")).findFirst().get();
        assertEquals("ic_habitacion_6", office.getIcon());
        // The result is handed to main by hand, which makes its list show the new room under
        // FIRST.
        shadowOf(main).receiveResult(intent, shadowOf(rooms).getResultCode(), shadowOf(rooms).getResultIntent());
        assertTrue(rows().indexOf("  Office") > rows().indexOf("FIRST"));
    }

    @Test
    public void aRoomIsEditedInItsScreenFromEditMode() throws Exception {
        seedHome();
        start(false);
        enterEditMode();
        tap("Hall");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RoomsActivity.class.getName(), intent.getComponent().getClassName());
        // A room tapped in edit mode opens its edit screen with the room's id as ROOM_ID.
        assertEquals(hall.getId(), intent.getStringExtra(MainActivity.ROOM_ID));
        RoomsActivity rooms = Robolectric.buildActivity(RoomsActivity.class, intent).setup().get();
        assertEquals(text(R.string.EditRoom), rooms.getTitle().toString());
        EditText name = rooms.findViewById(R.id.room_name_value);
        AutoCompleteTextView floorField = rooms.findViewById(R.id.floors_value);
        assertEquals("Hall", name.getText().toString());
        assertEquals("Ground", floorField.getText().toString());
        name.setText("Pantry");
        floorField.setText("First", false);
        RecyclerView icons = rooms.findViewById(R.id.icons_recycler_view);
        // Position 3 picks ic_habitacion_4, by the same one-off numbering as in the add test.
        icons.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(rooms).clickMenuItem(R.id.action_save);
        Room stored = db().getRoomById(hall.getId());
        assertEquals("Pantry", stored.getName());
        assertEquals(first.getId(), stored.getFloorId());
        assertEquals("ic_habitacion_4", stored.getIcon());
        // Moving the room to another floor kept its stored order of 1.
        assertEquals(1, stored.getOrder());
        shadowOf(main).receiveResult(intent, shadowOf(rooms).getResultCode(), shadowOf(rooms).getResultIntent());
        assertTrue(rows().contains("  Pantry"));
    }

    @Test
    public void theStarOpensTheFavoritesOrSaysThereAreNone() throws Exception {
        seedHome();
        start(false);
        tapStar();
        Dialog none = shownDialog();
        assertEquals(text(R.string.FavoriteEmptyMessage), message(none));
        assertEquals(text(R.string.OK), button(none, Dialog.BUTTON_POSITIVE).getText().toString());
        // With no favorites the dialog offers OK only and no screen is started.
        assertEquals(View.GONE, button(none, Dialog.BUTTON_NEGATIVE).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
        press(none, Dialog.BUTTON_POSITIVE);

        KNXControl lamp = new KNXControl(kitchen.getId(), "Lamp", "ic_control_1", 1);
        db().createOrUpdateKNXControl(lamp, false);
        db().updateFavoriteKNXItemInDB(lamp.getId(), true);
        // The lamp is made a favorite after launch, so favorites are read when the star is tapped;
        // now DetailActivity starts instead of the dialog.
        tapStar();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("00000000-0000-0000-0000-000000000000", intent.getStringExtra(MainActivity.ROOM_ID));
    }

    @Test
    public void helpOpensThePageInACustomTab() throws Exception {
        start(false);
        tapMenu(R.id.action_help_main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(MainActivity.URL_WEB_INFO), intent.getData());
        // The intent still carries custom tab extras, though start() declared the custom tabs
        // service unbindable.
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, intent.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, 0));
    }

    @Test
    public void theRatePromptIsMonitoredOnEachStartAndShowsAfterTenDaysAndTenLaunches() throws Exception {
        start(false);
        SharedPreferences rate = main.getSharedPreferences("androidrate_pref_file", Context.MODE_PRIVATE);
        // The rating preferences record an install date and one launch after the first start.
        long installed = rate.getLong("androidrate_install_date", 0);
        assertTrue(installed > 0);
        assertEquals(1, rate.getInt("androidrate_launch_times", 0));
        rate.edit().putInt("androidrate_launch_times", 9).apply();
        restart();
        assertEquals(10, rate.getInt("androidrate_launch_times", 0));
        // The count reaches 10 but the install date is too recent, so no prompt shows.
        assertNull(ShadowDialog.getLatestDialog());
        // Moves the install date back 11 days, 950,400,000 ms; on the next restart the launch
        // count is 11 and both limits are met.
        rate.edit().putLong("androidrate_install_date", installed - 11L * 24 * 60 * 60 * 1000).apply();
        restart();
        assertEquals(text(R.string.rate_dialog_message), message(shownDialog()));
    }

    // ---- rules and error paths ----

    @Test
    public void outsideEditModeARoomOpensItsControlsAndDeletingTheLastFloorLeavesEditMode() throws Exception {
        ground = floor("Ground", 1);
        hall = room("Hall", "ic_habitacion_2", ground, 0);
        start(false);
        // Outside edit mode a tap on a floor header opens nothing.
        tap("GROUND");
        assertNull(ShadowDialog.getLatestDialog());
        tap("Hall");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // A room tapped outside edit mode opens DetailActivity for that room's id.
        assertEquals(hall.getId(), intent.getStringExtra(MainActivity.ROOM_ID));

        enterEditMode();
        row("GROUND").findViewById(R.id.delete_item).performClick();
        press(shownDialog(), Dialog.BUTTON_POSITIVE);
        assertTrue(rows().isEmpty());
        assertNull(db().getRoomById(hall.getId()));
        // Deleting the last floor leaves edit mode: save hides, add floors and edit return, and
        // add rooms and edit are disabled as with no floors.
        assertFalse(menuItem(R.id.action_save).isVisible());
        assertTrue(menuItem(R.id.action_add_floors).isVisible() && menuItem(R.id.action_edit).isVisible());
        assertFalse(menuItem(R.id.action_add_rooms).isEnabled() || menuItem(R.id.action_edit).isEnabled());
    }
}
