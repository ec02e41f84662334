/*
 * Realm entity for a floor with a name and an integer order, keyed by a String id that each
 * constructor fills with a random UUID.
 */
package com.pelvotec.easyknx.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

public class Floor extends RealmObject {

    @PrimaryKey
    private String id;

    private String name;
    private int order;

    public Floor() {
        this.id = UUID.randomUUID().toString();
        this.name = "";
        this.order = 0;
    }

    /**
     * Sets name to an empty string before assigning the argument, so a null argument leaves name
     * null.
     */
    public Floor(String name) {
        this.id = UUID.randomUUID().toString();
        this.name = "";
        this.order = 0;
        this.name = name;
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

    public String getId() {
        return id;
    }

    /**
     * Replaces the random UUID key assigned at construction.
     */
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Floor{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", order=" + this.order +
                '}';
    }
}
