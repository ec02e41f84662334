/*
 * Declares a position-indexed contract for a list of detail entries, each wrapping a KNXControl
 * and a long id, with reordering, removal, favorite handling, an edit-mode flag and an update flag
 * that implementations keep in step with their own data.
 */
package com.pelvotec.easyknx.models;

import java.util.List;

public abstract class AbstractDetailDataProvider {
    public abstract static class Data {
        public abstract long getId();

        public abstract KNXControl getKnxControl();
    }

    /**
     * Two overloads share this name: this one takes a flag and returns nothing, while the other
     * takes nothing and returns a boolean.
     */
    public abstract void isInEditMode(boolean isInEdit);

    public abstract boolean isInEditMode();

    public abstract int getCount();

    public abstract String getItemId(int position);

    public abstract Data getItem(int index);

    public abstract void moveItem(int fromPosition, int toPosition);

    public abstract void removeItem(int position);

    public abstract List<KNXControl> getControls();

    public abstract boolean isEmptyControls();

    public abstract void reloadData();

    public abstract boolean canUpdate();

    public abstract void setCanUpdate(boolean canUpdate);

    public abstract void updateFavoriteItem(int position);

    public abstract void removeFavoriteItem(int position);

    public abstract boolean isFavorite();
}
