/*
 * Holds an in-memory two-level list of floors and their rooms, read from the database helper, and
 * serves it by position to an expandable list. Moves and removals edit that list and then report
 * back through the same helper. Each entry pairs a floor with its room list, and the constructor
 * and reloadData clear the list and rebuild it floor by floor. Group ids are the floor's position
 * at load time and child ids come from a per-floor counter, while the string database ids travel
 * alongside for deletes. moveGroupItem, moveChildItem and removeGroupItem hand the whole reordered
 * list to updateAllDataFromFloorsAndRooms after each change, while removeChildItem only deletes
 * the room.
 */
package com.pelvotec.easyknx.dataProvider;

import androidx.core.util.Pair;

import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.models.AbstractFloorsAndRoomsDataProvider;
import com.pelvotec.easyknx.models.Floor;
import com.pelvotec.easyknx.models.Room;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FloorsAndRoomsFloorsAndRoomsDataProvider extends AbstractFloorsAndRoomsDataProvider {

    private static final String TAG = FloorsAndRoomsFloorsAndRoomsDataProvider.class.getSimpleName();

    private static final boolean logEnable = false;

    private boolean isInEditMode = false;
    /**
     * The list of (floor, rooms) pairs; its order is the display order and also the order handed
     * to the database helper on update.
     */
    private List<Pair<GroupData, List<ChildData>>> mData;

    /**
     * A floor row holding a fixed numeric id for the list, its display text, its database id and a
     * pin flag, plus a counter that hands out child ids.
     */
    public static final class ConcreteFloorData extends GroupData {

        private final long mId;
        private final String mText;
        private long mNextChildId;
        private boolean mPinned;
        private String mDbId;

        ConcreteFloorData(long id, String text, String dbId) {
            mId = id;
            mText = text;
            mNextChildId = 0;
            mDbId = dbId;
        }

        @Override
        public boolean isSectionHeader() {
            return false;
        }

        @Override
        public long getGroupId() {
            return mId;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }

        @Override
        public boolean isPinned() {
            return mPinned;
        }

        /**
         * Post-increment, so the first call returns 0, the next 1, and so on. Rooms moved into
         * this floor keep drawing from the same counter, so ids within one floor are not reused
         * while the object lives.
         */
        long generateNewChildId() {
            return mNextChildId++;
        }

        @Override
        public String getDbId() {
            return mDbId;
        }

    }

    /**
     * A room row whose numeric id can be reassigned when it moves to another floor, while its
     * database id, text and icon stay fixed.
     */
    public static final class ConcreteRoomData extends ChildData {

        private long mId;
        private final String mText;
        private final String mIcon;
        private boolean mPinned;
        private String mDbId;

        ConcreteRoomData(long id, String text, String icon, String dbId) {
            mId = id;
            mText = text;
            mIcon = icon;
            mDbId = dbId;
        }

        @Override
        public long getChildId() {
            return mId;
        }

        @Override
        public String getText() {
            return mText;
        }

        @Override
        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }

        @Override
        public boolean isPinned() {
            return mPinned;
        }

        void setChildId(long id) {
            mId = id;
        }

        @Override
        public String getIcon() {
            return mIcon;
        }

        @Override
        public String getDbId() {
            return mDbId;
        }
    }

    public FloorsAndRoomsFloorsAndRoomsDataProvider() {
        // The list is created before reloadData so that reset has something to clear and
        // reloadDataFromDB can append to it.
        mData = new LinkedList<>();
        reloadData();
    }

    private void reset(){
        if(mData != null) {
            mData.clear();
        }
    }

    @Override
    public void reloadData() {
        reset();
        reloadDataFromDB();
    }

    /**
     * Returns the database id of the room at the given positions, not its numeric child id. A bad
     * position is caught and logged and yields null, as does an empty list.
     */
    public String getChildId(int groupPosition, int childPosition){
        try {
            if(mData != null && !mData.isEmpty()) {
                return mData.get(groupPosition).second.get(childPosition).getDbId();
            }
        } catch (Exception e){
            Logger.getInstance().errorPrint(TAG, "getChildId", e.getLocalizedMessage());
        }
        return null;
    }

    public GroupData getFloorData(int groupPosition){
        try {
            if(mData != null && !mData.isEmpty()) {
                return mData.get(groupPosition).first;
            }
        } catch (Exception e){
            Logger.getInstance().errorPrint(TAG, "getFloorData", e.getLocalizedMessage());
        }
        return null;
    }

    public boolean isInEditMode(){
        return isInEditMode;
    }

    public void isInEditMode(boolean editMode){
        isInEditMode = editMode;
    }

    /**
     * For each floor in the order returned, builds a group whose id equals its index (first floor
     * 0, second 1). It then fills that floor's rooms from getRoomsByFloor, numbering them 0, 1, 2
     * within the floor.
     */
    private void reloadDataFromDB() {
        List<Floor> floors = DataBaseHelper.getInstance().getFloors();
        for(int floorPosition = 0; floorPosition < floors.size(); floorPosition++){
            Floor floor = floors.get(floorPosition);
            ConcreteFloorData groupData = new ConcreteFloorData(floorPosition, floor.getName(), floor.getId());
            List<Room> roomsDB = DataBaseHelper.getInstance().getRoomsByFloor(floor.getId());
            List<ChildData> rooms = new ArrayList<>();

            for(Room room : roomsDB){
                rooms.add(new ConcreteRoomData(groupData.generateNewChildId(), room.getName(), room.getIcon(), room.getId()));
            }

            mData.add(new Pair<>(groupData, rooms));
        }
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    /**
     * An out-of-range group position is caught and logged and counts as zero rooms rather than
     * throwing.
     */
    @Override
    public int getChildCount(int groupPosition) {
        try {
            return mData.get(groupPosition).second.size();
        } catch (Exception e){
            Logger.getInstance().errorPrint(TAG, "getChildCount", e.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Unlike the lookup helpers above, the item getters throw IndexOutOfBoundsException for bad
     * positions.
     */
    @Override
    public GroupData getGroupItem(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        return mData.get(groupPosition).first;
    }

    @Override
    public ChildData getChildItem(int groupPosition, int childPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        final List<ChildData> children = mData.get(groupPosition).second;

        if (childPosition < 0 || childPosition >= children.size()) {
            throw new IndexOutOfBoundsException("childPosition = " + childPosition);
        }

        return children.get(childPosition);
    }

    @Override
    public void moveGroupItem(int fromGroupPosition, int toGroupPosition) {
        if (fromGroupPosition == toGroupPosition) {
            return;
        }

        // Removing first shifts the later entries, so toGroupPosition is the final index. For
        // example, moving 0 to 2 in [A, B, C] gives [B, C] and then [B, C, A]. The group id stays
        // with the floor until the next reload.
        final Pair<GroupData, List<ChildData>> item = mData.remove(fromGroupPosition);

        mData.add(toGroupPosition, item);

        updateAllDataInDB();
    }

    @Override
    public void moveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition) {
        if ((fromGroupPosition == toGroupPosition) && (fromChildPosition == toChildPosition)) {
            return;
        }

        final Pair<GroupData, List<ChildData>> fromGroup = mData.get(fromGroupPosition);
        final Pair<GroupData, List<ChildData>> toGroup = mData.get(toGroupPosition);

        try {
            // The room is taken out before it is inserted, so within one floor toChildPosition is
            // its final index. It then gets a fresh id from the target floor's counter. A failure
            // such as a bad position is logged instead of thrown.
            final ChildData item = fromGroup.second.remove(fromChildPosition);
            if (toGroup.first != null && toGroup.second != null) {
                ((ConcreteRoomData) item).setChildId(((ConcreteFloorData) toGroup.first).generateNewChildId());
                toGroup.second.add(toChildPosition, item);

                updateAllDataInDB();
            }
        } catch (Exception e){
            Logger.getInstance().errorPrint(TAG, "moveChildItem", e.getLocalizedMessage());
        }
    }

    @Override
    public void removeGroupItem(int groupPosition) {
        // The floor is deleted from the database by its string id before it leaves the list. A bad
        // position throws from mData.get before any delete happens.
        removeFloorFromDb(mData.get(groupPosition).first.getDbId());
        mData.remove(groupPosition);
        updateAllDataInDB();
    }

    @Override
    public void removeChildItem(int groupPosition, int childPosition) {
        try {
            // The database delete runs first, and the list entry is removed only after it. No
            // full-list update follows this removal.
            removeRoomFromDb(mData.get(groupPosition).second.get(childPosition).getDbId());
            mData.get(groupPosition).second.remove(childPosition);
        } catch (Exception e){
            Logger.getInstance().errorPrint(TAG, "removeChildItem", e.getLocalizedMessage());
        }
    }

    /**
     * Passes the whole list in its current order, so the helper receives the complete floor and
     * room layout after each reorder or floor delete.
     */
    private void updateAllDataInDB(){
        DataBaseHelper.getInstance().updateAllDataFromFloorsAndRooms(mData);
    }

    private void removeFloorFromDb(String floorId){
        DataBaseHelper.getInstance().deleteFloorById(floorId);
    }

    private void removeRoomFromDb(String roomId){
        DataBaseHelper.getInstance().deleteRoomById(roomId);
    }

}
