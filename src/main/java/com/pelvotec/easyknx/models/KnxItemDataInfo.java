/*
 * Mutable holder for a free-text systemInfo string and a set of integer counters, one per control
 * or indicator category, plus a total. Each field has a plain getter and setter, and toString
 * prints every field.
 */
package com.pelvotec.easyknx.models;

public class KnxItemDataInfo {

    /**
     * The only String field; until it is set it stays null, and toString then prints null inside
     * the quotes.
     */
    private String systemInfo;

    /**
     * Control counters by bit width. Every int field starts at 0, so any category that is never
     * set reads as zero.
     */
    private int oneBitControls;
    private int eightBitsControls;
    private int sixteenBitsControls;

    /**
     * Indicator counters by kind and bit width; nothing links them to the matching control
     * counters, so each one must be set on its own.
     */
    private int temperatureIndicators;
    private int oneBitIndicators;
    private int percentIndicators;
    private int angleIndicators;
    private int eightBitsIndicators;
    private int sixteenBitsIndicators;

    /**
     * Control counters by function; the class does no cross-checking between these and the
     * bit-width counters above.
     */
    private int temperatureControls;
    private int shutterControls;
    private int angleControls;
    private int percentControls;
    private int rgbControls;
    private int dimmingControls;
    private int sceneControls;

    /**
     * Set and read like the other counters, with no range check, so negative values are stored as
     * given.
     */
    private int thirtyTwoBitsIndicators;
    private int pulseControls;
    private int thirtyTwoBitsControls;

    /**
     * Mode counters, split into controls and indicators for generic and HVAC modes.
     */
    private int genericModeControls;
    private int genericModeIndicators;
    private int hvacModeControls;
    private int hvacModeIndicators;

    /**
     * These complete the category list, which toString prints in declaration order.
     */
    private int rgbIndicators;
    private int textControls;
    private int textIndicators;

    /**
     * Stored, not derived: setTotal writes it directly and no method sums the counters. It matches
     * their sum only if the caller keeps it that way; e.g. setting 3 one-bit controls and 2 scene
     * controls leaves total at 0 until setTotal(5) is called.
     */
    private int total;

    public String getSystemInfo() {
        return systemInfo;
    }

    /**
     * Accepts null or any text as given, with no trimming or validation.
     */
    public void setSystemInfo(String systemInfo) {
        this.systemInfo = systemInfo;
    }

    /**
     * Like every getter here, returns its field unchanged and has no side effects.
     */
    public int getOneBitControls() {
        return oneBitControls;
    }

    /**
     * Stores the value as given, without any check against total.
     */
    public void setOneBitControls(int oneBitControls) {
        this.oneBitControls = oneBitControls;
    }

    public int getEightBitsControls() {
        return eightBitsControls;
    }

    public void setEightBitsControls(int eightBitsControls) {
        this.eightBitsControls = eightBitsControls;
    }

    public int getSixteenBitsControls() {
        return sixteenBitsControls;
    }

    public void setSixteenBitsControls(int sixteenBitsControls) {
        this.sixteenBitsControls = sixteenBitsControls;
    }

    public int getTemperatureIndicators() {
        return temperatureIndicators;
    }

    public void setTemperatureIndicators(int temperatureIndicators) {
        this.temperatureIndicators = temperatureIndicators;
    }

    public int getOneBitIndicators() {
        return oneBitIndicators;
    }

    public void setOneBitIndicators(int oneBitIndicators) {
        this.oneBitIndicators = oneBitIndicators;
    }

    public int getPercentIndicators() {
        return percentIndicators;
    }

    public void setPercentIndicators(int percentIndicators) {
        this.percentIndicators = percentIndicators;
    }

    public int getAngleIndicators() {
        return angleIndicators;
    }

    public void setAngleIndicators(int angleIndicators) {
        this.angleIndicators = angleIndicators;
    }

    public int getEightBitsIndicators() {
        return eightBitsIndicators;
    }

    public void setEightBitsIndicators(int eightBitsIndicators) {
        this.eightBitsIndicators = eightBitsIndicators;
    }

    public int getSixteenBitsIndicators() {
        return sixteenBitsIndicators;
    }

    public void setSixteenBitsIndicators(int sixteenBitsIndicators) {
        this.sixteenBitsIndicators = sixteenBitsIndicators;
    }

    public int getTemperatureControls() {
        return temperatureControls;
    }

    public void setTemperatureControls(int temperatureControls) {
        this.temperatureControls = temperatureControls;
    }

    public int getShutterControls() {
        return shutterControls;
    }

    public void setShutterControls(int shutterControls) {
        this.shutterControls = shutterControls;
    }

    public int getAngleControls() {
        return angleControls;
    }

    public void setAngleControls(int angleControls) {
        this.angleControls = angleControls;
    }

    public int getPercentControls() {
        return percentControls;
    }

    public void setPercentControls(int percentControls) {
        this.percentControls = percentControls;
    }

    public int getRgbControls() {
        return rgbControls;
    }

    public void setRgbControls(int rgbControls) {
        this.rgbControls = rgbControls;
    }

    public int getDimmingControls() {
        return dimmingControls;
    }

    public void setDimmingControls(int dimmingControls) {
        this.dimmingControls = dimmingControls;
    }

    public int getSceneControls() {
        return sceneControls;
    }

    public void setSceneControls(int sceneControls) {
        this.sceneControls = sceneControls;
    }

    public int getThirtyTwoBitsIndicators() {
        return thirtyTwoBitsIndicators;
    }

    public void setThirtyTwoBitsIndicators(int thirtyTwoBitsIndicators) {
        this.thirtyTwoBitsIndicators = thirtyTwoBitsIndicators;
    }

    public int getPulseControls() {
        return pulseControls;
    }

    public void setPulseControls(int pulseControls) {
        this.pulseControls = pulseControls;
    }

    public int getThirtyTwoBitsControls() {
        return thirtyTwoBitsControls;
    }

    public void setThirtyTwoBitsControls(int thirtyTwoBitsControls) {
        this.thirtyTwoBitsControls = thirtyTwoBitsControls;
    }

    public int getGenericModeControls() {
        return genericModeControls;
    }

    public void setGenericModeControls(int genericModeControls) {
        this.genericModeControls = genericModeControls;
    }

    public int getGenericModeIndicators() {
        return genericModeIndicators;
    }

    public void setGenericModeIndicators(int genericModeIndicators) {
        this.genericModeIndicators = genericModeIndicators;
    }

    public int getHvacModeControls() {
        return hvacModeControls;
    }

    public void setHvacModeControls(int hvacModeControls) {
        this.hvacModeControls = hvacModeControls;
    }

    public int getHvacModeIndicators() {
        return hvacModeIndicators;
    }

    public void setHvacModeIndicators(int hvacModeIndicators) {
        this.hvacModeIndicators = hvacModeIndicators;
    }

    public int getRgbIndicators() {
        return rgbIndicators;
    }

    public void setRgbIndicators(int rgbIndicators) {
        this.rgbIndicators = rgbIndicators;
    }

    public int getTextControls() {
        return textControls;
    }

    public void setTextControls(int textControls) {
        this.textControls = textControls;
    }

    public int getTextIndicators() {
        return textIndicators;
    }

    public void setTextIndicators(int textIndicators) {
        this.textIndicators = textIndicators;
    }

    /**
     * Returns whatever setTotal last stored, or 0 if it never ran.
     */
    public int getTotal() {
        return total;
    }

    /**
     * Leaves every category counter untouched, because the total and the counters are updated
     * independently.
     */
    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Builds one line with systemInfo first, then every counter in declaration order, ending with
     * total. A new field must be added here too for it to appear in the output.
     */
    @Override
    public String toString() {
        return "KnxItemDataInfo{" +
                "systemInfo='" + systemInfo + '\'' +
                ", oneBitControls=" + oneBitControls +
                ", eightBitsControls=" + eightBitsControls +
                ", sixteenBitsControls=" + sixteenBitsControls +
                ", temperatureIndicators=" + temperatureIndicators +
                ", oneBitIndicators=" + oneBitIndicators +
                ", percentIndicators=" + percentIndicators +
                ", angleIndicators=" + angleIndicators +
                ", eightBitsIndicators=" + eightBitsIndicators +
                ", sixteenBitsIndicators=" + sixteenBitsIndicators +
                ", temperatureControls=" + temperatureControls +
                ", shutterControls=" + shutterControls +
                ", angleControls=" + angleControls +
                ", percentControls=" + percentControls +
                ", rgbControls=" + rgbControls +
                ", dimmingControls=" + dimmingControls +
                ", sceneControls=" + sceneControls +
                ", thirtyTwoBitsIndicators=" + thirtyTwoBitsIndicators +
                ", pulseControls=" + pulseControls +
                ", thirtyTwoBitsControls=" + thirtyTwoBitsControls +
                ", genericModeControls=" + genericModeControls +
                ", genericModeIndicators=" + genericModeIndicators +
                ", hvacModeControls=" + hvacModeControls +
                ", hvacModeIndicators=" + hvacModeIndicators +
                ", rgbIndicators=" + rgbIndicators +
                ", textControls=" + textControls +
                ", textIndicators=" + textIndicators +
                ", total=" + total +
                '}';
    }
}
