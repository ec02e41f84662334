/*
 * Keeps an in-memory list of KNX controls for one room, or for the favorites list, loaded from
 * DataBaseHelper and wrapped in KNXItemConcreteData. Each edit (move, remove, favorite toggle)
 * updates the database and the in-memory list together. A move writes the whole list back so that
 * stored order follows the screen.
 */
package com.pelvotec.easyknx.dataProvider;

import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.models.AbstractDetailDataProvider;
import com.pelvotec.easyknx.models.KNXControl;

import java.util.LinkedList;
import java.util.List;

public class KnxItemsDataProvider extends AbstractDetailDataProvider {
    private static final boolean logEnable = false;
    private static final String TAG = KnxItemsDataProvider.class.getSimpleName();
    /**
     * Holds the result of the last database query. Both reloadDataFromDB and getControls overwrite
     * it, but only reloadDataFromDB rebuilds mData from it.
     */
    private List<KNXControl> knxControls;
    /**
     * The two flags are only stored and returned for callers; nothing in this class reads them.
     */
    private boolean isInEditMode = false;
    private boolean canUpdate = true;
    private String mRoomId;
    private List<KNXItemConcreteData> mData;

    /**
     * mData must exist before reloadData, because reloadDataFromDB appends to it. The list is
     * filled as soon as the object is built.
     */
    public KnxItemsDataProvider(String roomId){
        this.mData = new LinkedList<>();
        this.mRoomId = roomId;
        reloadData();
    }

    @Override
    public boolean isInEditMode() {
        return isInEditMode;
    }

    @Override
    public void isInEditMode(boolean editMode) {
        isInEditMode = editMode;
    }

    @Override
    public boolean canUpdate() {
        return canUpdate;
    }

    @Override
    public void setCanUpdate(boolean update) {
        canUpdate = update;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Data getItem(int index) {
        // With three items, indexes 0 to 2 are valid; -1 or 3 throw here instead of inside the
        // list.
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }

        return mData.get(index);
    }

    @Override
    public String getItemId(int index) {
        // Returns the control's database id, not the local sequential id from getId. An index out
        // of range still throws from List.get.
        return mData != null ? mData.get(index).mKnxControl.getId() : "";
    }

    /**
     * Clears list
     */
    private void reset() {
        if (mData != null) {
            mData.clear();
        }
    }

    @Override
    public void reloadData() {
        // Clear list
        reset();

        // Load items from DataBase
        reloadDataFromDB();
    }

    @Override
    public List<KNXControl> getControls() {
        // Runs a fresh query on every call and does not change mData.
        knxControls = DataBaseHelper.getInstance().getKNXItemsByRoomId(mRoomId);
        return knxControls;
    }


    /**
     * Load items from DataBase
     */
    private void reloadDataFromDB(){

        // Loads knx items
        knxControls = DataBaseHelper.getInstance().getKNXItemsByRoomId(mRoomId);

        // Adds knx item in the list
        for (int i = 0; i < knxControls.size() ; i++) {
            // The id is the list size before adding, so items get 0, 1, 2… in database order.
            // Because reset runs first, ids restart at 0 on each reload. After moveItem the ids
            // stay with their items and no longer match positions.
            final long id = mData.size();
            final KNXItemConcreteData item = new KNXItemConcreteData(id, knxControls.get(i));
            mData.add(item);
        }
    }


    @Override
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }

        // toPosition indexes the list after the removal. For example, [A,B,C,D] moved from 0 to 2
        // gives [B,C,A,D].
        final KNXItemConcreteData item = mData.remove(fromPosition);

        mData.add(toPosition, item);

        // Changes favorite order
        if (isFavorite()){
            updateAllFavoritesInDB();
        }else {
            // Changes items order
            updateAllDataInDB();
        }
    }

    @Override
    public boolean isFavorite() {
        // A fixed room id marks the favorites list instead of a real room; moveItem uses this to
        // decide which order to save.
        return mRoomId.equals("00000000-0000-0000-0000-000000000000");
    }

    @Override
    public void removeItem(int position) {
        try {
            // The database delete runs first. If it throws, the list entry is kept, so the two
            // stay in step. Any failure, including a bad position, is only logged.
            deleteKNXItemInDB(mData.get(position).mKnxControl.getId());
            mData.remove(position);
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "removeItem", e.getLocalizedMessage());
        }
    }

    @Override
    public void updateFavoriteItem(int position) {
        try {
            // Gets KNXControl
            KNXControl knxControl = mData.get(position).mKnxControl;
            // The new flag is the inverse of the current one.
            boolean changedFavoriteValue;
            if (!knxControl.isFavorite()) {
                changedFavoriteValue = true;
            } else {
                changedFavoriteValue = false;
            }

            // Updates KNXControl
            updateFavoriteKNXItemInDB(knxControl.getId(), changedFavoriteValue);
            // Set in memory only after the database write succeeds; a failure leaves the old flag
            // and is logged.
            mData.get(position).mKnxControl.setFavorite(changedFavoriteValue);
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "updateFavoriteItem",
                    e.getLocalizedMessage());
        }
    }

    @Override
    public void removeFavoriteItem(int position) {
        try {
            // Uses deleteFavoriteKNXItemInDB rather than removeItem's deleteKNXItemById, then
            // drops the entry from this list.
            deleteFavoriteKNXItemInDB(mData.get(position).mKnxControl.getId());
            mData.remove(position);
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "removeFavoriteItem",
                    e.getLocalizedMessage());
        }
    }

    @Override
    public boolean isEmptyControls() {
        // Checks the wrapped list, not knxControls.
        return mData.isEmpty();
    }

    /**
     * Saves in the BD new order
     */
    private void updateAllDataInDB(){
        DataBaseHelper.getInstance().updateAllDataFromKNXItems(mData);
    }


    /**
     * Saves in the BD new order of favorite items
     */
    private void updateAllFavoritesInDB(){
        DataBaseHelper.getInstance().updateAllFavoritesInDB(mData);
    }

    /**
     * Deletes KNXItem from db
     *
     * @param idKNXItem id of KNXItem
     */
    private void deleteKNXItemInDB(String idKNXItem) {
        DataBaseHelper.getInstance().deleteKNXItemById(idKNXItem);
    }


    /**
     * Deletes position from favorite
     *
     * @param idKNXItem id of KNXItem
     */
    private void deleteFavoriteKNXItemInDB(String idKNXItem) {
        DataBaseHelper.getInstance().deleteFavoriteKNXItemInDB(idKNXItem);
    }

    /**
     * Adds or removes KNXItem from favorite
     *
     * @param idKNXItem id of KNXItem
     */
    private void updateFavoriteKNXItemInDB(String idKNXItem, boolean isFavorite) {
        DataBaseHelper.getInstance().updateFavoriteKNXItemInDB(idKNXItem, isFavorite);
    }

    /**
     * Pairs the load-time id with its control. The outer class reads mKnxControl directly, and
     * updateFavoriteItem changes the control object in place.
     */
    public static final class KNXItemConcreteData extends Data{
        private final long mId;
        private final KNXControl mKnxControl;

        KNXItemConcreteData(long id, KNXControl knxControl){
            mId = id;
            mKnxControl = knxControl;
        }

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public KNXControl getKnxControl() {
            return mKnxControl;
        }
    }
}
