/*
 * Bundles a schema version, floors, rooms, KNX controls, a user and a security record into one
 * object for export. The constructor and setters store the given references without copying them.
 * As a result, configureItemsForExport changes the icons of the same Room and KNXControl objects
 * that the caller passed in.
 */
package com.pelvotec.easyknx.models;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExportDataBase {

    private int dbSchemaVersion;

    /**
     * The misspelled name is kept as is because it is the floors' key in .knx files.
     */
    private List<Floor> flors;
    private List<Room> rooms;
    private List<KNXControl> knxItems;

    private User user;
    private Security security;

    public ExportDataBase(int dbSchemaVersion, List<Floor> flors, List<Room> rooms, List<KNXControl> knxItems, User user, Security security) {
        this.dbSchemaVersion = dbSchemaVersion;
        this.flors = flors;
        this.rooms = rooms;
        this.knxItems = knxItems;
        this.user = user;
        this.security = security;
    }

    public int getDbSchemaVersion() {
        return dbSchemaVersion;
    }

    public void setDbSchemaVersion(int dbSchemaVersion) {
        this.dbSchemaVersion = dbSchemaVersion;
    }

    public List<Floor> getFlors() {
        return flors;
    }

    public void setFlors(List<Floor> flors) {
        this.flors = flors;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public void setRooms(List<Room> rooms) {
        this.rooms = rooms;
    }

    public List<KNXControl> getKnxItems() {
        return knxItems;
    }

    public void setKnxItems(List<KNXControl> knxItems) {
        this.knxItems = knxItems;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    /**
     * Rewrites each icon by plain substring replacement, e.g. the control icon "ic_control_7"
     * becomes "item7". Rooms and controls both get both prefixes replaced, and neither prefix can
     * appear inside the other's replacement, so the order of the two calls does not change the
     * result. A null rooms or knxItems list, or a null icon, throws NullPointerException; empty
     * lists leave nothing changed.
     */
    public void configureItemsForExport(){
        for (Room room : rooms) {
            //Ex: ic_habitacion_18 --> room18
            String iconBefore = room.getIcon();
            String iconAfter = iconBefore.replace("ic_habitacion_", "room").replace("ic_control_", "item");
            room.setIcon(iconAfter);
        }
        for (KNXControl control : knxItems) {
            String iconBefore = control.getIcon();
            String iconAfter = iconBefore.replace("ic_control_", "item").replace("ic_habitacion_", "room");
            control.setIcon(iconAfter);
        }
    }

    /**
     * Returns the current time minus one second, computed on a Calendar set to now.
     */
    private Date getDateForControl(){
        Date now = Calendar.getInstance().getTime();

        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }
}
