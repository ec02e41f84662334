/*
 * Declares a read-only, two-level contract of groups and children in which each child carries an
 * icon and a KNXControl.KNXControlType. Unlike the floors-and-rooms contract it has no move,
 * remove or edit-mode methods, and its content comes in through loadMenuData.
 */
package com.pelvotec.easyknx.models;

public abstract class AbstractKNXTypeDataProvider {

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

        public abstract KNXControl.KNXControlType getKnxControlType();

        public abstract long getChildId();

        public abstract String getDbId();
    }

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    public abstract GroupData getGroupItem(int groupPosition);

    public abstract ChildData getChildItem(int groupPosition, int childPosition);

    /**
     * Returns the same GroupData type as getGroupItem, looked up by group position.
     */
    public abstract GroupData getFloorData(int groupPosition);

    public abstract String getChildId(int groupPosition, int childPosition);

    public abstract void loadMenuData();
}
