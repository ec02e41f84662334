/*
 * Realm entity for a room with a name, an integer order, an icon name and a floorId, keyed by a
 * String id that each constructor fills with a random UUID.
 */
package com.pelvotec.easyknx.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

public class Room extends RealmObject {

    @PrimaryKey
    private String id;

    private String name;
    private int order;
    /**
     * ExportDataBase and the import classes edit this value in place, switching between prefixes
     * such as "ic_habitacion_" and short forms such as "room".
     */
    private String icon;

    /**
     * A plain String rather than a Realm reference, so nothing here checks that it matches an
     * existing Floor id.
     */
    private String floorId;

    public Room() {
        this.id = UUID.randomUUID().toString();
        this.name = "";
        this.order = 0;
        this.icon = "";
        this.floorId = "";
    }

    /**
     * Sets every field to its default first and then overwrites name, icon and floorId, so null
     * arguments are stored as null.
     */
    public Room(String name, String icon, String floorId) {
        this.id = UUID.randomUUID().toString();
        this.name = "";
        this.order = 0;
        this.icon = "";
        this.floorId = "";
        this.name = name;
        this.icon = icon;
        this.floorId = floorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getFloorId() {
        return floorId;
    }

    public void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Room{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", order=" + this.order +
                ", icon='" + icon + '\'' +
                ", floorId='" + floorId + '\'' +
                '}';
    }
}
