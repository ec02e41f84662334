/*
 * Drives DataBaseHelper under Robolectric the way the app's screens do, then checks what it reads
 * back. Each test takes the singleton and runs makeCustomMigration in setUp. It builds floors,
 * rooms and controls through helpers that save with sorting on, and drives the list data providers
 * to move, delete and mark favourites. It compares the results as name lists, in the order the
 * helper returns them. The last test drops the singleton by reflection and reopens the store, to
 * check that every value written earlier comes back unchanged.
 */
package com.pelvotec.easyknx.database;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvotec.easyknx.AppTestSupport;
import com.pelvotec.easyknx.connections.model.GroupAddressStyle;
import com.pelvotec.easyknx.connections.support.KnxUtils;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.dataProvider.FloorsAndRoomsFloorsAndRoomsDataProvider;
import com.pelvotec.easyknx.dataProvider.KnxItemsDataProvider;
import com.pelvotec.easyknx.models.Floor;
import com.pelvotec.easyknx.models.ImportScreenshotsData;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.Room;
import com.pelvotec.easyknx.models.Security;
import com.pelvotec.easyknx.models.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The database as the app uses it: the Application has opened it, MainActivity's start has run
 * makeCustomMigration, and the screens' own code (dialogs, forms, list data providers) calls
 * DataBaseHelper. At most 3 controls are stored at a time (the Lite limit).
 */
@RunWith(RobolectricTestRunner.class)
public class DataBaseHelperTest {

    /**
     * Passed wherever a room id goes; controlNames and KnxItemsDataProvider given this id work on
     * the favourites list instead of a room's controls.
     */
    private static final String FAVOURITES = "00000000-0000-0000-0000-000000000000";

    private Application app;
    private DataBaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests reuse the singleton; the db field is reassigned only when the last test reopens
        // the store.
        db = DataBaseHelper.getInstance();
        // Runs before any test call, matching the app start, so every test sees the migrated
        // store.
        db.makeCustomMigration(app); // as MainActivity.onCreate
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so the next test starts from
        // AppTestSupport's reset state.
        AppTestSupport.reset();
    }

    /** As MainActivity's floor dialog saves a new floor (sorting on). */
    private Floor newFloor(String name) {
        Floor floor = new Floor(name);
        // Sorting on makes the new floor take position 0, so the most recently created floor lists
        // first.
        db.createOrUpdateFloor(floor, true);
        return floor;
    }

    /** As RoomsActivity saves a new room on the floor picked. */
    private Room newRoom(String name, Floor floor) {
        Room room = new Room(name, "ic_habitacion_1", floor.getId());
        db.createOrUpdateRoom(room, true);
        return room;
    }

    /** As FragmentKnxControl's buildKnxControl and saveToDB save a new control. */
    private KNXControl newControl(String name, Room room, String groupAddress, boolean favourite) {
        // With the 3-control limit, a fourth newControl in one test fails here before anything is
        // saved.
        assertTrue("the Lite limit allows another control", db.canAddItems());
        // The "x/y/z" text is turned into the integer group address that the control stores.
        KNXControl control = new KNXControl(room.getId(), name, "ic_bombilla",
                KnxUtils.getInstance().threeLevelAddressGroupToHex(groupAddress));
        // Position 0 and a null update date are the values the form gives a new control.
        control.setFavoritePosition(0);
        control.setDateLastControlUpdate(null);
        control.setFavorite(favourite);
        db.createOrUpdateKNXControl(control, true);
        // Sorting after each save puts a newly saved favourite at the head of the favourites list,
        // as the C, B order in favouritesAreMarkedOrderedAndUnmarked shows.
        db.sortFavoritesKNXItems();
        return control;
    }

    /**
     * Keeps the order of the list it is given, so the assertions also check the helper's ordering.
     */
    private static <T> List<String> names(List<T> items, Function<T, String> name) {
        List<String> names = new ArrayList<>();
        for (T item : items) names.add(name.apply(item));
        return names;
    }

    private List<String> floorNames() {
        return names(db.getFloors(), Floor::getName);
    }

    private List<String> roomNames(Floor floor) {
        return names(db.getRoomsByFloor(floor.getId()), Room::getName);
    }

    private List<String> controlNames(String roomId) {
        return names(db.getKNXItemsByRoomId(roomId), KNXControl::getName);
    }

    @Test
    public void floorsRoomsAndControlsAreCreatedRenamedAndReordered() {
        Floor ground = newFloor("Ground");
        Floor first = newFloor("First");
        // A new floor is listed first: the stored ones are renumbered from 1, the new one has 0.
        assertEquals(asList("First", "Ground"), floorNames());
        // The floor dialog's edit: same id, the stored order, no sorting.
        Floor renamed = new Floor("Basement");
        // Copying the stored order and id makes this an update in place; with sorting off, no
        // other floor is renumbered.
        renamed.setOrder(db.getFloorById(ground.getId()).getOrder());
        renamed.setId(ground.getId());
        db.createOrUpdateFloor(renamed, false);
        assertEquals(asList("First", "Basement"), floorNames());

        Room kitchen = newRoom("Kitchen", ground);
        Room hall = newRoom("Hall", ground);
        Room office = newRoom("Office", first);
        // Hall was created after Kitchen, so it comes first.
        assertEquals(asList("Hall", "Kitchen"), roomNames(ground));
        // RoomsActivity's edit keeps the id and the stored order.
        Room living = new Room("Living", kitchen.getIcon(), ground.getId());
        living.setId(kitchen.getId());
        living.setOrder(db.getRoomById(kitchen.getId()).getOrder());
        db.createOrUpdateRoom(living, false);
        assertEquals(asList("Hall", "Living"), roomNames(ground));

        // Dragging in the floors list: the floor to the end, then Hall onto the other floor.
        FloorsAndRoomsFloorsAndRoomsDataProvider list = new FloorsAndRoomsFloorsAndRoomsDataProvider();
        // The list shows First, Basement; moving group 0 to index 1 gives Basement, First.
        list.moveGroupItem(0, 1);
        assertEquals(asList("Basement", "First"), floorNames());
        // Group 0 (Basement) child 0 is Hall; it moves to group 1 (First) at index 1, after
        // Office, and its floorId changes.
        list.moveChildItem(0, 0, 1, 1);
        assertEquals(asList("Living"), roomNames(ground));
        assertEquals(asList("Office", "Hall"), roomNames(first));
        assertEquals(first.getId(), db.getRoomById(hall.getId()).getFloorId());

        KNXControl lamp = newControl("Lamp", office, "1/1/1", false);
        newControl("Blind", office, "1/1/2", false);
        newControl("Heater", office, "1/1/3", false);
        assertFalse("3 controls is the Lite limit", db.canAddItems());
        assertEquals(asList("Heater", "Blind", "Lamp"), controlNames(office.getId()));
        // Heater, Blind, Lamp with index 0 moved to 2 gives Blind, Lamp, Heater.
        new KnxItemsDataProvider(office.getId()).moveItem(0, 2);
        assertEquals(asList("Blind", "Lamp", "Heater"), controlNames(office.getId()));
        // The form's edit saves the loaded control again, without sorting.
        KNXControl edited = db.getKnxControlById(lamp.getId());
        edited.setName("Ceiling lamp");
        // Sorting off keeps Lamp at its dragged position, between Blind and Heater.
        db.createOrUpdateKNXControl(edited, false);
        assertEquals(asList("Blind", "Ceiling lamp", "Heater"), controlNames(office.getId()));
        assertEquals(3, db.getAllKNXControls().size());
    }

    @Test
    public void deletingAFloorTakesItsRoomsAndControlsAndARoomItsControls() {
        Floor ground = newFloor("Ground");
        Floor first = newFloor("First");
        Room kitchen = newRoom("Kitchen", ground);
        Room hall = newRoom("Hall", ground);
        Room office = newRoom("Office", first);
        KNXControl lamp = newControl("Lamp", kitchen, "1/1/1", false);
        KNXControl blind = newControl("Blind", hall, "1/1/2", false);
        KNXControl heater = newControl("Heater", office, "1/1/3", false);

        // The list shows First [Office], Ground [Hall, Kitchen].
        FloorsAndRoomsFloorsAndRoomsDataProvider list = new FloorsAndRoomsFloorsAndRoomsDataProvider();
        // Group 1 is Ground, whose child 0 is Hall; its control Blind goes with it.
        list.removeChildItem(1, 0);
        assertNull(db.getRoomById(hall.getId()));
        assertNull(db.getKnxControlById(blind.getId()));
        assertEquals(asList("Kitchen"), roomNames(ground));

        // Ground is still group 1, and now holds only Kitchen; Kitchen and Lamp are removed, while
        // First, Office and Heater stay.
        list.removeGroupItem(1);
        assertEquals(asList("First"), floorNames());
        assertNull(db.getRoomById(kitchen.getId()));
        assertNull(db.getKnxControlById(lamp.getId()));
        assertEquals(asList("Office"), roomNames(first));
        assertNotNull(db.getKnxControlById(heater.getId()));
        // One control is left, so the limit allows adding again.
        assertTrue(db.canAddItems());

        // Deleting the last control from the room's list leaves the room.
        new KnxItemsDataProvider(office.getId()).removeItem(0);
        assertTrue(db.getAllKNXControls().isEmpty());
        assertEquals(asList("Office"), roomNames(first));
    }

    @Test
    public void favouritesAreMarkedOrderedAndUnmarked() {
        // B and C are saved as favourites, A is not.
        Room living = newRoom("Living", newFloor("Ground"));
        newControl("A", living, "1/1/1", false);
        newControl("B", living, "1/1/2", true);
        newControl("C", living, "1/1/3", true);
        // A favourite saved from the form goes first.
        assertEquals(asList("C", "B"), controlNames(FAVOURITES));

        // Marking A in the room's list (C, B, A) also puts it first.
        new KnxItemsDataProvider(living.getId()).updateFavoriteItem(2);
        assertEquals(asList("A", "C", "B"), controlNames(FAVOURITES));

        KnxItemsDataProvider favourites = new KnxItemsDataProvider(FAVOURITES);
        // A moves from the head to the end: C, B, A.
        favourites.moveItem(0, 2);
        assertEquals(asList("C", "B", "A"), controlNames(FAVOURITES));
        // Unmarks B, the item at index 1. B is removed from the favourites but stays in the room,
        // as the next two checks show.
        favourites.removeFavoriteItem(1);
        assertEquals(asList("C", "A"), controlNames(FAVOURITES));
        assertEquals(asList("C", "B", "A"), controlNames(living.getId()));

        KnxItemsDataProvider room = new KnxItemsDataProvider(living.getId());
        // In the room list C, B, A, index 0 is C and index 2 is A. Both are toggled off; B was
        // already unmarked, so no favourite is left.
        room.updateFavoriteItem(0);
        room.updateFavoriteItem(2);
        assertFalse(db.existFavoriteControls());
        assertTrue(controlNames(FAVOURITES).isEmpty());
    }

    @Test
    public void gatewaySettingsAndOfflineModeAreStored() {
        // A fresh install: discovery on the KNX multicast address, NAT on, local, online.
        assertTrue(db.autoDiscoveryMode());
        assertEquals("224.0.23.12", db.getMulticastIP());
        assertEquals(2, db.getConnectionTimeout());
        assertTrue(db.isEnableNATMode());
        assertFalse(db.isRemoteConnection());
        assertFalse(db.isOffLineModeEnabled(app));

        // As ConfigActivity.saveUserConfig, then saveIpOrUrl once the remote host answered.
        User user = db.getUser();
        // The fields ConfigActivity.saveUserConfig writes, stored with one updateUser call.
        user.setGroupAddressDisplayStyle(GroupAddressStyle.TWO_LEVELS.ordinal());
        user.setAutoDiscovery(false);
        user.setUnicastIp("127.0.0.1");
        user.setNATMode(false);
        user.setConnectionTimeout(4);
        user.setHapticFeedback(false);
        db.updateUser(user);
        // Offline mode is written through its own method with the app context, not through the
        // User object.
        db.updateOffLineMode(true, app);
        // Re-reads the stored user, so the remote fields are set on the current copy before the
        // second updateUser.
        user = db.getUser();
        user.setRemoteConnection(true);
        user.setRemoteUrl("127.0.0.1");
        user.setRemotePort(3671);
        db.updateUser(user);
        // Switched through UISupport; isAutomaticAppearance on the helper reads the result back.
        UISupport.getInstance().updateAutoAppearance(false);

        // autoDiscoveryMode and isHapticFeedback read the store, the others the cached user.
        assertFalse(db.autoDiscoveryMode());
        assertFalse(db.isHapticFeedback());
        assertEquals("127.0.0.1", db.getUnicastIp());
        assertEquals(GroupAddressStyle.TWO_LEVELS.ordinal(), db.getGroupAddressStyle());
        assertFalse(db.isEnableNATMode());
        assertEquals(4, db.getConnectionTimeout());
        assertTrue(db.isRemoteConnection());
        assertEquals("127.0.0.1", db.getRemoteUrl());
        assertEquals(3671, db.getRemotePort());
        assertFalse(db.isAutomaticAppearance());
        assertTrue(db.isOffLineModeEnabled(app));
        // Shows the flag can be turned off again, not only set once.
        db.updateOffLineMode(false, app);
        assertFalse(db.isOffLineModeEnabled(app));
    }

    @Test
    public void importingScreenshotDataKeepsTheUserSettings() {
        AppTestSupport.pointGatewayAtLoopback();
        // Imports three empty lists; the user's settings must survive it.
        db.importScreenshotData(new ImportScreenshotsData(new ArrayList<>(), new ArrayList<>(), new ArrayList<>()), app);
        // An appearance change made after the import must still be stored.
        db.updateAutoAppearance(false);
        assertEquals("127.0.0.1", db.getUnicastIp());
        assertFalse(db.isAutomaticAppearance());
    }

    @Test
    public void thePasswordIsCheckedAndFiveWrongEntriesLockFor16Minutes() {
        // No password set: any entry passes.
        assertFalse(db.isSecurityEnabled());
        assertTrue(db.isValidPassword("anything"));
        // A fresh store allows 5 tries.
        assertEquals(5, db.getRetries());

        // SecurityActivity saves the switch and the new password.
        db.updateSettingsPassword(true, "secret12");
        assertTrue(db.isSecurityEnabled());
        // The stored value must differ from the entered text, yet the checks below still accept
        // the right password.
        assertNotEquals("the password is stored hashed", "secret12", db.getSecurity().getSettingsPassword());
        assertTrue(db.isValidPassword("secret12"));
        assertFalse(db.isValidPassword("secret13"));

        // SecurityDialogOkAction counts each wrong entry down; at 0 UISupport shows the minutes left.
        for (int left = 4; left >= 0; left--) {
            db.updateBadPasswordRetries();
            assertEquals(left, db.getRetries());
        }
        int minutes = db.minutesToNextRetries();
        // Both 15 and 16 are accepted, so a minute boundary passing between the fifth wrong entry
        // and this read does not fail the test.
        assertTrue("minutes " + minutes, minutes == 15 || minutes == 16);
        // The right password gives the 5 tries back.
        db.resetBadPasswordRetries();
        assertEquals(5, db.getRetries());

        // Switching protection off accepts any entry again.
        db.updateSettingsPassword(false, "");
        assertFalse(db.isSecurityEnabled());
        // With protection off, even the earlier wrong password passes.
        assertTrue(db.isValidPassword("secret13"));
    }

    @Test
    public void theSameDataIsReadBackAfterTheStoreIsReopened() throws Exception {
        Floor ground = newFloor("Ground");
        newFloor("First");
        Room living = newRoom("Living", ground);
        newRoom("Hall", ground);
        KNXControl lamp = newControl("Lamp", living, "1/1/1", true);
        newControl("Blind", living, "1/1/2", false);
        // The lamp reports its state; a telegram on that address stamps it (as Connection does).
        int status = KnxUtils.getInstance().threeLevelAddressGroupToHex("1/1/4");
        KNXControl edited = db.getKnxControlById(lamp.getId());
        edited.setStatusForwarding(true);
        edited.setStatusForwardingGroupAddress(status);
        // Sorting off saves the forwarding settings without moving the lamp.
        db.createOrUpdateKNXControl(edited, false);
        // A one-bit value 1 on the status address updates only the control that forwards from it,
        // and the call returns that control's id.
        assertEquals(asList(lamp.getId()), db.updateKnxData(KNXControl.KNXType.OneBit.getType(), 1, "", status));
        // The timestamp set by updateKnxData; it must come back to the millisecond.
        long stamped = db.getKnxControlById(lamp.getId()).getDateLastControlUpdate().getTime();
        AppTestSupport.pointGatewayAtLoopback();
        db.updateOffLineMode(true, app);
        db.updateSettingsPassword(true, "secret12");
        // Five wrong entries use up every try and set the lock time read below.
        for (int i = 0; i < 5; i++) db.updateBadPasswordRetries();
        long lockedUntil = db.getSecurity().getNextRetries().getTime();

        // Snapshots taken as strings before the reopen, compared field for field afterwards.
        String floors = db.getFloors().toString();
        String rooms = db.getRooms().toString();
        String controls = db.getAllKNXControls().toString();
        String user = db.getUser().toString();

        // The app starts again: the Application opens the store, MainActivity migrates.
        Field instance = DataBaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DataBaseHelper.initializeDataBase(app);
        db = DataBaseHelper.getInstance();
        db.makeCustomMigration(app);

        // Migration on an up-to-date store leaves the schema at the last version.
        assertEquals(DataBaseHelper.DATABASE_SCHEMA_LAST_VERSION, db.getDbSchemaVersion());
        assertEquals(floors, db.getFloors().toString());
        assertEquals(rooms, db.getRooms().toString());
        assertEquals(controls, db.getAllKNXControls().toString());
        assertEquals(user, db.getUser().toString());
        assertEquals(stamped, db.getKnxControlById(lamp.getId()).getDateLastControlUpdate().getTime());
        assertEquals(asList("Lamp"), controlNames(FAVOURITES));
        assertTrue(db.isOffLineModeEnabled(app));

        Security security = db.getSecurity();
        assertEquals(lockedUntil, security.getNextRetries().getTime());
        // The lock survives the reopen: retries stay at 0 and the lock time is unchanged.
        assertEquals(0, security.getRetries());
        assertTrue(db.isValidPassword("secret12"));
        assertFalse(db.isValidPassword("secret13"));
    }
}
