/*
 * Declares a two-level, position-indexed contract of groups and children for floors and rooms,
 * where both levels share text and a pinned flag through BaseData. Callers address a group by its
 * group position and a child by a group and child position pair. They can reorder or remove either
 * level, switch edit mode and reload.
 */
package com.pelvotec.easyknx.models;

public abstract class AbstractFloorsAndRoomsDataProvider {

    public abstract static class BaseData {
        public abstract String getText();

        public abstract boolean isPinned();

        public abstract void setPinned(boolean pinned);
    }

    public abstract static class GroupData extends BaseData {
        public abstract long getGroupId();

        public abstract String getDbId();

        public abstract boolean isSectionHeader();
    }

    public abstract static class ChildData extends BaseData {
        public abstract String getIcon();

        public abstract long getChildId();

        public abstract String getDbId();
    }

    public abstract void isInEditMode(boolean isInEdit);

    public abstract boolean isInEditMode();

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract GroupData getGroupItem(int groupPosition);

    public abstract ChildData getChildItem(int groupPosition, int childPosition);

    public abstract GroupData getFloorData(int groupPosition);

    public abstract void moveGroupItem(int fromGroupPosition, int toGroupPosition);

    /**
     * Takes separate source and target group positions, so one call can move a child out of one
     * group and into another.
     */
    public abstract void moveChildItem(int fromGroupPosition, int fromChildPosition, int toGroupPosition, int toChildPosition);

    public abstract void removeGroupItem(int groupPosition);

    public abstract void removeChildItem(int groupPosition, int childPosition);

    public abstract String getChildId(int groupPosition, int childPosition);

    public abstract void reloadData();
}
