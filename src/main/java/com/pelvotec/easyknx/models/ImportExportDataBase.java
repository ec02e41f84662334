/*
 * Holds imported database content together with connection and display settings, and exposes only
 * getters. Two methods prepare the data before use. configureItemsForImport turns short icon names
 * back into resource-style prefixes and stamps each control's last update time.
 * configureSettingsForImport moves the security record's next-retries time into the past.
 */
package com.pelvotec.easyknx.models;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ImportExportDataBase {

    private int dbSchemaVersion;

    private boolean autoDiscoveryMode;
    private String multicastIp;
    private String unicastIp;

    private boolean remoteConnection;
    private String remoteUrl;
    private String remotePort;

    private int groupAddressDisplayStyle;

    private int scanningTime;

    private List<Floor> flors;
    private List<Room> rooms;
    private List<KNXControl> knxItems;

    private User user;
    private Security security;

    private String forceImport;

    public int getDbSchemaVersion() {
        return dbSchemaVersion;
    }

    public boolean isAutoDiscoveryMode() {
        return autoDiscoveryMode;
    }

    public String getMulticastIp() {
        return multicastIp;
    }

    public String getUnicastIp() {
        return unicastIp;
    }

    public boolean isRemoteConnection() {
        return remoteConnection;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getRemotePort() {
        return remotePort;
    }

    public int getGroupAddressDisplayStyle() {
        return groupAddressDisplayStyle;
    }

    public int getScanningTime() {
        return scanningTime;
    }

    /**
     * Reads the field spelled flors under the getter name getFloors.
     */
    public List<Floor> getFloors() {
        return flors;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public List<KNXControl> getKnxItems() {
        return knxItems;
    }

    public User getUser() {
        return user;
    }

    public Security getSecurity() {
        return security;
    }

    public String getForceImport() {
        return forceImport;
    }

    /**
     * Each replace acts on every occurrence anywhere in the icon, not only at its start; e.g. the
     * room icon "room18" becomes "ic_habitacion_18" and the control icon "item3" becomes
     * "ic_control_3". Each control gets its own timestamp call, so the stamped times can differ
     * slightly across a long list. A null list or a null icon throws NullPointerException.
     */
    public void configureItemsForImport(){
        for (Room room : rooms) {
            String iconBefore = room.getIcon();
            String iconAfter = iconBefore.replace("room", "ic_habitacion_").replace("item", "ic_control_");
            room.setIcon(iconAfter);
        }
        for (KNXControl control : knxItems) {
            String iconBefore = control.getIcon();
            String iconAfter = iconBefore.replace("item", "ic_control_").replace("room", "ic_habitacion_");
            control.setDateLastControlUpdate(getDateForControl());
            control.setIcon(iconAfter);
        }
    }

    /**
     * Returns one second before the current time, computed on a Calendar set to now.
     */
    private Date getDateForControl(){
        Date now = Calendar.getInstance().getTime();

        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }

    /**
     * Sets the security record's next-retries time to 15 minutes before now, e.g. an import at
     * 10:30 stores 10:15. A null security throws NullPointerException.
     */
    public void configureSettingsForImport(){
        Date now = Calendar.getInstance().getTime();
        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.MINUTE, -15);
        now = c.getTime();
        security.setNextRetries(now);
    }
}
