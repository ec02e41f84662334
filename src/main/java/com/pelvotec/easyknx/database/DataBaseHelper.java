/*
 * Wraps one Realm database for the app and keeps floors, rooms, KNX controls, a single
 * user-settings record and a single security record in it, plus a few flags in SharedPreferences.
 * initializeDataBase must run once to open the Realm and load or create the user. After that,
 * getInstance hands out the same object, and every database call goes through its one Realm
 * handle, so callers must stay on the thread that initialized it. Readers return detached copies
 * that callers edit and then pass back to a createOrUpdate method, which writes each one in its
 * own transaction. Import, screenshot import and rebuild wipe every table through deleteAllData
 * before writing new rows. makeCustomMigration and the V1_6_0 steps convert old user preferences
 * and per-control config strings into the current records.
 */
package com.pelvotec.easyknx.database;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.model.GroupAddressStyle;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.dataProvider.KnxItemsDataProvider;
import com.pelvotec.easyknx.helpers.ImportExportDataHelper;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.helpers.RepresentationHelper;
import com.pelvotec.easyknx.models.AbstractFloorsAndRoomsDataProvider;
import com.pelvotec.easyknx.models.Floor;
import com.pelvotec.easyknx.models.ImportExportDataBase;
import com.pelvotec.easyknx.models.ImportScreenshotsData;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.KnxItemDataInfo;
import com.pelvotec.easyknx.models.Room;
import com.pelvotec.easyknx.models.Security;
import com.pelvotec.easyknx.models.User;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DataBaseHelper {
    private static final String TAG = DataBaseHelper.class.getSimpleName();
    /**
     * Passed as the enable flag of the regularPrint call in initializeDataBase; the errorPrint
     * calls elsewhere don't take it.
     */
    private static final boolean logEnable = false;

    /**
     * File name handed to the Realm configuration; a different name would open a different
     * database file with none of the stored data.
     */
    private static final String DATABASE_NAME = "easyknx.realm";
    /**
     * Stays null until initializeDataBase runs, so getInstance returns null before that.
     */
    private static DataBaseHelper instance;

    /**
     * Written into the Realm configuration; Realm runs the migration object given in the
     * constructor when the file on disk carries a lower version. makeCustomMigration also compares
     * the configuration's version against this constant, which equals the 1.8.0 value.
     */
    static final int DATABASE_SCHEMA_LAST_VERSION = 15;
    /**
     * Schema numbers tied to app releases; they are not consecutive (11 jumps to 13), so compare
     * against these constants rather than counting versions.
     */
    static final int DATABASE_SCHEMA_VERSION_KNX_1_0_0 = 1;
    private static final int DATABASE_SCHEMA_VERSION_KNX_1_4_6 = 9;
    public static final int DATABASE_SCHEMA_VERSION_KNX_1_5_0 = 10;
    public static final int DATABASE_SCHEMA_VERSION_KNX_1_6_0_BETA = 11;
    public static final int DATABASE_SCHEMA_VERSION_KNX_1_6_0 = 13;
    public static final int DATABASE_SCHEMA_VERSION_KNX_1_7_0 = 14;
    public static final int DATABASE_SCHEMA_VERSION_KNX_1_8_0 = 15;

    /**
     * The only Realm handle, opened in the constructor and not closed here. The lambdas given to
     * executeTransaction receive a parameter also named realm, which is this same instance.
     */
    private Realm realm;
    /**
     * Detached copy of the stored User, used as a cache. getUser and most setting getters read it
     * instead of querying, so user writes go through updateUser or migrateTo1_5_0 to keep it in
     * step. deleteAllData sets it to null.
     */
    private User currentUser;

    /**
     * Realm.init must come before the configuration is built, and getCurrentUser must come after
     * the Realm is opened. On a fresh file getCurrentUser inserts a default User, so a user row
     * exists from then on unless that insert fails.
     */
    private DataBaseHelper(Application application) {
        Realm.init(application);
        RealmConfiguration config = new RealmConfiguration.Builder()
                .name(DATABASE_NAME)
                .schemaVersion(DATABASE_SCHEMA_LAST_VERSION)
                .migration(new DataBaseMigrationHelper(application))
                .allowWritesOnUiThread(true)
                .build();
        // Opening with this configuration is where a pending schema migration runs, before any
        // query in this class.
        realm = Realm.getInstance(config);
        currentUser = getCurrentUser();
    }

    /**
     * Only the first call creates the helper; later calls keep it and ignore their application
     * argument.
     */
    public static void initializeDataBase(Application application){
        Logger.getInstance().regularPrint(logEnable, TAG,"initializeDataBase");
        if(instance == null){
            instance = new DataBaseHelper(application);
        }
    }

    /**
     * Returns null until initializeDataBase has run.
     */
    public static DataBaseHelper getInstance(){
        return instance;
    }

    /**
     * Reports the schema version stored in the open file; buildAutoBackup puts this number into
     * the backup file name.
     */
    public long getDbSchemaVersion() {
        return realm.getVersion();
    }

    /*
    * Get ALL floors registered in DataBase.
    * @return List<Floor>
    * */
    public List<Floor> getAllFloors(){
        // Unlike getFloors, this keeps storage order. copyFromRealm detaches the rows, so callers
        // may change them outside a transaction. Any exception is logged and becomes a null
        // return, so callers handle null as well as an empty list.
        RealmResults<Floor> realmResults = null;
        try{
            realmResults = realm.where(Floor.class).findAll();
            return realm.copyFromRealm(realmResults);
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getAllFloors", exception.getLocalizedMessage());
        }
        return null;
    }

    /*
     * Get ALL rooms registered in DataBase.
     * @return List<Room>
     * */
    public List<Room> getAllRooms(){
        // Same pattern as getAllFloors for rooms of every floor, unsorted. The result includes the
        // room created by createFavoriteRoom, because that is an ordinary Room row. Returns null
        // on failure.
        RealmResults<Room> realmResults = null;
        try{
            realmResults = realm.where(Room.class).findAll();
            return realm.copyFromRealm(realmResults);
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getAllRooms", exception.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Every control of every room as detached copies, unsorted; returns null on failure.
     */
    public List<KNXControl> getAllKNXControls(){
        RealmResults<KNXControl> realmResults = null;
        try{
            realmResults = realm.where(KNXControl.class).findAll();
            return realm.copyFromRealm(realmResults);
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getAllKNXControls", exception.getLocalizedMessage());
        }
        return null;
    }

    /***********************
     *            FLOORS                       *
     ***********************/
    /*
     * Create-Add a floor if not exists. Update it otherwise.
     * @param Floor. sortAfter. If true, the stored floors are renumbered by their order before saving.
     * */
    public void createOrUpdateFloor(Floor floor, boolean sortAfter){
        // The renumbering runs in its own transaction before the write, so it covers only floors
        // already stored, and the passed floor is then written with its own order unchanged.
        // Example: stored orders 2, 5, 9 become 1, 2, 3, and a new floor passed with order 4 is
        // saved as 4 after them. copyToRealmOrUpdate replaces any row with the same primary key.
        try{
            if(sortAfter)
                sortFloors();
            realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(floor));
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "createOrUpdateFloor", exception.getLocalizedMessage());
        }
    }

    /*
     * Renumber the floors by order ASC.
     */
    private void sortFloors() {
        // Renumbers every floor from 1 in its current ascending order, which closes gaps left by
        // deletions. setOrder changes managed rows, which is why it runs inside executeTransaction
        // while the query runs before it.
        try{
            RealmResults<Floor> realmResults = realm.where(Floor.class).sort("order", Sort.ASCENDING).findAll();
            realm.executeTransaction(realm -> {
                int order = 1;
                for(Floor floor: realmResults){
                    floor.setOrder(order);
                    order++;
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "sortFloors", exception.getLocalizedMessage());
        }
    }

    /*
     * Get ALL floors registered in DataBase.
     * @return List<Floor>
     * */
    public List<Floor> getFloors(){
        // Sorted ascending by order, the field that sortFloors and updateAllDataFromFloorsAndRooms
        // maintain. An empty list means no floors; null means the query failed.
        RealmResults<Floor> realmResults = null;
        try{
            realmResults = realm.where(Floor.class).sort("order", Sort.ASCENDING).findAll();
            return realm.copyFromRealm(realmResults);
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getFloors", exception.getLocalizedMessage());
        }
        return null;
    }

    /*
     * Get a floor by its id.
     * @return Floor
     * */
    public Floor getFloorById(String id) {
        // Returns a detached copy of the first match. Null means either that nothing matched or
        // that a logged failure happened.
        Floor floor = null;
        try{
            Floor realmFloor = realm.where(Floor.class).contains("id", id).findFirst();
            if(realmFloor != null){
                floor = realm.copyFromRealm(realmFloor);
            }
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getFloorById", exception.getLocalizedMessage());
        }
        return floor;
    }

    /***********************
     *             ROOMS                        *
     ***********************/
    /*
     * Create-Add a room if not exists. Update it otherwise.
     * @param Room. sortAfter. If true, the rooms of its floor are renumbered by their order before saving.
     * */
    public void createOrUpdateRoom(Room room, boolean sortAfter){
        // The renumbering uses the floorId carried by the passed room. For a room being moved,
        // that renumbers the stored rooms of the destination floor, not of the floor it leaves.
        try{
            if(sortAfter){
                sortRoomsInFloor(room.getFloorId());
            }
            realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(room));
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "createOrUpdateRoom", exception.getLocalizedMessage());
        }
    }

    /*
     * Get ALL rooms.
     * @return List<Room>
     * */
    public List<Room> getRooms(){
        // Rooms of all floors in one list sorted by order. Each floor numbers its rooms
        // separately, so rooms from different floors interleave in the result.
        RealmResults<Room> realmResults = null;
        try{
            realmResults = realm.where(Room.class).sort("order", Sort.ASCENDING).findAll();
            return realm.copyFromRealm(realmResults);
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getRooms", exception.getLocalizedMessage());
        }
        return null;
    }

    /*
     * Get ALL Rooms by a FloorId registered in DataBase.
     * @return List<Room>
     * */
    public List<Room> getRoomsByFloor(String floorId) {
        // Rooms of one floor in ascending order. An empty list means the floor has no rooms; null
        // means the query failed.
        RealmResults<Room> realmResults = null;
        try{
            realmResults = realm.where(Room.class).contains("floorId", floorId).sort("order", Sort.ASCENDING).findAll();
            return realm.copyFromRealm(realmResults);
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getRoomsByFloor", exception.getLocalizedMessage());
        }
        return null;
    }

    /*
     * Get a Room by its id.
     * @return Room
     * */
    public Room getRoomById(String id) {
        // Same lookup as getFloorById: a detached copy of the first match, or null when nothing
        // matches or the query throws.
        Room room = null;
        try{
            Room realmRoom = realm.where(Room.class).contains("id", id).findFirst();
            if(realmRoom != null){
                room = realm.copyFromRealm(realmRoom);
            }
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getRoomById", exception.getLocalizedMessage());
        }
        return room;
    }

    /*
     * Renumber the Rooms in Floor by order ASC.
     * @param String
     */
    private void sortRoomsInFloor(String floorId) {
        // Same renumbering as sortFloors, limited to one floor. Example: rooms stored with orders
        // 0, 1, 2 by updateAllDataFromFloorsAndRooms become 1, 2, 3.
        try{
            RealmResults<Room> realmResults = realm.where(Room.class).contains("floorId", floorId).sort("order", Sort.ASCENDING).findAll();
            realm.executeTransaction(realm -> {
                int order = 1;
                for(Room room: realmResults){
                    room.setOrder(order);
                    order++;
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "sortRoomsInFloor", exception.getLocalizedMessage());
        }
    }

    /***********************
     *               FLOORS-ROOMS                    *
     ***********************/
    /*
     * Update ALL data base records from Floors and Rooms
     * @param  List<Pair<AbstractFloorsAndRoomsDataProvider.GroupData, List<AbstractFloorsAndRoomsDataProvider.ChildData>>>
     * */
    public void updateAllDataFromFloorsAndRooms(List<Pair<AbstractFloorsAndRoomsDataProvider.GroupData, List<AbstractFloorsAndRoomsDataProvider.ChildData>>> groupDataChildDataList) {
        //update order
        for (int i=0; i < groupDataChildDataList.size(); i++) {
            // The list index drives the new order: floor i gets order i + 1. A pair with a null
            // side is skipped but still uses up its index, so a list of A, an incomplete pair,
            // then B stores A as 1 and B as 3.
            Pair<AbstractFloorsAndRoomsDataProvider.GroupData, List<AbstractFloorsAndRoomsDataProvider.ChildData>> pairGroupData = groupDataChildDataList.get(i);
            if(pairGroupData.first==null || pairGroupData.second==null){
                continue;
            }
            // getFloorById returns a detached copy, so setOrder changes nothing stored until
            // createOrUpdateFloor writes it back. Passing false skips renumbering because the loop
            // assigns the orders itself.
            Floor floor = getFloorById(pairGroupData.first.getDbId());
            floor.setOrder(i+1);
            createOrUpdateFloor(floor, false);

            List<AbstractFloorsAndRoomsDataProvider.ChildData> childDataList = pairGroupData.second;
            for (int j=0; j < childDataList.size(); j++) {
                AbstractFloorsAndRoomsDataProvider.ChildData childData = childDataList.get(j);
                // Each room is given the floor it is listed under, which is how a room placed in
                // another group moves to that floor, and its 0-based position j becomes its order.
                // Every save is a separate transaction, so a failure part way leaves the earlier
                // rows updated.
                Room room = getRoomById(childData.getDbId());
                room.setFloorId(floor.getId());
                room.setOrder(j);
                createOrUpdateRoom(room, false);
            }
        }
    }

    /**
     * Deletes everything in one transaction: the controls of each room first, then the rooms, then
     * the floor. Realm cancels executeTransaction when the block throws, so either all of it goes
     * or nothing does, and the error is logged. The rooms are read for their ids before they are
     * removed.
     */
    public void deleteFloorById(String floorId){
        try{
            realm.executeTransaction(realm -> {
                RealmResults<Room> realmResultsRooms = realm.where(Room.class).contains("floorId", floorId).findAll();
                for(Room room: realmResultsRooms){
                    RealmResults<KNXControl> realmResultsKNXItems = realm.where(KNXControl.class).contains("roomId", room.getId()).findAll();
                    realmResultsKNXItems.deleteAllFromRealm();
                }
                realmResultsRooms.deleteAllFromRealm();
                RealmResults<Floor> realmResultsFloors = realm.where(Floor.class).contains("id", floorId).findAll();
                realmResultsFloors.deleteAllFromRealm();
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "deleteFloorById", exception.getLocalizedMessage());
        }
    }

    /**
     * Same cascade as deleteFloorById for a single room: its controls are deleted first, then the
     * room, in one transaction.
     */
    public void deleteRoomById(String roomId){
        try{
            realm.executeTransaction(realm -> {
                RealmResults<Room> realmResultsRooms = realm.where(Room.class).contains("id", roomId).findAll();
                for(Room room: realmResultsRooms){
                    RealmResults<KNXControl> realmResultsKNXItems = realm.where(KNXControl.class).contains("roomId", room.getId()).findAll();
                    realmResultsKNXItems.deleteAllFromRealm();
                }
                realmResultsRooms.deleteAllFromRealm();
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "deleteRoomById", exception.getLocalizedMessage());
        }
    }

    /**
     * Removes only the control; room and floor rows are untouched. An id that matches nothing
     * deletes nothing.
     */
    public void deleteKNXItemById(String knxItemId) {
        try{
            realm.executeTransaction(realm -> {
                RealmResults<KNXControl> realmResults = realm.where(KNXControl.class).contains("id", knxItemId).findAll();
                realmResults.deleteAllFromRealm();
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "deleteKNXItemById", exception.getLocalizedMessage());
        }
    }

    /**
     * Clears only the favorite flag. favoritePosition is left as stored and the remaining
     * favorites are not renumbered, unlike updateFavoriteKNXItemInDB, which calls
     * sortFavoritesKNXItems afterwards.
     */
    public void deleteFavoriteKNXItemInDB(String knxItemId) {
        try{
            realm.executeTransaction(realm -> {
                RealmResults<KNXControl> realmResults = realm.where(KNXControl.class).contains("id", knxItemId).findAll();
                for(KNXControl knxControl: realmResults){
                    knxControl.setFavorite(false);
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "deleteFavoriteKNXItemInDB", exception.getLocalizedMessage());
        }
    }

    /***********************
     *                   KNXControls                *
     * ***********************/
    /*
     * Update ALL data base records from KNXControls
     * @param List<KnxItemsDataProvider.KNXItemConcreteData> knxItems
     * */
    public void updateAllDataFromKNXItems(List<KnxItemsDataProvider.KNXItemConcreteData> knxItems) {
        // Writes each control's list index as its order, starting at 0, with one transaction per
        // control. The control is re-read by id, so only order changes and other edits held in the
        // list item are not saved here.
        for (int i=0; i < knxItems.size(); i++) {
            KnxItemsDataProvider.KNXItemConcreteData knxItemConcreteData = knxItems.get(i);
            KNXControl knxControl = getKnxControlById(knxItemConcreteData.getKnxControl().getId());
            knxControl.setOrder(i);
            createOrUpdateKNXControl(knxControl, false);
        }
    }

    /*
     * Update ALL data base records from KNXControls favorite position
     * @param List<KnxItemsDataProvider.KNXItemConcreteData> knxItems
     * */
    public void updateAllFavoritesInDB(List<KnxItemsDataProvider.KNXItemConcreteData> knxItems) {
        // Same as updateAllDataFromKNXItems but for favoritePosition. The first favorite in the
        // list gets 0, whereas sortFavoritesKNXItems numbers from 1.
        for (int i=0; i < knxItems.size(); i++) {
            KnxItemsDataProvider.KNXItemConcreteData knxItemConcreteData = knxItems.get(i);
            KNXControl knxControl = getKnxControlById(knxItemConcreteData.getKnxControl().getId());
            knxControl.setFavoritePosition(i);
            createOrUpdateKNXControl(knxControl, false);
        }
    }

    /*
     * Know if there are registered floors in DataBase.
     * @return Boolean. true if there are one or more floor on DataBase. false otherwise.
     * */
    public boolean thereIsFloors() {
        try{
            // Runs findAll only to test for emptiness. A failed query reports false, the same as
            // an empty table.
            return !realm.where(Floor.class).findAll().isEmpty();
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "thereIsFloors", exception.getLocalizedMessage());
        }
        return false;
    }

    /*
     * Know if there are registered knxItems in DataBase for a given roomId.
     * @return Boolean. true if there are one or more knxItems in that room.
     * */
    public boolean thereIsKNXItemsForRoomId(String roomId) {
        try{
            RealmResults<KNXControl> realmResults = realm.where(KNXControl.class).contains("roomId", roomId).findAll();
            // Any failure reports false, the same as a room without controls.
            return !realmResults.isEmpty();
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "thereIsKNXItemsForRoomId", exception.getLocalizedMessage());
        }
        return false;
    }


    /*
     * Create-Add a knxControl if not exists. Update it otherwise.
     * @param KNXControl. sortAfter. If true, the controls of its room are renumbered by their order before saving.
     * */
    public void createOrUpdateKNXControl(KNXControl knxControl, boolean sortAfter){
        // Renumbers the controls already stored in the passed control's room, then writes the
        // passed control with its own order. Example: stored orders 0, 3, 4 become 1, 2, 3, and a
        // new control sent with order 4 lands last.
        try{
            if(sortAfter){
                sortKNXItemsInRoom(knxControl.getRoomId());
            }
            realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(knxControl));
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "createOrUpdateKNXControl", exception.getLocalizedMessage());
        }
    }

    /*
     * Sort the KNXControl in Room by order ASC.
     * @param String
     */
    private void sortKNXItemsInRoom(String roomId) {
        // Gives the room's controls orders 1, 2, 3 and so on in their current ascending order,
        // closing gaps left by deletions.
        try{
            RealmResults<KNXControl> realmResults = realm.where(KNXControl.class).contains("roomId", roomId).and().sort("order", Sort.ASCENDING).findAll();
            realm.executeTransaction(realm -> {
                int order = 1;
                for(KNXControl knxControl: realmResults){
                    knxControl.setOrder(order);
                    order++;
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "sortKNXItemsInRoom", exception.getLocalizedMessage());
        }
    }

    /*
     * Sort the KNXControl Favorites by position ASC.
     */
    public void sortFavoritesKNXItems() {
        // Only controls flagged isFavorite are renumbered, from 1 in ascending favoritePosition;
        // unflagged controls keep whatever position value they had.
        try{
            RealmResults<KNXControl> realmResults = realm.where(KNXControl.class).equalTo("isFavorite", true).sort("favoritePosition", Sort.ASCENDING).findAll();
            realm.executeTransaction(realm -> {
                int order = 1;
                for(KNXControl knxControl: realmResults){
                    knxControl.setFavoritePosition(order);
                    order++;
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "sortFavoritesKNXItems", exception.getLocalizedMessage());
        }
    }

    /*
     * Get knxItems from a room Id.
     * @param String roomId
     * @return List<KNXControl>
     * */
    public List<KNXControl> getKNXItemsByRoomId(String roomId) {
        RealmResults<KNXControl> realmResults;
        try{
            // This is the id createFavoriteRoom gives its room. For that id the result is every
            // favorite control from any room in favoritePosition order, not the controls whose
            // roomId matches. A null roomId throws here and ends in the logged null return.
            if(roomId.equals("00000000-0000-0000-0000-000000000000")) {
                realmResults = realm.where(KNXControl.class).equalTo("isFavorite", true).sort("favoritePosition", Sort.ASCENDING).findAll();
                return realm.copyFromRealm(realmResults);
            }
            // Ordinary rooms are sorted by order, the field kept by sortKNXItemsInRoom and
            // updateAllDataFromKNXItems.
            realmResults = realm.where(KNXControl.class).contains("roomId", roomId).sort("order", Sort.ASCENDING).findAll();
            return realm.copyFromRealm(realmResults);
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getKNXItemsByRoomId", exception.getLocalizedMessage());
        }
        return null;
    }

    /*
     * Get a knxControl by its id.
     * @param String knxControlId
     * @result KNXControl
     * */
    public KNXControl getKnxControlById(String knxControlId) {
        // Returns a detached copy of the first matching control, or null when none matches or the
        // query fails.
        KNXControl knxControl = null;
        try{
            KNXControl realmKnxControl = realm.where(KNXControl.class).contains("id", knxControlId).findFirst();
            if(realmKnxControl != null){
                knxControl = realm.copyFromRealm(realmKnxControl);
            }
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getKnxControlById", exception.getLocalizedMessage());
        }
        return knxControl;
    }

    /*
     * Update KnxItems by a given groupAddress.
     * @param int controlType
     * @param String stringValue
     * @result List<String>
     * */
    public List<String> updateKnxData(int controlType, long value, String stringValue, int groupAddress) {
        // Applies a value for one group address. Every control of the given type that forwards
        // status from that address gets the new numeric and string value, plus the current time as
        // its last update, all in one transaction. The returned ids tell the caller which items
        // changed; the list is empty when nothing matches.
        List<String> updatedKnxItems = new LinkedList<>();
        try{
            realm.executeTransaction(realm -> {
                RealmResults<KNXControl> realmResults = realm.where(KNXControl.class).equalTo("type", controlType).and().equalTo("statusForwarding", true).and().equalTo("statusForwardingGroupAddress", groupAddress).findAll();
                for(KNXControl knxControl: realmResults){
                    updatedKnxItems.add(knxControl.getId());
                    knxControl.setValue(value);
                    knxControl.setStringValue(stringValue);
                    // setKNXItemInRedMode clears this same field back to null.
                    knxControl.setDateLastControlUpdate(Calendar.getInstance().getTime());
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "updateKnxData", exception.getLocalizedMessage());
        }
        return updatedKnxItems;
    }

    /*
     * Import a dataDB with all entities information to DB to be the new data
     * @param ImportExportDataBase
     * */
    public void importData(ImportExportDataBase importExportDataBase) {
        //delete all rows from data base
        deleteAllData();

        //import data again
        importFloors(realm, importExportDataBase.getFloors());
        // deleteAllData has also wiped the User and Security rows and set currentUser to null.
        // Unlike importScreenshotData, this method does not write the user back. Floors, rooms and
        // controls are then written in three separate transactions, floors first.
        importRooms(realm, importExportDataBase.getRooms());
        importKnxItems(realm, importExportDataBase.getKnxItems());
    }

    /*
     * Import a list of floors to the given db
     * @param List<Floor>, Realm
     * */
    private void importFloors(Realm realmDB, List<Floor> floors) {
        // Opens its own transaction on the given Realm, so the caller must not already be inside
        // one. Rows whose primary key already exists are replaced, so with duplicate ids in the
        // list the last entry wins.
        realmDB.beginTransaction();
        for (Floor floor: floors) {
            realmDB.copyToRealmOrUpdate(floor);
        }
        realmDB.commitTransaction();
    }

    /*
     * Import a list of rooms to the given db
     * @param List<Room>, Realm
     * */
    private void importRooms(Realm realmDB, List<Room> rooms) {
        // Same pattern as importFloors, for rooms.
        realmDB.beginTransaction();
        for (Room room: rooms) {
            realmDB.copyToRealmOrUpdate(room);
        }
        realmDB.commitTransaction();
    }

    /*
     * Import a list of KNXControl to the given db
     * @param List<KNXControl>, Realm
     * */
    private void importKnxItems(Realm realmDB, List<KNXControl> knxItems) {
        // Same pattern as importFloors, for controls.
        realmDB.beginTransaction();
        for (KNXControl knxControl: knxItems) {
            realmDB.copyToRealmOrUpdate(knxControl);
        }
        realmDB.commitTransaction();
    }

    /*
      Clear the last update date of an item because it doesn't receive feedback
      @param KNXControl
     * */
    public void setKNXItemInRedMode(KNXControl knxControl){
        // Works on the managed object returned by the query, so the setter must sit between
        // beginTransaction and commitTransaction. A control whose id is not stored is left alone.
        try{
            KNXControl realmKnxControl = realm.where(KNXControl.class).contains("id", knxControl.getId()).findFirst();
            if(realmKnxControl != null){
                realm.beginTransaction();
                realmKnxControl.setDateLastControlUpdate(null);
                realm.commitTransaction();
            }
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "setKNXItemInRedMode", exception.getLocalizedMessage());
        }
    }

    public boolean canAddItems() {
        // Counts every stored control across all rooms and returns true while the count is below
        // 3. For example, 2 stored controls give true and 3 give false.
        RealmResults<KNXControl> items = realm.where(KNXControl.class).findAll();
        return items.size() < 3;
    }

    public void cleanDB() {
        try{
            // Deletes controls whose roomId names no stored room. Example: with rooms A and B and
            // controls in A and C, removeAll leaves only C, so the controls of C are deleted and
            // the others stay. The detached copies are used only to gather ids; the deletion runs
            // in one transaction.
            RealmResults<Room> roomsResults = realm.where(Room.class).findAll();
            List<Room> rooms = realm.copyFromRealm(roomsResults);
            RealmResults<KNXControl> knxControlsResults = realm.where(KNXControl.class).findAll();
            List<KNXControl> knxControls = realm.copyFromRealm(knxControlsResults);

            Set<String> roomsIds = new HashSet<>();
            Set<String> roomsControlsIds = new HashSet<>();

            for(Room room: rooms){
                roomsIds.add(room.getId());
            }
            for(KNXControl knxControl: knxControls){
                roomsControlsIds.add(knxControl.getRoomId());
            }

            // The orphans are checked whether or not removeAll removed anything, so they go also
            // when no control room id matches a real room.
            roomsControlsIds.removeAll(roomsIds);
            //the remaining ids belong to rooms that don't exist
            if(!roomsControlsIds.isEmpty()){
                //delete controls from rooms that don't exist
                realm.executeTransaction(realm -> {
                    for(String roomId: roomsControlsIds){
                        RealmResults<KNXControl> realmResultsKNXItems = realm.where(KNXControl.class).contains("roomId", roomId).findAll();
                        realmResultsKNXItems.deleteAllFromRealm();
                    }
                });
            }
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "cleanDB", exception.getLocalizedMessage());
        }
    }

    /*
    * delete all db data
    */
    private void deleteAllData() {
        // deleteAll empties every model class, including User and Security, not just floors, rooms
        // and controls. currentUser is nulled because it would otherwise still describe the
        // deleted row, so getUser returns null until updateUser or createInitData sets it again.
        // Nothing here catches exceptions, so they reach the caller.
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        currentUser = null;
    }

    /*
     * import new data coming from screenshot import
     * @param ImportScreenshotsData
     * @param Context
     * */
    void importScreenshotData(ImportScreenshotsData importScreenshotsData, Context context) {
        //delete all rows from data base, keeping the user's settings
        User user = currentUser;
        // The detached currentUser copy survives deleteAll, so saving a reference first and
        // writing it back with updateUser keeps the user's settings. The Security row is not
        // restored.
        deleteAllData();
        updateUser(user);

        //import data again
        importFloors(realm, importScreenshotsData.getFloors());
        importRooms(realm, importScreenshotsData.getRooms());
        importKnxItems(realm, importScreenshotsData.getKnxItems());

        //make changes needed to stay in v1.6.0
        migrateToV1_6_0(context);
    }

    /**
     * Returns the cache without querying; it is null after deleteAllData until a user is written
     * again.
     */
    public User getUser() {
        return currentUser;
    }

    /**
     * Reads the first User row as a detached copy. When the table is empty, it creates a default
     * User and stores it through updateUser, which also sets currentUser. Returns null only when
     * the query or copy throws.
     */
    private User getCurrentUser(){
        User user = null;
        try{
            User realmUser = realm.where(User.class).findFirst();
            if(realmUser != null){
                user = realm.copyFromRealm(realmUser);
            }
            else{
                user = new User();
                updateUser(user);
            }
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getCurrentUser", exception.getLocalizedMessage());
        }
        return user;
    }

    /**
     * Returns false both when no user is cached and when the stored flag is false.
     * makeCustomMigration uses this to decide whether migrateTo1_5_0 still has to run.
     */
    public boolean isUserDataUpdated() {
        User user = getUser();
        if(user == null){
            return false;
        }
        return user.isUserDataUpdated();
    }

    /***********************
     *             SharedPreferences              *
     ***********************/
    private static final String OFF_LINE_MODE = "OFF_LINE_MODE";

    public boolean isOffLineModeEnabled(Context context) {
        // Reads the same preferences file that holds NEED_MAKE_CUSTOM_MIGRATION; the value is
        // false when the key was never written.
        SharedPreferences sharedPreferences = context.getSharedPreferences(UISupport.USER_CONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(OFF_LINE_MODE, false);
    }

    /*
      Set Off-Line mode to know from wich data base the app gets the items.
      @param boolean offLineModeEnabled
      @param Context context
     * */
    public void updateOffLineMode(boolean offLineModeEnabled, Context context){
        // apply saves in the background but updates the in-memory value at once, so
        // isOffLineModeEnabled sees the new value immediately.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(UISupport.USER_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(OFF_LINE_MODE, offLineModeEnabled);
        prefsEditor.apply();
    }

    /**
     * Builds the User record from the settings formerly kept in SharedPreferences, using a default
     * for each missing key; haptic feedback is always switched on. setUserDataUpdated(true) is
     * what stops makeCustomMigration from running this again.
     */
    public void migrateTo1_5_0(Context context) {
        //importing data from shared preferences
        User user = new User();
        SharedPreferences sharedPreferences = context.getSharedPreferences(UISupport.USER_CONFIG, Context.MODE_PRIVATE);
        user.setAutoDiscovery(sharedPreferences.getBoolean(UISupport.AUTO_DISCOVERY, true));
        user.setMulticastIp(sharedPreferences.getString(UISupport.USER_MULTICAST_IP, KnxValues.DEFAULT_GATEWAY_IP_MULTICAST));
        user.setUnicastIp(sharedPreferences.getString(UISupport.LOCAL_IP, ""));
        user.setRemoteConnection(sharedPreferences.getBoolean(UISupport.REMOTE_CONNECTION, false));
        user.setRemoteUrl(sharedPreferences.getString(UISupport.REMOTE_CONNECTION_URL, ""));
        user.setRemotePort(sharedPreferences.getInt(UISupport.REMOTE_CONNECTION_PORT, KnxValues.DEFAULT_REMOTE_PORT));
        user.setConnectionTimeout(sharedPreferences.getInt(UISupport.TIMEOUT_CONNECTION, KnxValues.DEFAULT_TIMEOUT_CONNECTION));
        // The stored style string becomes an enum ordinal through getUserGroupAddressStyle.
        user.setGroupAddressDisplayStyle(getUserGroupAddressStyle(sharedPreferences.getString(UISupport.USER_GROUP_ADDRESS_STYLE, UISupport.DEFAULT_GROUP_ADDRESS_STYLE)));
        user.setHapticFeedback(true);
        user.setAutomaticAppearance(sharedPreferences.getBoolean(UISupport.AUTO_APPEARANCE, true));
        user.setAutomaticAppearanceLight(sharedPreferences.getBoolean(UISupport.LIGHT_MODE, true));
        user.setUserDataUpdated(true);

        try{
            // The cache takes the new user only after a successful write; on failure the error is
            // logged and currentUser keeps its old value.
            realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(user));
            currentUser = user;
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "migrateTo1_5_0", exception.getLocalizedMessage());
        }
    }

    /**
     * Compares the string with each style's visual type. Any string matching neither FREE nor
     * TWO_LEVELS becomes THREE_LEVELS, so the result is always one of the three ordinals.
     */
    private int getUserGroupAddressStyle(String selectedGroupAddressDisplayStyle) {
        if(GroupAddressStyle.FREE.getVisualType().equals(selectedGroupAddressDisplayStyle)){
            return GroupAddressStyle.FREE.ordinal();
        }
        if(GroupAddressStyle.TWO_LEVELS.getVisualType().equals(selectedGroupAddressDisplayStyle)){
            return GroupAddressStyle.TWO_LEVELS.ordinal();
        }
        return GroupAddressStyle.THREE_LEVELS.ordinal();
    }

    /**
     * Unlike the getters below, this queries the database on each call through getCurrentUser,
     * which also inserts a default user if the table is empty.
     */
    public boolean autoDiscoveryMode() {
        User user = getCurrentUser();
        if(user != null){
            return user.isAutoDiscovery();
        }
        return false;
    }

    /**
     * This getter and the ones after it read the cached user and fall back to a fixed value when
     * it is null, for example after deleteAllData.
     */
    public String getMulticastIP() {
        User user = getUser();
        if(user != null){
            return user.getMulticastIp();
        }
        return "";
    }

    public String getUnicastIp() {
        User user = getUser();
        if(user != null){
            return user.getUnicastIp();
        }
        return "";
    }

    public boolean isRemoteConnection() {
        User user = getUser();
        if(user != null){
            return user.isRemoteConnection();
        }
        return false;
    }

    public String getRemoteUrl() {
        User user = getUser();
        if(user != null){
            return user.getRemoteUrl();
        }
        return "";
    }

    /**
     * With no user, it falls back to the same default port that migrateTo1_5_0 uses when the
     * preference is missing.
     */
    public int getRemotePort() {
        User user = getUser();
        if(user != null){
            return user.getRemotePort();
        }
        return KnxValues.DEFAULT_REMOTE_PORT;
    }

    public int getConnectionTimeout() {
        User user = getUser();
        if(user != null){
            return user.getConnectionTimeout();
        }
        // The default timeout used when no user is available, the same default migrateTo1_5_0
        // uses.
        return KnxValues.DEFAULT_TIMEOUT_CONNECTION;
    }

    public boolean isAutomaticAppearance() {
        User user = getUser();
        if(user != null){
            return user.isAutomaticAppearance();
        }
        return false;
    }

    public boolean isAutomaticAppearanceLight() {
        User user = getUser();
        if(user != null){
            return user.isAutomaticAppearanceLight();
        }
        return false;
    }

    /**
     * Writes the user and then makes that same object the cache. Later changes to the object
     * therefore show through getUser before they are saved.
     */
    public void updateUser(User user) {
        try{
            realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(user));
            currentUser = user;
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "updateUser", exception.getLocalizedMessage());
        }
    }

    /**
     * Reports the ordinal stored by migrateTo1_5_0; with no user it reports THREE_LEVELS, the same
     * fallback getUserGroupAddressStyle uses.
     */
    public int getGroupAddressStyle() {
        User user = getUser();
        if(user != null){
            return user.getGroupAddressDisplayStyle();
        }
        return GroupAddressStyle.THREE_LEVELS.ordinal();
    }

    /**
     * Edits the cached detached user and then saves it. currentUser must not be null, so this must
     * not be called between deleteAllData and the next user write.
     */
    public void updateAutoAppearance(boolean isChecked) {
        currentUser.setAutomaticAppearance(isChecked);
        try{
            realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(currentUser));
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "updateAutoAppearance", exception.getLocalizedMessage());
        }
    }

    /**
     * Same as updateAutoAppearance, for the light-mode flag.
     */
    public void updateLightModeAppearance(boolean isChecked) {
        currentUser.setAutomaticAppearanceLight(isChecked);
        try{
            realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(currentUser));
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "updateLightModeAppearance", exception.getLocalizedMessage());
        }
    }

    /**
     * Creates the room whose id getKNXItemsByRoomId treats as the favorites list, and only when it
     * is missing, so the repeated calls from makeCustomMigration and createInitData add no
     * duplicate. The new room has only its id set; its other fields keep Room's defaults.
     */
    public void createFavoriteRoom() {
        try{
            Room favoriteRoom = realm.where(Room.class).contains("id", "00000000-0000-0000-0000-000000000000").findFirst();
            if(favoriteRoom==null){
                Room newFavoriteRoom = new Room();
                newFavoriteRoom.setId("00000000-0000-0000-0000-000000000000");
                try{
                    realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(newFavoriteRoom));
                }
                catch (Exception exception){
                    Logger.getInstance().errorPrint(TAG, "createFavoriteRoom", exception.getLocalizedMessage());
                }
            }
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "createFavoriteRoom", exception.getLocalizedMessage());
        }
    }

    public boolean existFavoriteControls() {
        // Returns true when at least one control anywhere is flagged as a favorite.
        RealmResults<KNXControl> items = realm.where(KNXControl.class).equalTo("isFavorite", true).findAll();
        return !items.isEmpty();
    }

    /**
     * Sets the favorite flag and position 0 in one transaction, then renumbers every favorite from
     * 1 in a second one. Example: favorites at 1 and 2 plus a newly flagged control at 0 become 1
     * for the new one, then 2 and 3. An unflagged control leaves the favorites query, and the
     * remaining favorites close the gap.
     */
    public void updateFavoriteKNXItemInDB(String knxItemId, boolean favorite) {
        try{
            realm.executeTransaction(realm -> {
                RealmResults<KNXControl> realmResults = realm.where(KNXControl.class).contains("id", knxItemId).findAll();
                for(KNXControl knxControl: realmResults){
                    knxControl.setFavoritePosition(0);
                    knxControl.setFavorite(favorite);
                }
            });
            sortFavoritesKNXItems();
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "updateFavoriteKNXItemInDB", exception.getLocalizedMessage());
        }
    }

    /**
     * With no user, NAT mode is reported as enabled, the opposite of the false fallbacks above.
     */
    public boolean isEnableNATMode() {
        User user = getUser();
        if(user != null){
            return user.isEnableNATMode();
        }
        return true;
    }

    /**
     * Expects a cached user; makeCustomMigration calls it at the latest schema version.
     */
    private void disableNATMode() {
        User user = getUser();
        user.setNATMode(false);
        updateUser(user);
    }

    /**
     * Caps the stored timeout at 4 when it is 5 or more: 8 becomes 4 and 3 stays 3. Only a changed
     * value is saved.
     */
    public void updateScanningTimeSettings() {
        User user = getUser();
        if(user.getConnectionTimeout() >= 5){
            user.setConnectionTimeout(4);
            updateUser(user);
        }
    }

    /*
     * Create a new Security Object
     */
    public void createSecuritySettings() {
        // Inserts a new Security with its default field values only when none is stored, so an
        // existing password and retry count survive repeated startup calls.
        Security security = getCurrentSecurity();
        if(security == null){
            realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(new Security()));
        }
    }

    /*
     * Update security settings to data base.
     * @param Security security
     * */
    public void updateSecuritySettings(Security security) {
        // Not wrapped in try, so an exception from the write reaches the caller.
        realm.executeTransaction(realm -> realm.copyToRealmOrUpdate(security));
    }

    /*
     * Know if app security is enabled or not.
     * @return boolean
     * */
    public boolean isSecurityEnabled() {
        // Reads the managed row directly; without a Security row, security counts as disabled.
        Security realmSecurity = realm.where(Security.class).findFirst();
        if(realmSecurity != null){
            return realmSecurity.isEnabled();
        }
        return false;
    }

    /*
     * Update password settings.
     * @param boolean enabled. If password is enabled or not.
     * @param String settingsPassword.
     * */
    public void updateSettingsPassword(boolean enabled, String settingsPassword) {
        // Only the hash from hashString is stored. An empty password is stored as an empty string
        // because hashString returns it unchanged. Nothing happens when no Security row exists.
        Security realmSecurity = getCurrentSecurity();
        if(realmSecurity != null){
            realmSecurity.setEnabled(enabled);
            realmSecurity.setSettingsPassword(hashString(settingsPassword));
            updateSecuritySettings(realmSecurity);
        }
    }

    /*
     * Get a SHA-256 hash of a string, Base64 encoded
     * @param String
     * @return String
     * */
    private String hashString(String oldString) {
        // Empty input is returned as is, so an empty entry in isValidPassword equals an empty
        // stored password without any hashing.
        if(oldString.isEmpty())
            return oldString;

        String newString = oldString;
        try {
            // SHA-256 gives 32 bytes, which Base64 turns into 44 characters. Base64.DEFAULT adds a
            // line break, which is stripped so the stored and compared strings match exactly.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(newString.getBytes(StandardCharsets.UTF_8));
            newString = Base64.encodeToString(hash, Base64.DEFAULT).replace("\n","");
        }
        catch (NoSuchAlgorithmException nsae){
            newString = "";
            Logger.getInstance().errorPrint(TAG, "hashString", nsae.getLocalizedMessage());
        }
        return newString;
    }

    /*
     * Know if a password is the correct app password.
     * @param String passwordEnteredByUser.
     * @return boolean
     * */
    public boolean isValidPassword(String passwordEnteredByUser) {
        if(isSecurityEnabled()){//if Security is NOT enabled, it returns always true because there is no password configured.
            // The entered text is hashed the same way as in updateSettingsPassword and compared
            // with the stored hash. If the Security row can't be read, the result is false.
            String passwordEnteredByUserHashed = hashString(passwordEnteredByUser);
            Security realmSecurity = getCurrentSecurity();
            if(realmSecurity != null){
                return realmSecurity.getSettingsPassword().equals(passwordEnteredByUserHashed);
            }
        }
        else
            return true;
        return false;
    }

    /**
     * Returns a detached copy, so changes need updateSecuritySettings to be saved.
     */
    public Security getSecurity(){
        return getCurrentSecurity();
    }

    /**
     * Null when no row exists or the read fails.
     */
    private Security getCurrentSecurity() {
        Security security = null;
        try{
            Security realmSecurity = realm.where(Security.class).findFirst();
            if(realmSecurity != null){
                security = realm.copyFromRealm(realmSecurity);
            }
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getCurrentSecurity", exception.getLocalizedMessage());
        }
        return security;
    }

    /**
     * Returns 0 when no Security row exists.
     */
    public int getRetries() {
        Security security = getCurrentSecurity();
        if(security != null){
            return security.getRetries();
        }
        return 0;
    }

    /**
     * Decrements the remaining tries and, at exactly 0, sets the lockout end 16 minutes ahead.
     * Example: after resetBadPasswordRetries sets 5, the fifth wrong entry reaches 0. A further
     * call would store -1 and leave the date unchanged.
     */
    public void updateBadPasswordRetries() {
        Security security = getCurrentSecurity();
        if(security != null){
            int retries = security.getRetries() - 1;
            security.setRetries(retries);
            updateSecuritySettings(security);
            if(retries == 0){
                updateNextRetriesDate();
            }
        }
    }

    /**
     * Restores 5 tries and leaves the lockout date as it is.
     */
    public void resetBadPasswordRetries() {
        Security security = getCurrentSecurity();
        if(security != null){
            security.setRetries(5);
            updateSecuritySettings(security);
        }
    }

    /**
     * Reads the row again after the caller's save, so the retry count just written is kept when
     * nextRetries is set to now plus 16 minutes.
     */
    private void updateNextRetriesDate() {
        Security security = getCurrentSecurity();
        if(security != null){
            Date currentDate = Calendar.getInstance().getTime();
            Calendar latest = Calendar.getInstance();
            latest.setTime(currentDate);
            latest.add(Calendar.MINUTE, 16);
            Date latestDate = latest.getTime();
            security.setNextRetries(latestDate);
            updateSecuritySettings(security);
        }
    }

    /**
     * Minutes from now until nextRetries, truncated toward zero by toMinutes: 15 min 59 s left
     * gives 15, 30 s left gives 0, and a time already past gives 0 or a negative count. Depends on
     * nextRetries having been set by updateNextRetriesDate.
     */
    public int minutesToNextRetries() {
        Security security = getCurrentSecurity();
        if(security != null){
            Date currentDate = Calendar.getInstance().getTime();
            Calendar latest = Calendar.getInstance();
            latest.setTime(currentDate);
            Date latestDate = latest.getTime();
            Date securityLatestDate = security.getNextRetries();
            long different = securityLatestDate.getTime() - latestDate.getTime();
            return (int) TimeUnit.MILLISECONDS.toMinutes(different);
        }
        return 0;
    }

    /*
     * @param Context
     * */
    public void migrateToV1_6_0(Context context) {
        // Each step selects controls by control type and returns early when there are none. Every
        // step except the one-bit indicators and pulse controls only touches controls whose
        // customConfig is still empty, so running this again leaves those already converted alone.
        // Each step commits its own transaction, so an error in one leaves the others applied.
        migrateEightBitsControlsToV1_6_0();
        migrateEightBitsIndicatorsToV1_6_0();
        migrateSixTeenBitsControlsToV1_6_0();
        migrateSixTeenBitsIndicatorsToV1_6_0();
        migrateThirtyTwoBitsIndicatorsToV1_6_0();
        migrateOneBitsControlsToV1_6_0(context);
        migrateOneBitsIndicatorsToV1_6_0(context);
        migratePulseControlToV1_6_0(context);
    }

    /*
     * move the old config of eight bits controls into the custom config
     * */
    private void migrateEightBitsControlsToV1_6_0() {
        // The query runs outside the try, so an exception there reaches the caller. Inside, a
        // non-numeric old config makes parseInt throw, which cancels the transaction and leaves
        // every control of this type unchanged.
        int controlType = KNXControl.KNXType.EightBits.getType();
        RealmResults<KNXControl> eightBitsControlRealmResults;
        eightBitsControlRealmResults = realm.where(KNXControl.class).equalTo("control", controlType).findAll();
        if(eightBitsControlRealmResults.isEmpty())
            return;
        try{
            realm.executeTransaction(realm -> {
                for(KNXControl knxControl: eightBitsControlRealmResults){
                    if(knxControl.getCustomConfig() == null || knxControl.getCustomConfig().isEmpty()){
                        String old_config = knxControl.getConfig();
                        if(knxControl.getConfig().isEmpty()){
                            old_config = "2";//default value of old format
                        }
                        // The parsed old config becomes the last constructor argument and the
                        // inverted flag becomes 1 or 0. The JSON goes into customConfig and config
                        // is emptied. Example: config "3" on an inverted control gives a config
                        // built from (false, "", 1, 3).
                        KNXControl.EightBitsControlConfig eightBitsControlConfig = new KNXControl.EightBitsControlConfig(false, "", knxControl.isInverted() ? 1 : 0, Integer.parseInt(old_config));
                        String custom_config = new Gson().toJson(eightBitsControlConfig);
                        knxControl.setCustomConfig(custom_config);
                        knxControl.setConfig("");
                    }
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "migrateEightBitsControlsToV1_6_0", exception.getLocalizedMessage());
        }
    }

    /*
     * move the old config of eight bits indicators into the custom config
     * */
    private void migrateEightBitsIndicatorsToV1_6_0() {
        // Same conversion as the eight-bit controls, but there is no old config value to parse;
        // only the inverted flag is carried over.
        int controlType = KNXControl.KNXControlType.EightBitsIndicator.getType();
        RealmResults<KNXControl> eightBitsIndicatorRealmResults;
        eightBitsIndicatorRealmResults = realm.where(KNXControl.class).equalTo("control", controlType).findAll();
        if(eightBitsIndicatorRealmResults.isEmpty())
            return;
        try{
            realm.executeTransaction(realm -> {
                for(KNXControl knxControl : eightBitsIndicatorRealmResults){
                    if(knxControl.getCustomConfig() == null || knxControl.getCustomConfig().isEmpty()){
                        KNXControl.EightBitsIndicatorConfig eightBitsIndicatorConfig = new KNXControl.EightBitsIndicatorConfig(false, "", knxControl.isInverted() ? 1 : 0);
                        String custom_config = new Gson().toJson(eightBitsIndicatorConfig);
                        knxControl.setCustomConfig(custom_config);
                        knxControl.setConfig("");
                    }
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "migrateEightBitsIndicatorsToV1_6_0", exception.getLocalizedMessage());
        }
    }

    /*
     * set SixTeen bits controls to Numeric type
     * and the custom config (needs to be migrated)
     * */
    private void migrateSixTeenBitsControlsToV1_6_0() {
        // Besides building the custom config, this switches each converted control to the Numeric
        // control type. The 0 and 2 passed with the parsed config are the same for every control.
        int controlType = KNXControl.KNXType.SixTeenBits.getType();
        RealmResults<KNXControl> sixteenBitsRealmResults;
        sixteenBitsRealmResults = realm.where(KNXControl.class).equalTo("control", controlType).findAll();
        if(sixteenBitsRealmResults.isEmpty())
            return;
        try{
            realm.executeTransaction(realm -> {
                for(KNXControl knxControl: sixteenBitsRealmResults){
                    if(knxControl.getCustomConfig() == null || knxControl.getCustomConfig().isEmpty()){
                        String old_config = knxControl.getConfig();
                        if(knxControl.getConfig().isEmpty()){
                            old_config = "2";//default value of old format
                        }
                        KNXControl.SixTeenBitsControlConfig sixTeenBitsControlConfig = new KNXControl.SixTeenBitsControlConfig(false, "", 0, 2, Integer.parseInt(old_config));
                        String custom_config = new Gson().toJson(sixTeenBitsControlConfig);
                        knxControl.setCustomConfig(custom_config);
                        knxControl.setConfig("");
                        knxControl.setControlType(KNXControl.ControlType.Numeric.getType());
                    }
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "migrateSixTeenBitsControlsToV1_6_0", exception.getLocalizedMessage());
        }
    }

    /*
     * set SixTeen bits indicators with correct modes (u16, v16 or temperature)
     * and the custom config (needs to be migrated)
     * */
    private void migrateSixTeenBitsIndicatorsToV1_6_0() {
        // The old config is turned into a data type index by getSixTeenBitsIndicatorDataType, so
        // an empty config ends up as 0.
        int controlType = KNXControl.KNXControlType.SixteenBitsIndicator.getType();
        RealmResults<KNXControl> sixteenBitsIndicatorRealmResults;
        sixteenBitsIndicatorRealmResults = realm.where(KNXControl.class).equalTo("control", controlType).findAll();
        if(sixteenBitsIndicatorRealmResults.isEmpty())
            return;
        try{
            realm.executeTransaction(realm -> {
                for(KNXControl knxControl: sixteenBitsIndicatorRealmResults){
                    if(knxControl.getCustomConfig() == null || knxControl.getCustomConfig().isEmpty()){
                        String old_config = knxControl.getConfig();
                        if(knxControl.getConfig().isEmpty()){
                            old_config = "U16";//default value of old format
                        }
                        KNXControl.SixTeenBitsIndicatorConfig sixTeenBitsIndicatorConfig = new KNXControl.SixTeenBitsIndicatorConfig(false, "", getSixTeenBitsIndicatorDataType(old_config), 2);
                        String custom_config = new Gson().toJson(sixTeenBitsIndicatorConfig);
                        knxControl.setCustomConfig(custom_config);
                        knxControl.setConfig("");
                    }
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "migrateSixTeenBitsIndicatorsToV1_6_0", exception.getLocalizedMessage());
        }
    }

    /*
     * set ThirtyTwo bits Indicators with correct modes (u32, v32 or Float)
     * and the custom config (needs to be migrated)
     * */
    private void migrateThirtyTwoBitsIndicatorsToV1_6_0() {
        // Same as the sixteen-bit indicators, using getThirtyTwoBitsIndicatorDataType; an empty
        // config ends up as 0.
        int controlType = KNXControl.KNXControlType.ThirtyTwoBitsIndicator.getType();
        RealmResults<KNXControl> thirtyTwoBitsIndicatorRealmResults;
        thirtyTwoBitsIndicatorRealmResults = realm.where(KNXControl.class).equalTo("control", controlType).findAll();
        if(thirtyTwoBitsIndicatorRealmResults.isEmpty())
            return;
        try{
            realm.executeTransaction(realm -> {
                for(KNXControl knxControl: thirtyTwoBitsIndicatorRealmResults){
                    if(knxControl.getCustomConfig() == null || knxControl.getCustomConfig().isEmpty()){
                        //migrate a 32 bits indicator
                        String old_config = knxControl.getConfig();
                        if(knxControl.getConfig().isEmpty()){
                            old_config = "U32";//default value of old format
                        }
                        KNXControl.ThirtyTwoBitsIndicatorConfig thirtyTwoBitsIndicatorConfig = new KNXControl.ThirtyTwoBitsIndicatorConfig(false, "", getThirtyTwoBitsIndicatorDataType(old_config), 2);
                        String custom_config = new Gson().toJson(thirtyTwoBitsIndicatorConfig);
                        knxControl.setCustomConfig(custom_config);
                        knxControl.setConfig("");
                    }
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "migrateThirtyTwoBitsIndicatorsToV1_6_0", exception.getLocalizedMessage());
        }
    }

    /**
     * Exact, case-sensitive match: "U16" gives 0 and "V16" gives 1, while anything else, including
     * lowercase "u16", gives 2.
     */
    private int getSixTeenBitsIndicatorDataType(String config) {
        if (config.equals("U16")) {
            return 0;
        }
        else if(config.equals("V16")) {
            return 1;
        }
        return 2;//temperature
    }

    /**
     * Same mapping as getSixTeenBitsIndicatorDataType for "U32" and "V32".
     */
    private int getThirtyTwoBitsIndicatorDataType(String config) {
        if (config.equals("U32")) {
            return 0;
        }
        else if(config.equals("V32")) {
            return 1;
        }
        return 2;//Float
    }

    /*
     * set One Bit control with correct texts for applications needing
     * two buttons in a control.
     * */
    private void migrateOneBitsControlsToV1_6_0(Context context) {
        // The control's unit serves as the representation index that picks the two button labels
        // from the app's string resources, so the stored texts are in the device language at
        // migration time.
        int controlType = KNXControl.KNXControlType.OneBitControl.getType();
        RealmResults<KNXControl> oneBitsControlRealmResults;
        oneBitsControlRealmResults = realm.where(KNXControl.class).equalTo("control", controlType).findAll();
        if(oneBitsControlRealmResults.isEmpty())
            return;
        try{
            realm.executeTransaction(realm -> {
                for(KNXControl knxControl: oneBitsControlRealmResults){
                    if(knxControl.getCustomConfig() == null || knxControl.getCustomConfig().isEmpty()){
                        KNXControl.OneBitControlConfig oneBitControlConfig = new KNXControl.OneBitControlConfig(getFirstButtonText(context,knxControl.getUnit()),getSecondButtonText(context,knxControl.getUnit()));
                        String custom_config = new Gson().toJson(oneBitControlConfig);
                        knxControl.setCustomConfig(custom_config);
                        knxControl.setConfig("");
                    }
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "migrateOneBitsControlsToV1_6_0", exception.getLocalizedMessage());
        }
    }

    /*
     * set One Bit Indicators with correct texts
     * */
    private void migrateOneBitsIndicatorsToV1_6_0(Context context) {
        // Unlike the other steps, there is no customConfig check here: every one-bit indicator is
        // rewritten on each run, replacing any labels already stored.
        int controlType = KNXControl.KNXControlType.OneBitIndicator.getType();
        RealmResults<KNXControl> oneBitsIndicatorRealmResults;
        oneBitsIndicatorRealmResults = realm.where(KNXControl.class).equalTo("control", controlType).findAll();
        if(oneBitsIndicatorRealmResults.isEmpty())
            return;
        try{
            realm.executeTransaction(realm -> {
                for(KNXControl knxControl: oneBitsIndicatorRealmResults){
                    KNXControl.OneBitIndicatorConfig oneBitIndicatorConfig = new KNXControl.OneBitIndicatorConfig(getFirstButtonText(context,knxControl.getUnit()),getSecondButtonText(context,knxControl.getUnit()));
                    String custom_config = new Gson().toJson(oneBitIndicatorConfig);
                    knxControl.setCustomConfig(custom_config);
                    knxControl.setConfig("");
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "migrateOneBitsIndicatorsToV1_6_0", exception.getLocalizedMessage());
        }
    }

    /**
     * Rebuilds the pulse config from the old comma-separated config. It keeps the value index from
     * an existing custom config and otherwise uses 0.
     */
    private void migratePulseControlToV1_6_0(Context context) {
        int controlType = KNXControl.KNXControlType.PulseControl.getType();
        RealmResults<KNXControl> pulseControlRealmResults;
        pulseControlRealmResults = realm.where(KNXControl.class).equalTo("control", controlType).findAll();
        if(pulseControlRealmResults.isEmpty())
            return;
        try{
            realm.executeTransaction(realm -> {
                for(KNXControl knxControl: pulseControlRealmResults){
                    // The config must hold at least two integers: "1,3" gives value 1 and the
                    // representation values for position 3. A control whose config is already
                    // empty splits into a single empty string, so parseInt throws, the transaction
                    // is cancelled and every pulse control stays as it was.
                    String[] old_config = knxControl.getConfig().split(",");
                    int controlValue = Integer.parseInt(old_config[0]);
                    int controlPosition = Integer.parseInt(old_config[1]);
                    int oldControlIndex = 0;
                    if(knxControl.getCustomConfig() != null && !knxControl.getCustomConfig().isEmpty())
                        oldControlIndex = knxControl.getPulseControlConfig().getValueIndex();
                    KNXControl.PulseControlConfig pulseControlConfig = new KNXControl.PulseControlConfig(oldControlIndex, controlValue, RepresentationHelper.getPulseRepresentationValues(context, controlPosition));
                    String custom_config = new Gson().toJson(pulseControlConfig);
                    knxControl.setCustomConfig(custom_config);
                    knxControl.setConfig("");
                }
            });
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "migratePulseControlToV1_6_0", exception.getLocalizedMessage());
        }
    }

    /**
     * Indexes 4 to 12 each pick the first label of a pair (False, Disabled, Low, Down, Closed,
     * Stopped, Deactivated, Night, Absent); any other index gives OFF.
     */
    private String getFirstButtonText(Context context, int representationIndex) {
        switch (representationIndex) {
            case 4: return context.getResources().getString(R.string.False);
            case 5: return context.getResources().getString(R.string.Disabled);
            case 6: return context.getResources().getString(R.string.Low);
            case 7: return context.getResources().getString(R.string.Down);
            case 8: return context.getResources().getString(R.string.Closed);
            case 9: return context.getResources().getString(R.string.Stopped);
            case 10: return context.getResources().getString(R.string.Deactivated);
            case 11: return context.getResources().getString(R.string.Night);
            case 12: return context.getResources().getString(R.string.Absent);
            default: return context.getResources().getString(R.string.OFF);
        }
    }

    /**
     * Second label of the same pair, so index 8 yields Closed and Opened across the two methods,
     * and an unlisted index yields OFF and ON.
     */
    private String getSecondButtonText(Context context, int representationIndex) {
        switch (representationIndex) {
            case 4: return context.getResources().getString(R.string.True);
            case 5: return context.getResources().getString(R.string.Enabled);
            case 6: return context.getResources().getString(R.string.High);
            case 7: return context.getResources().getString(R.string.Up);
            case 8: return context.getResources().getString(R.string.Opened);
            case 9: return context.getResources().getString(R.string.Started);
            case 10: return context.getResources().getString(R.string.Activated);
            case 11: return context.getResources().getString(R.string.Day);
            case 12: return context.getResources().getString(R.string.Present);
            default: return context.getResources().getString(R.string.ON);
        }
    }

    /*
     * @param Context
     * */
    public void makeCustomMigration(Context context) {
        // Runs the fixes in a fixed order. First the user record is built from old preferences if
        // that hasn't happened yet. Then the favorites room and the security row are ensured;
        // these three do nothing when their data already exists. The version-gated steps run only
        // while NEED_MAKE_CUSTOM_MIGRATION reads true, and they clear it when done.
        if(realm == null)
            return;

        if(!getInstance().isUserDataUpdated()){
            getInstance().migrateTo1_5_0(context);
        }

        //create favorite room
        createFavoriteRoom();

        //create security settings
        createSecuritySettings();

        // Both branches clear the same flag, and apply updates the in-memory value at once. So
        // once the first branch runs, the second sees false during the same call.
        if(realm.getConfiguration().getSchemaVersion() == DATABASE_SCHEMA_VERSION_KNX_1_6_0 && isNeedMakeCustomMigration(context)){
            updateScanningTimeSettings();
            migrateToV1_6_0(context);
            noNeedMakeCustomMigration(context);
        }

        if(realm.getConfiguration().getSchemaVersion() == DATABASE_SCHEMA_LAST_VERSION && isNeedMakeCustomMigration(context)){
            disableNATMode();
            noNeedMakeCustomMigration(context);
        }
    }

    // shared preferences
    public static final String NEED_MAKE_CUSTOM_MIGRATION = "NEED_MAKE_CUSTOM_MIGRATION";

    /**
     * Returns false when the key was never written.
     */
    private boolean isNeedMakeCustomMigration(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(UISupport.USER_CONFIG, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(NEED_MAKE_CUSTOM_MIGRATION, false);
    }

    /**
     * Sets the flag to false in the shared user preferences so the gated steps in
     * makeCustomMigration don't run again until it is set true.
     */
    private void noNeedMakeCustomMigration(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(UISupport.USER_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(NEED_MAKE_CUSTOM_MIGRATION, false);
        prefsEditor.apply();
    }

    public boolean isHapticFeedback() {
        // Queries the user row on each call instead of using the cache, inserting a default user
        // when the table is empty.
        return getCurrentUser().isHapticFeedback();
    }

    /**
     * Recreates the rows other methods expect after deleteAllData: a default user cached in
     * currentUser, the favorites room and a default Security row.
     */
    private void createInitData() {
        //user with default data
        currentUser = getCurrentUser();

        //favorite room
        createFavoriteRoom();

        //create security settings
        createSecuritySettings();
    }

    /**
     * The backup must be exported before deleteAllData wipes the tables; afterwards the default
     * data is recreated and offline mode is switched off.
     */
    public void rebuildAllData(Context context) {
        //make a backup before to start new data
        buildAutoBackup(context);

        //delete all old data
        deleteAllData();

        //create initial data
        createInitData();

        //set off line mode to false
        DataBaseHelper.getInstance().updateOffLineMode(false, context);
    }

    public void buildAutoBackup(Context context) {
        // Example name: schema 15 gives backup.db15.<short app version>.3f2a9c10.knx. The 8 hex
        // characters are the first group of a random UUID, so two backups of the same version
        // rarely share a name.
        int dataVersion = (int) DataBaseHelper.getInstance().getDbSchemaVersion();
        String randomHash = UUID.randomUUID().toString().split("-")[0];
        String backupFileName = "backup.db"+dataVersion+"."+ UISupport.getInstance().getShortAppVersion()+"."+randomHash+".knx";
        String folderName = "backups";
        ImportExportDataHelper.exportDataBase(context, folderName, backupFileName);
    }

    public KnxItemDataInfo getJSONDataToSendToSever() {
        // Runs cleanDB first so controls of missing rooms are neither counted nor returned. Each
        // field holds the number of controls whose control field equals that enum's type, one
        // query per field. Any failure gives null.
        cleanDB();
        try{
            KnxItemDataInfo knxItemDataInfo = new KnxItemDataInfo();
            knxItemDataInfo.setSystemInfo(Logger.OS_VERSION + " - " + Logger.APP_VERSION);
            int total = 0;
            knxItemDataInfo.setOneBitControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.OneBitControl.getType()).findAll().size());
            knxItemDataInfo.setEightBitsControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.EightBitsControl.getType()).findAll().size());
            knxItemDataInfo.setSixteenBitsControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.SixteenBitsControl.getType()).findAll().size());
            knxItemDataInfo.setTemperatureIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.TemperatureIndicator.getType()).findAll().size());
            knxItemDataInfo.setOneBitIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.OneBitIndicator.getType()).findAll().size());
            knxItemDataInfo.setPercentIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.PercentIndicator.getType()).findAll().size());
            knxItemDataInfo.setAngleIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.AngleIndicator.getType()).findAll().size());
            knxItemDataInfo.setEightBitsIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.EightBitsIndicator.getType()).findAll().size());
            knxItemDataInfo.setSixteenBitsIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.SixteenBitsIndicator.getType()).findAll().size());
            knxItemDataInfo.setTemperatureControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.TemperatureControl.getType()).findAll().size());
            knxItemDataInfo.setShutterControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.ShutterControl.getType()).findAll().size());
            knxItemDataInfo.setAngleControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.AngleControl.getType()).findAll().size());
            knxItemDataInfo.setPercentControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.PercentControl.getType()).findAll().size());
            knxItemDataInfo.setRgbControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.RGBControl.getType()).findAll().size());
            knxItemDataInfo.setDimmingControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.DimmingControl.getType()).findAll().size());
            knxItemDataInfo.setSceneControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.SceneControl.getType()).findAll().size());
            knxItemDataInfo.setThirtyTwoBitsIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.ThirtyTwoBitsIndicator.getType()).findAll().size());
            knxItemDataInfo.setPulseControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.PulseControl.getType()).findAll().size());
            knxItemDataInfo.setThirtyTwoBitsControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.ThirtyTwoBitsControl.getType()).findAll().size());
            knxItemDataInfo.setGenericModeControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.GenericModeControl.getType()).findAll().size());
            knxItemDataInfo.setGenericModeIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.GenericModeIndicator.getType()).findAll().size());
            knxItemDataInfo.setHvacModeControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.HVACModeControl.getType()).findAll().size());
            knxItemDataInfo.setHvacModeIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.HVACModeIndicator.getType()).findAll().size());
            knxItemDataInfo.setRgbIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.RGBIndicator.getType()).findAll().size());
            knxItemDataInfo.setTextControls(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.TextControl.getType()).findAll().size());
            knxItemDataInfo.setTextIndicators(realm.where(KNXControl.class).equalTo("control", KNXControl.KNXControlType.TextIndicator.getType()).findAll().size());

            // Counts every stored control whatever its type, so total is not computed as the sum
            // of the fields above.
            total = realm.where(KNXControl.class).findAll().size();

            knxItemDataInfo.setTotal(total);

            return knxItemDataInfo;
        }
        catch (Exception exception){
            Logger.getInstance().errorPrint(TAG, "getJSONDataToSendToSever", exception.getLocalizedMessage());
        }
        return null;
    }
}
