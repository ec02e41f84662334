/*
 * KNXControl is a Realm-stored record for one control in a room: its group addresses, numeric
 * codes for bus width, control kind, unit and display style, and its last numeric and text values.
 * The int code fields hold the getType() numbers of the nested enums rather than enum instances.
 * Two free-text fields add per-control settings: config holds a short data-type label or a decimal
 * dimmer index, and customConfig holds JSON that the get...Config methods parse with Gson into one
 * of the nested config classes. When customConfig is empty, those methods build defaults in code
 * instead of parsing. The dimmer helpers turn config into strings by looking up positions in list
 * constants from Constants.
 */
package com.pelvotec.easyknx.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.pelvotec.easyknx.config.Constants;
import com.pelvotec.easyknx.helpers.CustomDeserializationExclusionStrategy;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;
import java.util.UUID;

/**
 * Realm persists the instance fields below, and id is the primary key. The nested config classes
 * are plain Gson targets and are not stored by Realm.
 */
public class KNXControl extends RealmObject {

    /**
     * Both constructors fill this with a fresh random UUID string, so each new object gets its own
     * key. setId can replace it, and two objects saved with the same id clash on this key.
     */
    @PrimaryKey
    private String id;

    private String roomId;
    private String name;
    private String icon;
    /**
     * Holds a KNXType code, such as 0 for OneBit. Nothing in this class turns it back into the
     * enum.
     */
    private int type;

    /**
     * Holds a KNXControlType code. getKNXControlType turns it back into the enum by array
     * position, so the code must lie in 0..25.
     */
    private int control;
    /**
     * Holds a KNXUnit code. The constructors default it to Celcius, 0.
     */
    private int unit;
    private int groupAddress;

    private boolean statusForwarding;
    private int statusForwardingGroupAddress;

    /**
     * This is the last numeric value. getDimmerBreakValue chooses its result by comparing this
     * number with 7.
     */
    private long value;

    @Expose(deserialize = false)
    private Date lastUpdate;
    /**
     * Neither constructor sets this flag or the delay below, so both start at Java's defaults,
     * false and 0.
     */
    private boolean forceFeedbackRequest;
    private int forceFeedbackRequestDelay;

    private int order;

    private boolean inverted;

    /**
     * This short text is read in two ways. The data-type getters compare it with labels such as
     * "U16" or "F32", and the dimmer getters parse it as a decimal index. It must not be null,
     * because those methods call equals and isEmpty on it directly.
     */
    private String config;

    /**
     * The constructors leave isFavorite and favoritePosition at false and 0.
     */
    private boolean isFavorite;

    private int favoritePosition;

    /**
     * Holds a ControlType code. The constructors default it to Slider, 0.
     */
    private int controlType;

    /**
     * Neither constructor assigns this list, so on a newly built, unmanaged object getModeControls
     * returns null until setModeControls is called.
     */
    private RealmList<ModeControl> modeControls;
    private String stringValue;

    /**
     * Holds JSON text for the nested config class that matches the control kind. Null or empty
     * text makes the get...Config methods return built-in defaults.
     */
    private String customConfig;

    /**
     * Every String field starts as "" so that config.equals, config.isEmpty and the customConfig
     * checks never see null on a fresh object. Fields not listed here keep Java defaults:
     * lastUpdate is null, the booleans are false and the ints are 0.
     */
    public KNXControl() {
        this.id = UUID.randomUUID().toString();
        this.roomId = "";
        this.name = "";
        this.icon = "";
        this.type = KNXType.OneBit.getType();
        this.control = KNXControlType.OneBitControl.getType();
        this.unit = KNXUnit.Celcius.getType();
        this.groupAddress = 0;
        this.statusForwarding = false;
        this.statusForwardingGroupAddress = 0;
        this.value = 0;
        this.stringValue = "";
        this.order = 0;
        this.inverted = false;
        this.config = "";
        this.controlType = ControlType.Slider.getType();
        this.customConfig = "";
    }

    /**
     * This constructor first repeats every default from the no-argument constructor, then
     * overwrites four of them with the arguments. A null argument is stored as null.
     */
    public KNXControl(String roomId, String name, String icon, int groupAddress) {
        this.id = UUID.randomUUID().toString();
        this.roomId = "";
        this.name = "";
        this.icon = "";
        this.type = KNXType.OneBit.getType();
        this.control = KNXControlType.OneBitControl.getType();
        this.unit = KNXUnit.Celcius.getType();
        this.groupAddress = 0;
        this.statusForwarding = false;
        this.statusForwardingGroupAddress = 0;
        this.value = 0;
        this.stringValue = "";
        this.order = 0;
        this.inverted = false;
        this.config = "";
        this.controlType = ControlType.Slider.getType();
        this.customConfig = "";
        // These four assignments replace the "" and 0 defaults set just above. Any field not named
        // here keeps its default.
        this.roomId = roomId;
        this.name = name;
        this.icon = icon;
        this.groupAddress = groupAddress;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getGroupAddress() {
        return groupAddress;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Each code equals the constant's position in declaration order, from 0 to 25, and
     * getKNXControlType depends on that. Reordering constants, or inserting one anywhere but the
     * end, changes what stored codes mean.
     */
    public enum KNXControlType {
        OneBitControl(0),
        EightBitsControl(1),
        SixteenBitsControl(2),
        TemperatureIndicator(3),
        OneBitIndicator(4),
        PercentIndicator(5),
        AngleIndicator(6),
        EightBitsIndicator(7),
        SixteenBitsIndicator(8),
        TemperatureControl(9),
        ShutterControl(10),
        AngleControl(11),
        PercentControl(12),
        RGBControl(13),
        DimmingControl(14),
        SceneControl(15),
        ThirtyTwoBitsIndicator(16),
        PulseControl(17),
        ThirtyTwoBitsControl(18),
        GenericModeControl(19),
        GenericModeIndicator(20),
        HVACModeControl(21),
        HVACModeIndicator(22),
        RGBIndicator(23),
        TextControl(24),
        TextIndicator(25);

        private int type;

        KNXControlType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    public int getControl() {
        return control;
    }

    /**
     * This looks up the constant by ordinal rather than by matching getType(). A control of 14
     * gives values()[14], which is DimmingControl. A code below 0 or above 25 throws
     * ArrayIndexOutOfBoundsException.
     */
    public KNXControlType getKNXControlType() {
        return KNXControlType.values()[control];
    }

    public int getUnit() {
        return unit;
    }

    public boolean isStatusForwarding() {
        return statusForwarding;
    }

    public int getStatusForwardingGroupAddress() {
        return statusForwardingGroupAddress;
    }

    public long getValue() {
        return value;
    }

    /**
     * The getter name differs from the field it reads, lastUpdate. toString prints that field
     * under the name lastUpdate.
     */
    public Date getDateLastControlUpdate() {
        return lastUpdate;
    }

    public boolean isInverted() {
        return inverted;
    }

    public String getConfig() {
        return config;
    }

    /**
     * These codes are stored in the type field. Their values match declaration order from 0 to 6,
     * but nothing in this class relies on that.
     */
    public enum KNXType {
        OneBit(0),
        EightBits(1),
        SixTeenBits(2),
        TwentyFourBits(3),
        ThirtyTwoBits(4),
        FourBits(5),
        OneHundredTwelveBits(6);

        private int type;

        KNXType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    /**
     * These codes are stored in the unit field, from 0 for Celcius to 12 for PresentAbsent.
     */
    public enum KNXUnit {
        Celcius(0),
        Fahrenheit(1),
        Kelvin(2),
        OnOff(3),
        TrueFalse(4),
        EnableDisable(5),
        HighLow(6),
        UpDown(7),
        OpenClose(8),
        StartStop(9),
        ActiveInactive(10),
        DayNight(11),
        PresentAbsent(12);

        private int type;

        KNXUnit(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    public void setControl(int control) {
        this.control = control;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setGroupAddress(int groupAddress) {
        this.groupAddress = groupAddress;
    }

    public void setStatusForwarding(boolean statusForwarding) {
        this.statusForwarding = statusForwarding;
    }

    public void setStatusForwardingGroupAddress(int statusForwardingGroupAddress) {
        this.statusForwardingGroupAddress = statusForwardingGroupAddress;
    }

    public void setValue(long value) {
        this.value = value;
    }

    /**
     * This writes lastUpdate. The setter takes the Date as given, including null.
     */
    public void setDateLastControlUpdate(Date date) {
        this.lastUpdate = date;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public int getControlType() {
        return controlType;
    }

    public void setControlType(int controlType) {
        this.controlType = controlType;
    }

    public boolean isForceFeedbackRequest() {
        return forceFeedbackRequest;
    }

    public void setForceFeedbackRequest(boolean forceFeedbackRequest) {
        this.forceFeedbackRequest = forceFeedbackRequest;
    }

    public int getForceFeedbackRequestDelay() {
        return forceFeedbackRequestDelay;
    }

    public void setForceFeedbackRequestDelay(int forceFeedbackRequestDelay) {
        this.forceFeedbackRequestDelay = forceFeedbackRequestDelay;
    }

    public int getFavoritePosition() {
        return favoritePosition;
    }

    /**
     * The code goes into controlType. It picks between two display styles, 0 and 1.
     */
    public enum ControlType {
        Slider(0),
        Numeric(1);

        private int type;

        ControlType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    public RealmList<ModeControl> getModeControls() {
        return modeControls;
    }

    public void setModeControls(RealmList<ModeControl> modeControls) {
        this.modeControls = modeControls;
    }

    public void setFavoritePosition(int favoritePosition) {
        this.favoritePosition = favoritePosition;
    }

    /**
     * Gson builds this class from customConfig by matching JSON keys to the three field names.
     * getPulseControlConfig uses zeros and "" when there is no JSON.
     */
    public static class PulseControlConfig {
            int valueIndex;
            int dataType;
            String representation;

            public PulseControlConfig(int valueIndex, int dataType, String representation) {
                this.valueIndex = valueIndex;
                this.dataType = dataType;
                this.representation = representation;
            }

            public int getValueIndex() {
                return valueIndex;
            }

            public void setValueIndex(int valueIndex) {
                this.valueIndex = valueIndex;
            }

            public int getDataType() {
                return dataType;
            }

            public void setDataType(int dataType) {
                this.dataType = dataType;
            }

            public String getRepresentation() {
                return representation;
            }

            public void setRepresentation(String representation) {
                this.representation = representation;
            }
        }

    /**
     * The getType() labels are compared with config by getThirtyTwoBitsDataType. Declaration order
     * gives the numbers that method returns: U32 0, V32 1, F32 2.
     */
    public enum KNXThirtyTwoBitsDataType {
        U32("U32"),
        V32("V32"),
        F32("F32");

        private String type;

        KNXThirtyTwoBitsDataType(String type) {
            this.type = type;
        }

        public String getType() {
            return this.type;
        }
    }

    /**
     * getSixTeenBitsDataType compares config with these labels. The numbers it returns follow
     * declaration order: U16 0, V16 1, F16 2.
     */
    public enum KNXSixTeenBitsDataType {
        U16("U16"),
        V16("V16"),
        F16("F16");

        private String type;

        KNXSixTeenBitsDataType(String type) {
            this.type = type;
        }

        public String getType() {
            return this.type;
        }
    }

    /**
     * This turns the config label into a number by checking U16, then V16, then F16. For example,
     * "F16" gives 2. Any other text, including "" or a 32-bit label, falls through to 0, the same
     * result as U16. The match is exact and case-sensitive.
     */
    public int getSixTeenBitsDataType(){
        if(config.equals(KNXSixTeenBitsDataType.U16.getType())){
            return 0;
        }else if(config.equals(KNXSixTeenBitsDataType.V16.getType())){
            return 1;
        }else if(config.equals(KNXSixTeenBitsDataType.F16.getType())){
            return 2;
        }
        return 0;
    }

    /**
     * This mirrors the 16-bit method for the 32-bit labels. For example, "V32" gives 1, and
     * unmatched text gives 0.
     */
    public int getThirtyTwoBitsDataType(){
        if(config.equals(KNXThirtyTwoBitsDataType.U32.getType())){
            return 0;
        }else if(config.equals(KNXThirtyTwoBitsDataType.V32.getType())){
            return 1;
        }else if(config.equals(KNXThirtyTwoBitsDataType.F32.getType())){
            return 2;
        }
        return 0;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * An empty config gives "" before any parsing. Otherwise config must be a decimal number, or
     * Integer.valueOf throws NumberFormatException. An index outside DIMMER_USER_VALUES makes get
     * throw.
     */
    public String getDimmerStepMoreValue(){
        if(config.isEmpty()){
            return "";
        }

        // Suppose config is "2". Then currentUserValue is the third user value. The loop below
        // finds the position of the first equal entry, which is 2 unless an earlier entry holds
        // the same string. It then returns DIMMER_KNX_VALUES_MORE at that position.
        String currentUserValue = Constants.DIMMER_USER_VALUES.get(Integer.valueOf(config));
        int index = 0;
        // The loop counts its own index, so the MORE list must have at least as many entries as
        // the matched position. The final "" is reached only if no entry equals currentUserValue.
        for(String userValue : Constants.DIMMER_USER_VALUES){
            if(userValue.equals(currentUserValue)){
                return Constants.DIMMER_KNX_VALUES_MORE.get(index);
            }

            index++;
        }

        return "";
    }

    /**
     * This works the same way as getDimmerStepMoreValue, but it reads from DIMMER_KNX_VALUES_LESS.
     * The same config "2" therefore returns the LESS entry at position 2.
     */
    public String getDimmerStepLessValue(){
        if(config.isEmpty()){
            return "";
        }

        String currentUserValue = Constants.DIMMER_USER_VALUES.get(Integer.valueOf(config));
        int index = 0;
        for(String userValue : Constants.DIMMER_USER_VALUES){
            if(userValue.equals(currentUserValue)){
                return Constants.DIMMER_KNX_VALUES_LESS.get(index);
            }

            index++;
        }

        return "";
    }

    /**
     * config only decides whether to return "" here. Its content is never parsed.
     */
    public String getDimmerBreakValue(){
        if(config.isEmpty()){
            return "";
        }

        // A value of 0x07 or less, including any negative number, picks the last entry of the LESS
        // list. For example, a value of 5 gives LESS.getLast(), and a value of 9 gives
        // MORE.getLast().
        return value <= 0x07 ? Constants.DIMMER_KNX_VALUES_LESS.getLast() : Constants.DIMMER_KNX_VALUES_MORE .getLast();
    }

    public String getCustomConfig() {
        return customConfig;
    }

    public void setCustomConfig(String customConfig) {
        this.customConfig = customConfig;
    }

    /**
     * The text covers the scalar fields up to controlType. It does not include modeControls,
     * stringValue or customConfig.
     */
    @Override
    public String toString() {
        return "KNXControl{" +
                "id='" + id + '\'' +
                ", roomId='" + roomId + '\'' +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", type=" + type +
                ", control=" + control +
                ", unit=" + unit +
                ", groupAddress=" + groupAddress +
                ", statusForwarding=" + statusForwarding +
                ", statusForwardingGroupAddress=" + statusForwardingGroupAddress +
                ", value=" + value +
                ", lastUpdate=" + lastUpdate +
                ", forceFeedbackRequest=" + forceFeedbackRequest +
                ", forceFeedbackRequestDelay=" + forceFeedbackRequestDelay +
                ", order=" + order +
                ", inverted=" + inverted +
                ", config='" + config + '\'' +
                ", isFavorite=" + isFavorite +
                ", favoritePosition=" + favoritePosition +
                ", controlType=" + controlType +
                '}';
    }

    /**
     * This is filled from customConfig by getOneBitControlConfig, with "" for both labels when
     * there is no JSON.
     */
    public static class OneBitControlConfig {
        String leftButtonRepresentation;
        String rightButtonRepresentation;

        public OneBitControlConfig(String leftButtonRepresentation, String rightButtonRepresentation) {
            this.leftButtonRepresentation = leftButtonRepresentation;
            this.rightButtonRepresentation = rightButtonRepresentation;
        }

        public String getLeftButtonRepresentation() {
            return leftButtonRepresentation;
        }

        public void setLeftButtonRepresentation(String leftButtonRepresentation) {
            this.leftButtonRepresentation = leftButtonRepresentation;
        }

        public String getRightButtonRepresentation() {
            return rightButtonRepresentation;
        }

        public void setRightButtonRepresentation(String rightButtonRepresentation) {
            this.rightButtonRepresentation = rightButtonRepresentation;
        }
    }

    /**
     * This class has no setters, so its fields are set only by the constructor or by Gson. An
     * empty customConfig gives representation off, "", data type 0 and shift 2.
     */
    public static class EightBitsControlConfig {
        boolean representationEnabled;
        String representationValue;
        int dataType;
        int shiftValue;

        public EightBitsControlConfig(boolean representationEnabled, String representationValue, int dataType, int shiftValue) {
            this.representationEnabled = representationEnabled;
            this.representationValue = representationValue;
            this.dataType = dataType;
            this.shiftValue = shiftValue;
        }

        public boolean isRepresentationEnabled() {
            return representationEnabled;
        }

        public String getRepresentationValue() {
            return representationValue;
        }

        public int getDataType() {
            return dataType;
        }

        public int getShiftValue() {
            return shiftValue;
        }
    }

    /**
     * An empty customConfig gives representation off, "", data type 0, digits index 2 and shift 2.
     */
    public static class SixTeenBitsControlConfig {
        boolean representationEnabled;
        String representationValue;
        int dataType;
        int digitsIndex;
        int shiftValue;

        public SixTeenBitsControlConfig(boolean representationEnabled, String representationValue, int dataType, int digitsIndex, int shiftValue) {
            this.representationEnabled = representationEnabled;
            this.representationValue = representationValue;
            this.dataType = dataType;
            this.digitsIndex = digitsIndex;
            this.shiftValue = shiftValue;
        }

        public boolean isRepresentationEnabled() {
            return representationEnabled;
        }

        public String getRepresentationValue() {
            return representationValue;
        }

        public int getDataType() {
            return dataType;
        }

        public int getDigitsIndex() {
            return digitsIndex;
        }

        public int getShiftValue() {
            return shiftValue;
        }
    }

    /**
     * This has the same field layout and empty-text defaults as the 16-bit control config, and it
     * is parsed from customConfig in the same way.
     */
    public static class ThirtyTwoBitsControlConfig {
        boolean representationEnabled;
        String representationValue;
        int dataType;
        int digitsIndex;
        int shiftValue;

        public ThirtyTwoBitsControlConfig(boolean representationEnabled, String representationValue, int dataType, int digitsIndex, int shiftValue) {
            this.representationEnabled = representationEnabled;
            this.representationValue = representationValue;
            this.dataType = dataType;
            this.digitsIndex = digitsIndex;
            this.shiftValue = shiftValue;
        }

        public boolean isRepresentationEnabled() {
            return representationEnabled;
        }

        public String getRepresentationValue() {
            return representationValue;
        }

        public int getDataType() {
            return dataType;
        }

        public int getDigitsIndex() {
            return digitsIndex;
        }

        public int getShiftValue() {
            return shiftValue;
        }
    }

    /**
     * getOneBitIndicatorConfig fills this from customConfig. The zero label and the one label both
     * default to "".
     */
    public static class OneBitIndicatorConfig {
        String indicatorRepresentationZeroValue;
        String indicatorRepresentationOneValue;
        public OneBitIndicatorConfig(String indicatorRepresentationZeroValue, String indicatorRepresentationOneValue) {
            this.indicatorRepresentationZeroValue = indicatorRepresentationZeroValue;
            this.indicatorRepresentationOneValue = indicatorRepresentationOneValue;
        }

        public String getIndicatorRepresentationZeroValue() {
            return indicatorRepresentationZeroValue;
        }

        public void setIndicatorRepresentationZeroValue(String indicatorRepresentationZeroValue) {
            this.indicatorRepresentationZeroValue = indicatorRepresentationZeroValue;
        }

        public String getIndicatorRepresentationOneValue() {
            return indicatorRepresentationOneValue;
        }

        public void setIndicatorRepresentationOneValue(String indicatorRepresentationOneValue) {
            this.indicatorRepresentationOneValue = indicatorRepresentationOneValue;
        }
    }

    /**
     * Unlike EightBitsControlConfig, this class has no shift value. Without JSON, it defaults to
     * representation off, "" and data type 0.
     */
    public static class EightBitsIndicatorConfig {
        boolean representationEnabled;
        String representationValue;
        int dataType;

        public EightBitsIndicatorConfig(boolean representationEnabled, String representationValue, int dataType) {
            this.representationEnabled = representationEnabled;
            this.representationValue = representationValue;
            this.dataType = dataType;
        }

        public boolean isRepresentationEnabled() {
            return representationEnabled;
        }

        public String getRepresentationValue() {
            return representationValue;
        }

        public int getDataType() {
            return dataType;
        }
    }

    /**
     * This matches the 16-bit control config without the shift value. With empty JSON, digitsIndex
     * defaults to 2.
     */
    public static class SixTeenBitsIndicatorConfig {
        boolean representationEnabled;
        String representationValue;
        int dataType;
        int digitsIndex;

        public SixTeenBitsIndicatorConfig(boolean representationEnabled, String representationValue, int dataType, int digitsIndex) {
            this.representationEnabled = representationEnabled;
            this.representationValue = representationValue;
            this.dataType = dataType;
            this.digitsIndex = digitsIndex;
        }

        public boolean isRepresentationEnabled() {
            return representationEnabled;
        }

        public String getRepresentationValue() {
            return representationValue;
        }

        public int getDataType() {
            return dataType;
        }

        public int getDigitsIndex() {
            return digitsIndex;
        }
    }

    /**
     * Without JSON, this defaults to representation off, "", data type 0 and digits index 2.
     */
    public static class ThirtyTwoBitsIndicatorConfig {
        boolean representationEnabled;
        String representationValue;
        int dataType;
        int digitsIndex;

        public ThirtyTwoBitsIndicatorConfig(boolean representationEnabled, String representationValue, int dataType, int digitsIndex) {
            this.representationEnabled = representationEnabled;
            this.representationValue = representationValue;
            this.dataType = dataType;
            this.digitsIndex = digitsIndex;
        }

        public boolean isRepresentationEnabled() {
            return representationEnabled;
        }

        public String getRepresentationValue() {
            return representationValue;
        }

        public int getDataType() {
            return dataType;
        }

        public int getDigitsIndex() {
            return digitsIndex;
        }
    }

    /**
     * Every get...Config method below follows this pattern. Null or empty customConfig returns
     * defaults built in code. Otherwise a new Gson with the custom exclusion strategy parses the
     * whole string into the target class. A JSON key that is missing does not receive the default
     * from the empty branch. Malformed JSON makes Gson throw JsonSyntaxException.
     */
    public OneBitControlConfig getOneBitControlConfig() {
        String customConfig = getCustomConfig();
        if(customConfig == null || customConfig.isEmpty()){
            return new OneBitControlConfig("","");
        }

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy())
                .create();

        // getCustomConfig() is read a second time here. It returns the same text held in the local
        // variable checked above.
        return gson.fromJson(getCustomConfig(), OneBitControlConfig.class);
    }

    public EightBitsControlConfig getEightBitsControlConfig() {
        String customConfig = getCustomConfig();
        if(customConfig == null || customConfig.isEmpty()){
            // The last argument, 2, is the default shiftValue used when no JSON is stored.
            return new EightBitsControlConfig(false, "", 0,2);
        }

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy())
                .create();

        return gson.fromJson(getCustomConfig(), EightBitsControlConfig.class);
    }

    public SixTeenBitsControlConfig getSixteenBitsControlConfig() {
        String customConfig = getCustomConfig();
        if(customConfig == null || customConfig.isEmpty()){
            // When there is no JSON, this falls back to digitsIndex 2 and shiftValue 2.
            return new SixTeenBitsControlConfig(false, "", 0,2,2);
        }

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy())
                .create();

        return gson.fromJson(getCustomConfig(), SixTeenBitsControlConfig.class);
    }

    public ThirtyTwoBitsControlConfig getThirtyTwoBitsControlConfig() {
        String customConfig = getCustomConfig();
        if(customConfig == null || customConfig.isEmpty()){
            // When customConfig is empty, this uses the same defaults as the 16-bit control:
            // digitsIndex 2 and shiftValue 2.
            return new ThirtyTwoBitsControlConfig(false, "", 0,2,2);
        }

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy())
                .create();

        return gson.fromJson(getCustomConfig(), ThirtyTwoBitsControlConfig.class);
    }

    public OneBitIndicatorConfig getOneBitIndicatorConfig() {
        String customConfig = getCustomConfig();
        if(customConfig == null || customConfig.isEmpty()){
            return new OneBitIndicatorConfig("","");
        }

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy())
                .create();

        return gson.fromJson(getCustomConfig(), OneBitIndicatorConfig.class);
    }

    public EightBitsIndicatorConfig getEightBitsIndicatorConfig() {
        String customConfig = getCustomConfig();
        if(customConfig == null || customConfig.isEmpty()){
            // Eight-bit indicators take only three settings, so the default has no digits or shift
            // value.
            return new EightBitsIndicatorConfig(false, "", 0);
        }

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy())
                .create();

        return gson.fromJson(getCustomConfig(), EightBitsIndicatorConfig.class);
    }

    public SixTeenBitsIndicatorConfig getSixteenBitsIndicatorConfig() {
        String customConfig = getCustomConfig();
        if(customConfig == null || customConfig.isEmpty()){
            // The default digitsIndex of 2 matches the control variants.
            return new SixTeenBitsIndicatorConfig(false, "", 0,2);
        }

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy())
                .create();

        return gson.fromJson(getCustomConfig(), SixTeenBitsIndicatorConfig.class);
    }

    public ThirtyTwoBitsIndicatorConfig getThirtyTwoBitsIndicatorConfig() {
        String customConfig = getCustomConfig();
        if(customConfig == null || customConfig.isEmpty()){
            // These defaults match the 16-bit indicator: representation off, "", type 0 and digits
            // index 2.
            return new ThirtyTwoBitsIndicatorConfig(false, "", 0,2);
        }

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy())
                .create();

        return gson.fromJson(getCustomConfig(), ThirtyTwoBitsIndicatorConfig.class);
    }

    public PulseControlConfig getPulseControlConfig() {
        String customConfig = getCustomConfig();
        if(customConfig == null || customConfig.isEmpty()){
            // When there is no JSON, this uses value index 0, data type 0 and an empty
            // representation.
            return new PulseControlConfig(0,0,"");
        }

        Gson gson = new GsonBuilder()
                .addDeserializationExclusionStrategy(new CustomDeserializationExclusionStrategy())
                .create();

        return gson.fromJson(getCustomConfig(), PulseControlConfig.class);
    }
}
