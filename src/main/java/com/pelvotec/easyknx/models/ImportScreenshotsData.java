/*
 * Carries floors, rooms and KNX controls for import. Through configureItemsForImport it maps short
 * icon names back to resource-style names in place on those same objects, and it stamps each
 * control with a time one second in the past.
 */
package com.pelvotec.easyknx.models;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ImportScreenshotsData {

    private List<Floor> flors;
    private List<Room> rooms;
    private List<KNXControl> knxItems;

    public ImportScreenshotsData(List<Floor> flors, List<Room> rooms, List<KNXControl> knxItems) {
        this.flors = flors;
        this.rooms = rooms;
        this.knxItems = knxItems;
    }

    public List<Floor> getFloors() {
        return flors;
    }

    public List<Room> getRooms() {
        return rooms;
    }

    public List<KNXControl> getKnxItems() {
        return knxItems;
    }

    @Override
    public String toString() {
        return "ImportScreenshotsData{" +
                ", flors=" + flors +
                ", rooms=" + rooms +
                ", knxItems=" + knxItems +
                '}';
    }

    /**
     * Rooms get only "room" replaced and controls get only "item" replaced. So "room4" on a room
     * becomes "ic_habitacion_4", while an "item" inside a room icon stays as it is. A null list or
     * a null icon throws NullPointerException.
     */
    public void configureItemsForImport(){
        for (Room room : rooms) {
            String iconBefore = room.getIcon();
            String iconAfter = iconBefore.replace("room", "ic_habitacion_");
            room.setIcon(iconAfter);
        }
        for (KNXControl control : knxItems) {
            String iconBefore = control.getIcon();
            String iconAfter = iconBefore.replace("item", "ic_control_");
            control.setDateLastControlUpdate(getDateForControl());
            control.setIcon(iconAfter);
        }
    }

    private Date getDateForControl(){
        Date now = Calendar.getInstance().getTime();

        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.SECOND, -1);
        return c.getTime();
    }

}
