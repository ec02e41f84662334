/*
 * Tests the Add and Edit paths between a room's DetailActivity and KNXTypeMenuActivity by running
 * both activities through their own controllers. followToTypeMenu takes the intent the room
 * started and builds the menu from it, and backToRoom hands the menu's result to the room and
 * brings the room back to the front. A floor and a room are stored before each test. After each
 * test the controllers are destroyed, AppTestSupport is reset and any gateway stub is closed. The
 * view helpers look up ids in the menu activity, where the forms appear, and store and stored go
 * straight to DataBaseHelper. The tables SECTION_NAMES, SECTIONS and TYPES drive the check of
 * which cards each type's form shows.
 */
package com.pelvotec.easyknx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvotec.easyknx.AppTestSupport;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.model.GroupAddressStyle;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.models.Floor;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.KNXControl.KNXControlType;
import com.pelvotec.easyknx.models.Room;
import com.pelvotec.easyknx.models.User;

import knxgateway.KnxGatewayStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A room's Add: the type menu (KNXTypeMenuActivity) and FragmentKnxControl's form for each type, with its
 * checks and its save; editing a control; Cancel and back; the Lite limit of 3 controls.
 */
@RunWith(RobolectricTestRunner.class)
public class KnxControlFormTest {

    private Room room;
    private KnxGatewayStub gateway;
    private ActivityController<DetailActivity> detail;
    private ActivityController<KNXTypeMenuActivity> menu;
    /**
     * Kept so that backToRoom can return the result against the same intent the room started.
     */
    private Intent menuIntent;
    /**
     * Cached menu titles, cleared whenever a new menu is built.
     */
    private List<String> menuRows;

    @Before
    public void storeRoom() {
        // Done before any activity is built, since every test opens the room after this.
        AppTestSupport.pointGatewayAtLoopback();
        // The floor is stored first so that it has the id the room is created with.
        Floor floor = new Floor("Ground");
        DataBaseHelper.getInstance().createOrUpdateFloor(floor, false);
        room = new Room("Kitchen", "ic_room_1", floor.getId());
        DataBaseHelper.getInstance().createOrUpdateRoom(room, false);
    }

    @After
    public void tearDown() throws Exception {
        // backToRoom has already destroyed the menu by then, so only a menu still alive is taken
        // down here.
        if (menu != null && !menu.get().isDestroyed()) menu.pause().stop().destroy();
        if (detail != null) detail.pause().stop().destroy();
        AppTestSupport.reset();
        if (gateway != null) gateway.close();
    }

    // ---- the screens, used as the user does ----

    private void openRoom() {
        // setup takes the room through create, start and resume.
        detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("ROOM_ID", room.getId())).setup();
    }

    /** The room's Add; the type menu comes to the front. */
    private void add() {
        shadowOf(detail.get()).clickMenuItem(R.id.action_add_control);
        followToTypeMenu();
    }

    /** Edit mode, then the edit icon of the room's first control; its form comes to the front. */
    private void editFirstControl() {
        shadowOf(detail.get()).clickMenuItem(R.id.action_edit_control);
        AppTestSupport.idle(100);
        // info_image is the edit icon, which shows only in edit mode; hence the idle after turning
        // edit mode on.
        row(detail.get(), 0).findViewById(R.id.info_image).performClick();
        followToTypeMenu();
    }

    private void followToTypeMenu() {
        // getNextStartedActivity removes the intent from the queue, so each Add or Edit must be
        // followed exactly once.
        menuIntent = shadowOf(detail.get()).getNextStartedActivity();
        assertNotNull("nothing was opened", menuIntent);
        menu = Robolectric.buildActivity(KNXTypeMenuActivity.class, menuIntent).setup();
        // The room is paused and stopped as if the menu covered it.
        detail.pause().stop();
        menuRows = null;
    }

    /** The type menu has finished: its result goes to the room, which comes back to the front. */
    private void backToRoom() {
        assertTrue("the type menu is still open", menu.get().isFinishing());
        // The result is delivered between restart and resume, which is when Android calls
        // onActivityResult.
        detail.restart();
        shadowOf(detail.get()).receiveResult(menuIntent, shadowOf(menu.get()).getResultCode(), shadowOf(menu.get()).getResultIntent());
        detail.resume();
        // The menu is destroyed here, which is why tearDown checks isDestroyed.
        menu.pause().stop().destroy();
        AppTestSupport.idle(100);
    }

    /** A row of the activity's list (the room's controls, or the types), scrolled into view. */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row
        // is scrolled to and laid out first.
        list.scrollToPosition(position);
        AppTestSupport.idle(10);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(Activity activity, int titleId) {
        List<String> titles = new ArrayList<>();
        // Counts the adapter's items rather than the laid-out children, so rows below the screen
        // are counted too.
        int count = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) titles.add(((TextView) row(activity, i).findViewById(titleId)).getText().toString());
        return titles;
    }

    private List<String> roomNames() { return titles(detail.get(), R.id.title); }

    /** A tap on a type of the menu; its form comes up. */
    private void pick(String type) {
        // The menu's titles are read once per menu and reused for each pick.
        if (menuRows == null) menuRows = titles(menu.get(), android.R.id.title);
        assertTrue("no row " + type, menuRows.contains(type));
        // The tap goes on container_item inside the row, and the 500 ms idle lets the form come
        // up.
        row(menu.get(), menuRows.indexOf(type)).findViewById(R.id.container_item).performClick();
        AppTestSupport.idle(500);
    }

    /**
     * The cast is unchecked; a wrong T fails only at the caller.
     */
    private <T extends View> T view(int id) { return menu.get().findViewById(id); }

    /**
     * A form's views are missing from the menu when no form is shown, hence the null check.
     */
    private boolean shown(int id) { return view(id) != null && view(id).isShown(); }

    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    private boolean checked(int id) { return ((CompoundButton) view(id)).isChecked(); }

    private void type(int id, String text) { ((TextView) view(id)).setText(text); }

    private void click(int id) {
        view(id).performClick();
        AppTestSupport.idle(50);
    }

    /** A tap on a row of one of the form's drop-down lists. */
    private void choose(int id, int position) {
        ((AutoCompleteTextView) view(id)).showDropDown();
        // The drop-down opens as a popup window whose content is a ListView.
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        rows.setSelection(position);
        AppTestSupport.idle(50);
        // getChildAt counts only the visible rows. For example, position 4 with the first visible
        // row at 2 is child 2.
        rows.performItemClick(rows.getChildAt(position - rows.getFirstVisiblePosition()), position, position);
        AppTestSupport.idle(50);
    }

    /** Save and Cancel are the buttons of the type menu's action bar; back is the system's. */
    private void save() { click(R.id.action_save); }

    private void cancel() {
        click(R.id.action_cancel);
        // The extra wait lets the form close, or the menu finish.
        AppTestSupport.idle(500);
    }

    private void back() {
        menu.get().onBackPressed();
        AppTestSupport.idle(500);
    }

    private String error(int layoutId) {
        CharSequence error = ((TextInputLayout) view(layoutId)).getError();
        // Returns null while the field shows no error.
        return error == null ? null : error.toString();
    }

    /** A field of the row at position in the form's list of modes. */
    private TextView modeField(int position, int id) {
        // Lets a mode row that was just added be laid out before its holder is looked up.
        AppTestSupport.idle(50);
        return ((RecyclerView) view(R.id.modes_recycler_view)).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String string(int id) { return RuntimeEnvironment.getApplication().getString(id); }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still showing, so a dialog that was already closed is
        // not read.
        assertTrue("no dialog", dialog != null && dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** OK, Buy...: the positive button of the dialog in front. */
    private static void dialogOk() {
        ((Button) ShadowDialog.getLatestDialog().findViewById(android.R.id.button1)).performClick();
        AppTestSupport.idle(100);
    }

    // ---- the store ----

    private List<KNXControl> stored() { return DataBaseHelper.getInstance().getKNXItemsByRoomId(room.getId()); }

    private KNXControl stored(String name) {
        // get() throws NoSuchElementException when no stored control has the name.
        return stored().stream().filter(c -> c.getName().equals(name)).findFirst().get();
    }

    /**
     * Turns three-level text into the int form in which group addresses are stored, so the tests
     * compare numbers.
     */
    private static int ga(String threeLevel) { return KnxGatewayStub.parseGroupAddress(threeLevel); }

    private KNXControl store(String name, KNXControlType control, String ga) {
        // Stored directly with the icon ic_control_1, without going through the form.
        KNXControl knxControl = new KNXControl(room.getId(), name, "ic_control_1", ga(ga));
        knxControl.setControl(control.getType());
        DataBaseHelper.getInstance().createOrUpdateKNXControl(knxControl, true);
        return knxControl;
    }

    private static void useGroupAddressStyle(GroupAddressStyle style) {
        User user = DataBaseHelper.getInstance().getUser();
        // The style is stored by its ordinal, so it depends on the order of GroupAddressStyle's
        // constants.
        user.setGroupAddressDisplayStyle(style.ordinal());
        DataBaseHelper.getInstance().updateUser(user);
    }

    // ---- the jobs ----

    /** The form's cards, by a short name. */
    private static final String[] SECTION_NAMES = {"stopStep", "direction", "feedback", "unit", "dataType", "digits",
            "pulseLength", "sliderOrStepper", "step", "symbol", "dimmerStep", "scene", "learn", "texts", "invert", "modes", "hvac"};
    /**
     * Parallel to SECTION_NAMES index by index, 17 each. For example, stopStep is checked on
     * second_group_address_layout.
     */
    private static final int[] SECTIONS = {R.id.second_group_address_layout, R.id.up_down_left_right_card,
            R.id.value_feedback_card, R.id.temperature_card, R.id.unsigned_signed_float_card, R.id.digit_value_label,
            R.id.pulse_length_card, R.id.control_type_card, R.id.shift_value_card, R.id.representation_card,
            R.id.dimmer_card, R.id.scene_number_card, R.id.learn_card, R.id.control_text_card, R.id.invert_value_card,
            R.id.modes_card, R.id.hvac_card};

    /** The 26 types in the menu's order, each with the cards its form shows. */
    private static final String[][] TYPES = {
            {"1-bit control", "feedback texts invert"}, {"8-bit control", "feedback dataType sliderOrStepper"},
            {"16-bit control", "feedback dataType step symbol"}, {"32-bit control", "feedback dataType digits step symbol"},
            {"Mode control", "feedback modes"}, {"1-bit indicator", "texts invert"},
            {"8-bit indicator", "dataType symbol"}, {"16-bit indicator", "dataType symbol"},
            {"32-bit indicator", "dataType digits symbol"}, {"Mode indicator", "modes"},
            {"Temperature control", "feedback unit step"}, {"HVAC mode control", "feedback hvac"},
            {"Angle control", "feedback sliderOrStepper"}, {"Percent control", "feedback sliderOrStepper"},
            {"Pulse control", "dataType pulseLength texts invert"}, {"Shutter control", "stopStep direction invert"},
            {"RGB control", "feedback"}, {"Dimmer control", "dimmerStep"},
            {"Scene control", "scene learn"}, {"Text control", "feedback invert"},
            {"Temperature indicator", "unit"}, {"HVAC mode indicator", ""},
            {"Angle indicator", ""}, {"Percent indicator", ""},
            {"RGB indicator", ""}, {"Text indicator", "invert"},
    };

    @Test
    public void eachOfTheTwentySixTypesOpensItsOwnForm() {
        openRoom();
        add();
        assertEquals(string(R.string.New), menu.get().getTitle().toString());
        menuRows = titles(menu.get(), android.R.id.title);
        // The header rows sit at positions 0, 6, 12 and 23.
        assertEquals(Arrays.asList("GENERIC CONTROLS", "GENERIC INDICATORS", "SPECIFIC CONTROLS", "SPECIFIC INDICATORS"),
                Arrays.asList(menuRows.get(0), menuRows.get(6), menuRows.get(12), menuRows.get(23)));
        int position = 0;
        for (String[] type : TYPES) {
            position++;
            // A title written all in capitals is a header, and the loop steps over it. The five
            // generic controls take positions 1–5, the five generic indicators 7–11, the ten
            // specific controls 13–22 and the six specific indicators 24–29.
            if (menuRows.get(position).equals(menuRows.get(position).toUpperCase())) position++;
            assertEquals(type[0], menuRows.get(position));
            assertNotNull(type[0] + " icon", ((ImageView) row(menu.get(), position).findViewById(R.id.room_icon)).getDrawable());
            pick(type[0]);
            // The form's heading starts with the type's name.
            assertTrue(type[0], text(R.id.control_text).startsWith(type[0]));
            boolean indicator = type[0].endsWith("indicator");
            assertEquals(string(indicator ? R.string.NewIndicator : R.string.NewControl), menu.get().getTitle().toString());
            assertTrue(shown(R.id.control_name_value) && shown(R.id.group_address_value) && shown(R.id.action_save));
            // An empty card list splits to [""], which matches no name, so every card must then be
            // hidden.
            List<String> cards = Arrays.asList(type[1].split(" "));
            for (int i = 0; i < SECTIONS.length; i++) {
                assertEquals(type[0] + ": " + SECTION_NAMES[i], cards.contains(SECTION_NAMES[i]),
                        view(SECTIONS[i]).getVisibility() == View.VISIBLE);
            }
            // Back closes the form but leaves the menu open, so the next type can be picked.
            back();
            assertNull("the form is still shown", view(R.id.control_text));
        }
        // The 26 types plus the 4 headers end at position 29.
        assertEquals(29, position);
    }

    @Test
    public void aSavedControlAppearsInTheRoomAndTheGatewayIsAskedForItsStatus() throws Exception {
        gateway = KnxGatewayStub.start(KnxGatewayStub.DEFAULT_PORT);
        openRoom();
        // Waits up to 15 s for the connection, so the status read has somewhere to go.
        AppTestSupport.waitFor("connected", () -> "CONNECTED_STATE".equals(Connection.getInstance().getCurrentState()), 15000);
        add();
        pick("1-bit control");
        type(R.id.control_name_value, "Ceiling light");
        type(R.id.group_address_value, "1/1/1");
        click(R.id.value_feedback);
        type(R.id.group_address_feedback_value, "1/1/2");
        type(R.id.first_text_value, "Off");
        type(R.id.second_text_value, "On");
        save();
        // The menu reports a save with REQUEST_CODE_KNX_ITEM as its result code.
        assertEquals(DetailActivity.REQUEST_CODE_KNX_ITEM, shadowOf(menu.get()).getResultCode());
        backToRoom();
        assertEquals(Arrays.asList("Ceiling light"), roomNames());
        AppTestSupport.waitFor("the status read", () -> gateway.events().contains("READ 1/1/2"), 10000);
        // With feedback on, the status is read on the feedback address 1/1/2 only, not on the
        // control's own 1/1/1.
        assertFalse(gateway.events().contains("READ 1/1/1"));
    }

    @Test
    public void aControlSavedFromTheFormOpensFilledInAndIsSavedAgainWhenEdited() {
        openRoom();
        add();
        pick("8-bit control");
        type(R.id.control_name_value, "Fan speed");
        type(R.id.group_address_value, "1/2/3");
        click(R.id.value_feedback);
        type(R.id.group_address_feedback_value, "1/2/4");
        click(R.id.force_feedback);
        // Position 3 of the delay list shows "5" and is stored as 3, that is 3 + 2 seconds.
        choose(R.id.force_feedback_value, 3);
        click(R.id.type_numeric);
        click(R.id.type_signed);
        click(R.id.representation_enabled);
        type(R.id.representation_value, "%");
        choose(R.id.shift_value_value, 2);
        save();
        backToRoom();
        KNXControl fan = stored().get(0);
        // the delay is stored as an offset from 2 seconds
        assertEquals(3, fan.getForceFeedbackRequestDelay());

        // Editing opens the same form, filled in from the stored control.
        editFirstControl();
        assertEquals(string(R.string.EditControl), menu.get().getTitle().toString());
        assertTrue(shown(R.id.action_save));
        assertEquals("Fan speed", text(R.id.control_name_value));
        assertEquals("1/2/3", text(R.id.group_address_value));
        assertTrue(checked(R.id.value_feedback) && checked(R.id.force_feedback));
        assertEquals("1/2/4", text(R.id.group_address_feedback_value));
        assertEquals("5", text(R.id.force_feedback_value));
        assertTrue(checked(R.id.type_numeric) && !checked(R.id.type_slider));
        assertTrue(checked(R.id.type_signed) && !checked(R.id.type_unsigned));
        assertTrue(checked(R.id.representation_enabled));
        assertEquals("%", text(R.id.representation_value));
        assertTrue(shown(R.id.shift_value_card));
        assertEquals("5", text(R.id.shift_value_value));

        type(R.id.control_name_value, "Fan");
        save();
        backToRoom();
        assertEquals(Arrays.asList("Fan"), roomNames());
        KNXControl saved = stored().get(0);
        // Same id means the control was updated, not stored again. The custom config is unchanged
        // because only the name was edited.
        assertEquals(fan.getId(), saved.getId());
        assertEquals(fan.getCustomConfig(), saved.getCustomConfig());
        assertEquals(3, saved.getForceFeedbackRequestDelay());
    }

    @Test
    public void cancelAndBackLeaveTheFormAndTheListWithoutSaving() {
        store("Blind", KNXControlType.ShutterControl, "1/0/1");
        openRoom();
        add();
        pick("Scene control");
        type(R.id.control_name_value, "Evening");
        // Cancel on a form returns to the type menu without saving. The menu stays open, titled
        // New, with no Save.
        cancel();
        assertNull("the form is still shown", view(R.id.control_text));
        assertEquals(string(R.string.New), menu.get().getTitle().toString());
        assertFalse(shown(R.id.action_save));
        pick("Dimmer control");
        // Back on a form also returns to the menu without finishing it. Cancel on the menu then
        // finishes it with RESULT_CANCELED.
        back();
        assertNull(view(R.id.control_text));
        assertFalse(menu.get().isFinishing());
        cancel();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu.get()).getResultCode());
        backToRoom();

        // Back on the menu itself cancels as well.
        add();
        back();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu.get()).getResultCode());
        backToRoom();

        editFirstControl();
        type(R.id.control_name_value, "Changed");
        cancel();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(menu.get()).getResultCode());
        backToRoom();
        // None of the three exits changed the stored Blind.
        assertEquals(Arrays.asList("Blind"), roomNames());
        assertEquals("Blind", stored().get(0).getName());
    }

    @Test
    public void withThreeControlsStoredAddShowsTheBuyDialogWhileEditStillOpens() {
        store("One", KNXControlType.OneBitIndicator, "1/0/1");
        store("Two", KNXControlType.OneBitIndicator, "1/0/2");
        store("Three", KNXControlType.OneBitIndicator, "1/0/3");
        openRoom();
        // With three controls stored, Add shows a dialog instead of starting the type menu.
        shadowOf(detail.get()).clickMenuItem(R.id.action_add_control);
        assertNull("the type menu opened", shadowOf(detail.get()).getNextStartedActivity());
        assertEquals(string(R.string.MaxKNXItemMessageAndroid), dialogMessage());
        dialogOk();
        Intent buy = shadowOf(detail.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The dialog's OK opens the app's store page.
        assertEquals("market://details?id=com.pelvotec.easyknx", buy.getDataString());

        // The limit applies to adding only; an existing control still opens for editing.
        editFirstControl();
        assertEquals(stored().get(0).getName(), text(R.id.control_name_value));
    }

    // ---- the checks and branches the save rests on ----

    @Test
    public void theNameAndTheGroupAddressAreCheckedInTheChosenStyle() {
        // a style, an address that is bad in it, and 1/2/3 written in it
        String[][] styles = {{"FREE", "1/2", "2563"}, {"TWO_LEVELS", "1/2/3", "1/515"}, {"THREE_LEVELS", "1/8/3", "1/2/3"}};
        // For 1/2/3, the two-level form is 1/(2·256+3) = 1/515 and the free form is 1·2048+2·256+3
        // = 2563. 1/8/3 fails three levels because the middle group runs 0–7, and 1/2/3 fails two
        // levels.
        int[] placeholders = {R.string.PlaceholderFreeGroupAddress, R.string.PlaceholderTwoLevelGroupAddress,
                R.string.PlaceholderThreeLevelGroupAddress};
        openRoom();
        for (int i = 0; i < styles.length; i++) {
            String[] style = styles[i];
            // Each error is the invalid-address message followed by that style's placeholder.
            String invalid = string(R.string.InvalidGroupAddressMessage) + string(placeholders[i]);
            useGroupAddressStyle(GroupAddressStyle.valueOf(style[0]));
            add();
            pick("Percent indicator");
            // The name is checked before the address. With a name but no address, the address
            // error shows, and it stays after the bad address is typed.
            save();
            assertEquals(string(R.string.PleaseEnterANameForTheKNXControl), error(R.id.control_name_label));
            type(R.id.control_name_value, style[0]);
            save();
            assertEquals(style[0], invalid, error(R.id.group_address_label));
            type(R.id.group_address_value, style[1]);
            save();
            assertEquals(style[0], invalid, error(R.id.group_address_label));
            assertFalse(menu.get().isFinishing());
            type(R.id.group_address_value, style[2]);
            save();
            backToRoom();
            // Each pass names its control after the style, so the three saved controls can be told
            // apart.
            KNXControl saved = stored(style[0]);
            // All three spellings store the same number.
            assertEquals(style[0], ga("1/2/3"), saved.getGroupAddress());
            // an indicator is read on its own address
            assertTrue(saved.isStatusForwarding());
            assertEquals(ga("1/2/3"), saved.getStatusForwardingGroupAddress());
        }
    }

    @Test
    public void theFeedbackAndTheShutterAddressesAreCheckedToo() {
        String placeholder = string(R.string.PlaceholderThreeLevelGroupAddress);
        openRoom();
        add();
        pick("RGB control");
        type(R.id.control_name_value, "Strip");
        type(R.id.group_address_value, "1/1/1");
        click(R.id.value_feedback);
        // With feedback turned on, an empty feedback address blocks the save.
        save();
        assertEquals(string(R.string.InvalidFeedbackGroupAddressMessage) + placeholder, error(R.id.group_address_feedback_label));
        back();

        pick("Shutter control");
        type(R.id.control_name_value, "Blind");
        click(R.id.left_right);
        // 40/0/1 is rejected with the left/right message. 3/0/1 passes that check, and the empty
        // stop/step address is caught next.
        type(R.id.group_address_value, "40/0/1");
        save();
        assertEquals(string(R.string.InvalidLeftRightGroupAddressMessage) + placeholder, error(R.id.group_address_label));
        type(R.id.group_address_value, "3/0/1");
        save();
        assertEquals(string(R.string.InvalidStopStepGroupAddressMessage) + placeholder, error(R.id.second_group_address_label));
        assertFalse(menu.get().isFinishing());
        // No failed save stored anything.
        assertTrue(stored().isEmpty());
    }

    @Test
    public void eachTypeChecksItsOwnValues() {
        KNXControl scene = store("Evening", KNXControlType.SceneControl, "5/0/1");
        // The scene is stored with number 0, outside 1..64.
        scene.setValue(0);
        DataBaseHelper.getInstance().createOrUpdateKNXControl(scene, false);
        openRoom();
        add();
        pick("1-bit control");
        type(R.id.control_name_value, "Light");
        type(R.id.group_address_value, "1/1/1");
        save();
        // The first text is checked before the second, so the two errors come one at a time.
        assertEquals(string(R.string.RepresentationTextEmptyError), error(R.id.first_text_label));
        type(R.id.first_text_value, "Off");
        save();
        assertEquals(string(R.string.RepresentationTextEmptyError), error(R.id.second_text_label));
        back();

        pick("16-bit control");
        type(R.id.control_name_value, "Flow");
        type(R.id.group_address_value, "1/1/2");
        click(R.id.representation_enabled);
        save();
        assertEquals(string(R.string.SymbolEmptyError), error(R.id.representation_label));
        back();

        pick("HVAC mode control");
        type(R.id.control_name_value, "Climate");
        type(R.id.group_address_value, "1/1/3");
        // After these three clicks no HVAC mode is left, and the save shows the empty-list dialog.
        click(R.id.comfort_value);
        click(R.id.standby_value);
        click(R.id.economy_value);
        save();
        assertEquals(string(R.string.HVACModeListEmptyErrorMessage), dialogMessage());
        dialogOk();
        // The first Cancel leaves the form and the second finishes the menu, so only the scene is
        // stored.
        cancel();
        cancel();
        backToRoom();
        assertEquals(1, stored().size());

        // a stored scene number outside 1..64 keeps the user on the form on Back; Save without a pick stores
        // the scene the field shows
        editFirstControl();
        assertEquals("1", text(R.id.scene_value));
        back();
        assertEquals(string(R.string.SceneControlValueError), dialogMessage());
        assertFalse(menu.get().isFinishing());
        dialogOk();
        save();
        backToRoom();
        assertEquals(1, stored().get(0).getValue());
        editFirstControl();
        // Position 4 of the scene list stores scene 5, so the list starts at scene 1.
        choose(R.id.scene_value, 4);
        save();
        backToRoom();
        assertEquals(5, stored().get(0).getValue());
        // one in range saves unchanged
        editFirstControl();
        save();
        backToRoom();
        assertEquals(5, stored().get(0).getValue());
    }

    @Test
    public void theModesListIsChecked() {
        openRoom();
        add();
        pick("Mode control");
        type(R.id.control_name_value, "Fan");
        type(R.id.group_address_value, "2/0/1");
        save();
        // A save with no modes shows the dialog, and after OK the list holds one blank row.
        assertEquals(string(R.string.ModeListEmptyErrorMessage), dialogMessage());
        dialogOk();
        assertEquals(1, ((RecyclerView) view(R.id.modes_recycler_view)).getAdapter().getItemCount());
        // The blank row fails on its name first, then on its value.
        save();
        assertEquals(string(R.string.ModeNameEmptyErrorMessage), dialogMessage());
        dialogOk();
        modeField(0, R.id.mode_name_value).setText("Low");
        save();
        assertEquals(string(R.string.ModeValueEmptyErrorMessage), dialogMessage());
        dialogOk();
        // A value of 300, and the larger 4000000000, are both refused.
        modeField(0, R.id.mode_value_value).setText("300");
        save();
        assertEquals(string(R.string.ModeValueNotValidErrorMessage), dialogMessage());
        dialogOk();
        modeField(0, R.id.mode_value_value).setText("4000000000");
        save();
        assertEquals(string(R.string.ModeValueNotValidErrorMessage), dialogMessage());
        dialogOk();
        modeField(0, R.id.mode_value_value).setText("1");
        click(R.id.add_new_mode);
        modeField(1, R.id.mode_name_value).setText("High");
        // "01" is taken as the same value as the first row's "1", so the duplicate check compares
        // values as numbers.
        modeField(1, R.id.mode_value_value).setText("01");
        save();
        assertEquals(string(R.string.ModeValueDuplicateErrorMessage), dialogMessage());
        dialogOk();
        // Nothing is stored while any mode check fails.
        assertTrue(stored().isEmpty());
        modeField(1, R.id.mode_value_value).setText("3");
        save();
        backToRoom();
        KNXControl fan = stored().get(0);
        assertEquals(Arrays.asList("Low=1", "High=3"),
                fan.getModeControls().stream().map(m -> m.getName() + "=" + m.getValue()).collect(Collectors.toList()));
        // a new mode control starts at its first mode
        assertEquals(1, fan.getValue());
    }

    @Test
    public void theSaveStoresWhatEachKindOfTypeNeeds() {
        openRoom();
        add();
        pick("Shutter control");
        type(R.id.control_name_value, "Blind");
        type(R.id.group_address_value, "3/0/1");
        type(R.id.second_group_address_value, "3/0/2");
        click(R.id.left_right);
        click(R.id.invert_value_value);
        ((RecyclerView) view(R.id.kxn_control_icons_recycler_view)).findViewHolderForAdapterPosition(3).itemView.performClick();
        save();
        backToRoom();

        add();
        pick("Scene control");
        type(R.id.control_name_value, "Evening");
        type(R.id.group_address_value, "3/0/3");
        choose(R.id.scene_value, 4);
        // The learn switch is stored in the control's inverted flag, as the Evening check below
        // shows.
        click(R.id.learn_value);
        save();
        backToRoom();

        add();
        pick("Pulse control");
        type(R.id.control_name_value, "Bell");
        type(R.id.group_address_value, "3/0/4");
        // The float type is stored as data type 2, and pulse-length position 3 as value index 3.
        click(R.id.type_float);
        choose(R.id.pulse_length_value, 3);
        type(R.id.first_text_value, "Ring");
        save();
        backToRoom();

        // a new control comes first in its room
        assertEquals(Arrays.asList("Bell", "Evening", "Blind"), roomNames());
        // Bell, saved last, is listed first, in the reverse of the save order.
        KNXControl blind = stored("Blind");
        assertEquals(ga("3/0/1"), blind.getGroupAddress());
        // the stop/step address is kept as the forwarding one
        assertTrue(blind.isStatusForwarding());
        assertEquals(ga("3/0/2"), blind.getStatusForwardingGroupAddress());
        assertEquals("1", blind.getConfig());
        assertTrue(blind.isInverted());
        assertEquals("ic_control_4", blind.getIcon());
        KNXControl evening = stored("Evening");
        assertEquals(5, evening.getValue());
        assertTrue(evening.isInverted());
        assertFalse(evening.isStatusForwarding());
        KNXControl.PulseControlConfig bell = stored("Bell").getPulseControlConfig();
        assertEquals(2, bell.getDataType());
        assertEquals(3, bell.getValueIndex());
        assertEquals("Ring", bell.getRepresentation());
    }
}
