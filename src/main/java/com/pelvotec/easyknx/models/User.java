/*
 * Holds the app's user preferences as one Realm object whose id is always "0": gateway discovery
 * and addresses, remote access URL and port, connection timeout, group address display style,
 * haptic and appearance switches, an update flag, extra data and NAT mode. Every accessor is a
 * plain get or set with no checks, so any range or format rule for these values has to be enforced
 * by callers.
 */
package com.pelvotec.easyknx.models;

import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.model.GroupAddressStyle;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class User extends RealmObject {
    /* A fixed value for the PrimaryKey in order to update a single entry instead
    of adding multiple entries for each time the user changes his preferences */
    @PrimaryKey
    private String id = "0";

    /* Instance variables */
    private boolean autoDiscovery = true;
    /**
     * Defaults to KnxValues.DEFAULT_GATEWAY_IP_MULTICAST, while unicastIp below has no default and
     * stays null until it is set, so readers of getUnicastIp must handle null.
     */
    private String multicastIp = KnxValues.DEFAULT_GATEWAY_IP_MULTICAST;
    private String unicastIp;
    private boolean remoteConnection = false;
    /**
     * Null until set, like unicastIp; remotePort below starts at KnxValues.DEFAULT_REMOTE_PORT.
     */
    private String remoteUrl;
    private int remotePort = KnxValues.DEFAULT_REMOTE_PORT;
    private int connectionTimeout = KnxValues.DEFAULT_TIMEOUT_CONNECTION;
    /**
     * Stored as the int ordinal of a GroupAddressStyle constant, so THREE_LEVELS is saved as its
     * position in the enum. Reordering or inserting enum constants changes what stored values
     * mean.
     */
    private int groupAddressDisplayStyle = GroupAddressStyle.THREE_LEVELS.ordinal();
    private boolean hapticFeedback = true;
    private boolean automaticAppearance = true;
    private boolean automaticAppearanceLight = true;
    /**
     * Starts null here, while Security's own settingsPassword starts as an empty string; the two
     * fields are separate and this class never syncs them.
     */
    private String settingsPassword;
    // If the user setting data or preferences need to be updated or not
    private boolean userDataUpdated = true;
    /**
     * Free-form string with no format enforced here; null until set.
     */
    private String otherData;
    // NAT mode should be enabled by default
    private boolean NATMode = true;


    /**
     * Field initializers run first and then this body assigns the same values again, so if a
     * default is edited in only one place, the constructor's value wins. unicastIp, remoteUrl,
     * settingsPassword and otherData are not assigned here and stay null.
     */
    public User() {
        super();

        autoDiscovery = true;
        multicastIp = KnxValues.DEFAULT_GATEWAY_IP_MULTICAST;
        remoteConnection = false;
        remotePort = KnxValues.DEFAULT_REMOTE_PORT;
        connectionTimeout = KnxValues.DEFAULT_TIMEOUT_CONNECTION;
        groupAddressDisplayStyle = GroupAddressStyle.THREE_LEVELS.ordinal();
        hapticFeedback = true;
        automaticAppearance = true;
        automaticAppearanceLight = true;
        userDataUpdated = true;
        NATMode = true;
    }

    public boolean isAutoDiscovery() {
        return autoDiscovery;
    }

    public void setAutoDiscovery(boolean autoDiscovery) {
        this.autoDiscovery = autoDiscovery;
    }

    public String getMulticastIp() {
        return multicastIp;
    }

    public void setMulticastIp(String multicastIp) {
        this.multicastIp = multicastIp;
    }

    public String getUnicastIp() {
        return unicastIp;
    }

    public void setUnicastIp(String unicastIp) {
        this.unicastIp = unicastIp;
    }

    public boolean isRemoteConnection() {
        return remoteConnection;
    }

    public void setRemoteConnection(boolean remoteConnection) {
        this.remoteConnection = remoteConnection;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /**
     * Any int is accepted, with no port range check.
     */
    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Any int is accepted, including zero or negative values.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getGroupAddressDisplayStyle() {
        return groupAddressDisplayStyle;
    }

    /**
     * Any int is accepted and stored, even one outside GroupAddressStyle.values().length, so
     * callers that turn it back into an enum must bound it.
     */
    public void setGroupAddressDisplayStyle(int groupAddressDisplayStyle) {
        this.groupAddressDisplayStyle = groupAddressDisplayStyle;
    }

    public boolean isHapticFeedback() {
        return hapticFeedback;
    }

    public void setHapticFeedback(boolean hapticFeedback) {
        this.hapticFeedback = hapticFeedback;
    }

    public boolean isAutomaticAppearance() {
        return automaticAppearance;
    }

    public void setAutomaticAppearance(boolean automaticAppearance) {
        this.automaticAppearance = automaticAppearance;
    }

    public boolean isAutomaticAppearanceLight() {
        return automaticAppearanceLight;
    }

    public void setAutomaticAppearanceLight(boolean automaticAppearanceLight) {
        this.automaticAppearanceLight = automaticAppearanceLight;
    }

    public String getSettingsPassword() {
        return settingsPassword;
    }

    public void setSettingsPassword(String settingsPassword) {
        this.settingsPassword = settingsPassword;
    }

    public boolean isUserDataUpdated() {
        return userDataUpdated;
    }

    public void setUserDataUpdated(boolean userDataUpdated) {
        this.userDataUpdated = userDataUpdated;
    }

    public String getOtherData() {
        return otherData;
    }

    public void setOtherData(String otherData) {
        this.otherData = otherData;
    }

    /**
     * The getter is named isEnableNATMode and the setter setNATMode; both read or write the same
     * NATMode field.
     */
    public boolean isEnableNATMode() {
        return NATMode;
    }

    public void setNATMode(boolean NATMode) {
        this.NATMode = NATMode;
    }

    @Override
    public String toString() {
        // Null string fields print as the text null inside the quotes, for example
        // unicastIp='null'.
        return "User{" +
                "id='" + id + '\'' +
                ", autoDiscovery=" + autoDiscovery +
                ", multicastIp='" + multicastIp + '\'' +
                ", unicastIp='" + unicastIp + '\'' +
                ", remoteConnection=" + remoteConnection +
                ", remoteUrl='" + remoteUrl + '\'' +
                ", remotePort=" + remotePort +
                ", connectionTimeout=" + connectionTimeout +
                ", groupAddressDisplayStyle=" + groupAddressDisplayStyle +
                ", hapticFeedback=" + hapticFeedback +
                ", automaticAppearance=" + automaticAppearance +
                ", automaticAppearanceLight=" + automaticAppearanceLight +
                ", settingsPassword='" + settingsPassword + '\'' +
                ", userDataUpdated=" + userDataUpdated +
                ", otherData='" + otherData + '\'' +
                ", NATMode=" + NATMode +
                '}';
    }
}
