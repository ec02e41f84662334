/*
 * Builds a fixed menu of KNX control and indicator types in four sections and serves it by
 * position to an expandable list. The constructor only keeps the Context, so loadMenuData must run
 * before any counts or items are available. Each call clears and rebuilds the list using localized
 * strings from that Context. Each section's position becomes its id, and buildChildData picks the
 * section's entries by that id. Each entry carries its label, an icon name and the control type it
 * stands for, and both row types return null as their database id.
 */
package com.pelvotec.easyknx.dataProvider;

import android.content.Context;

import androidx.core.util.Pair;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.models.AbstractKNXTypeDataProvider;
import com.pelvotec.easyknx.models.KNXControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class KNXTypesDataProvider extends AbstractKNXTypeDataProvider {

    private static final String TAG = KNXTypesDataProvider.class.getSimpleName();

    private static final boolean logEnable = false;

    private Context mContext;
    /**
     * The (section, entries) pairs in display order. It stays empty until loadMenuData runs, so
     * getGroupCount returns 0 before then.
     */
    private List<Pair<GroupData, List<ChildData>>> mData = new LinkedList<>();

    /**
     * A menu section header whose id is its position in the groups list built by loadMenuData.
     */
    public static final class ConcreteKNXTypeData extends GroupData {

        private final long mId;
        private final String mText;
        /**
         * Starts at 0 for each section and is advanced by generateNewChildId as entries are built,
         * so entry ids run 0, 1, 2 within a section.
         */
        private long mNextChildId;

        ConcreteKNXTypeData(long id, String text) {
            mId = id;
            mText = text;
            mNextChildId = 0;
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

        /**
         * Pinning has no effect on a section: the flag is not stored, and isPinned stays false.
         */
        @Override
        public void setPinned(boolean pinned) {

        }

        @Override
        public boolean isPinned() {
            return false;
        }

        /**
         * Returns the current value and then increments it, so five calls give 0 through 4.
         */
        long generateNewChildId() {
            return mNextChildId++;
        }

        @Override
        public String getDbId() {
            return null;
        }

    }

    /**
     * One selectable menu entry holding its label, an icon name string and the KNXControlType that
     * the entry maps to.
     */
    public static final class ConcreteMenuItem extends ChildData {

        private long mId;
        private final String mText;
        private final String mIcon;
        private boolean mPinned;
        /**
         * Set once in the constructor; this is the value a caller reads to learn which control
         * type the entry stands for.
         */
        private KNXControl.KNXControlType mKnxControlType;

        ConcreteMenuItem(long id, String text, String icon, KNXControl.KNXControlType knxControlType){
            mId = id;
            mText = text;
            mIcon = icon;
            mKnxControlType = knxControlType;
        }

        @Override
        public long getChildId() {
            return mId;
        }

        @Override
        public KNXControl.KNXControlType getKnxControlType() {
            return mKnxControlType;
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

        @Override
        public String getIcon() {
            return mIcon;
        }

        /**
         * Menu entries carry no database id, so getChildId below returns null for every position.
         */
        @Override
        public String getDbId() {
            return null;
        }
    }

    /**
     * Only stores the Context. The menu is built later by loadMenuData, which needs this Context
     * to resolve the string resources.
     */
    public KNXTypesDataProvider(Context context){
        mContext = context;
    }

    private void reset(){
        if(mData != null) {
            mData.clear();
        }
    }

    @Override
    public void loadMenuData() {
        // Clearing first means repeated calls replace the menu rather than appending a second copy
        // of every section.
        reset();

        // The order of these four strings fixes the section ids 0 to 3. Because buildChildData
        // chooses entries by those ids, reordering this list changes which entries appear under
        // which title.
        List<String> groups = Arrays.asList(  mContext.getString(R.string.GenericsControls),
                                            mContext.getString(R.string.GenericsIndicators),
                                            mContext.getString(R.string.SpecificControls),
                                            mContext.getString(R.string.SpecificIndicators));

        for (int groupPosition = 0; groupPosition < groups.size(); groupPosition++){
            final String groupName = groups.get(groupPosition);
            // The loop index becomes the section id, so the first title gets id 0 and therefore
            // the generic controls.
            final ConcreteKNXTypeData groupData = new ConcreteKNXTypeData(groupPosition, groupName);
            final List<ChildData> items = buildChildData(groupData);

            mData.add(new Pair<>(groupData, items));
        }
    }

    /**
     * Chooses entries by the section's id and draws each entry's id from that section's counter,
     * so ids follow the add order. Id 0 yields 5 entries, id 1 yields 5, id 2 yields 10 and id 3
     * yields 6; any other id yields an empty list.
     */
    private List<ChildData> buildChildData(ConcreteKNXTypeData groupData){

        List<ChildData> items = new ArrayList<>();

        // mId is read directly, which the outer class may do even though it is a private field of
        // its nested class.
        if(groupData.mId == 0) { // Generics controls
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.OneBitGenericControl), "ic_control_1_bit", KNXControl.KNXControlType.OneBitControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.EightBitsGenericControl), "ic_control_8_bits", KNXControl.KNXControlType.EightBitsControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.SixTeenBitsGenericControl), "ic_control_16_bits", KNXControl.KNXControlType.SixteenBitsControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.ThirtyTwoBitsGenericControl), "ic_control_32_bits", KNXControl.KNXControlType.ThirtyTwoBitsControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.ModeGenericControl), "ic_mode_control", KNXControl.KNXControlType.GenericModeControl));
        } else if(groupData.mId == 1) { //Generics indicators
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.OneBitGenericIndicator), "ic_indicador_1_bit", KNXControl.KNXControlType.OneBitIndicator));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.EightBitsGenericIndicator), "ic_indicador_8_bits", KNXControl.KNXControlType.EightBitsIndicator));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.SixTeenBitsGenericIndicator), "ic_indicador_16_bits", KNXControl.KNXControlType.SixteenBitsIndicator));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.ThirtyTwoBitsGenericIndicator), "ic_indicador_32_bits", KNXControl.KNXControlType.ThirtyTwoBitsIndicator));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.ModeGenericIndicator), "ic_mode_indicator", KNXControl.KNXControlType.GenericModeIndicator));
        } else if(groupData.mId == 2){ //Specific controls
            // Ids follow position in this block, so TemperatureControl gets 0, PulseControl 4,
            // DimmerControl (typed DimmingControl) 7 and TextControl 9.
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.TemperatureControl), "ic_control_temperatura", KNXControl.KNXControlType.TemperatureControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.HVACModeControl), "ic_hvac_control", KNXControl.KNXControlType.HVACModeControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.AngleControl), "ic_control_angulo", KNXControl.KNXControlType.AngleControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.PercentControl), "ic_control_porcentaje", KNXControl.KNXControlType.PercentControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.PulseControl), "ic_control_pulsador", KNXControl.KNXControlType.PulseControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.ShutterControl), "ic_control_persiana", KNXControl.KNXControlType.ShutterControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.RGBControl), "ic_rgb_control", KNXControl.KNXControlType.RGBControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.DimmerControl), "ic_control_dimmer", KNXControl.KNXControlType.DimmingControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.SceneControl), "ic_scene_control", KNXControl.KNXControlType.SceneControl));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.TextControl), "ic_text_control", KNXControl.KNXControlType.TextControl));
        } else if(groupData.mId == 3){ //Specific indicators
            // This block has no pulse, shutter, dimmer or scene entry, so the section ends up with
            // six entries with ids 0 through 5.
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.TemperatureIndicator), "ic_indicador_temperatura", KNXControl.KNXControlType.TemperatureIndicator));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.HVACModeIndicator), "ic_hvac_indicator", KNXControl.KNXControlType.HVACModeIndicator));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.AngleIndicator), "ic_indicador_angulo", KNXControl.KNXControlType.AngleIndicator));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.PercentIndicator), "ic_indicador_porcentaje", KNXControl.KNXControlType.PercentIndicator));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.RGBIndicator), "ic_rgb_indicator", KNXControl.KNXControlType.RGBIndicator));
            items.add(new ConcreteMenuItem(groupData.generateNewChildId(), mContext.getString(R.string.TextIndicator), "ic_text_indicator", KNXControl.KNXControlType.TextIndicator));
        }

        return items;
    }

    /**
     * Returns the entry's database id. Since every entry here returns null from getDbId, the
     * result is null whether or not the position is valid; a bad position is also logged.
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

    /**
     * Returns the section at the given position. It returns null when the menu is empty, and also
     * when the position is invalid, which is logged.
     */
    public AbstractKNXTypeDataProvider.GroupData getFloorData(int groupPosition){
        try {
            if(mData != null && !mData.isEmpty()) {
                return mData.get(groupPosition).first;
            }
        } catch (Exception e){
            Logger.getInstance().errorPrint(TAG, "getFloorData", e.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    /**
     * A bad section position is caught and logged and reported as zero entries.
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
     * These getters throw IndexOutOfBoundsException instead of returning null, so callers must
     * stay within getGroupCount and getChildCount.
     */
    @Override
    public AbstractKNXTypeDataProvider.GroupData getGroupItem(int groupPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        return mData.get(groupPosition).first;
    }

    @Override
    public AbstractKNXTypeDataProvider.ChildData getChildItem(int groupPosition, int childPosition) {
        if (groupPosition < 0 || groupPosition >= getGroupCount()) {
            throw new IndexOutOfBoundsException("groupPosition = " + groupPosition);
        }

        final List<AbstractKNXTypeDataProvider.ChildData> children = mData.get(groupPosition).second;

        if (childPosition < 0 || childPosition >= children.size()) {
            throw new IndexOutOfBoundsException("childPosition = " + childPosition);
        }

        return children.get(childPosition);
    }

}
