/*
 * Realm entity holding a mode's name, its value as a String and an active flag, with no primary
 * key declared.
 */
package com.pelvotec.easyknx.models;

import io.realm.RealmObject;

public class ModeControl extends RealmObject {
    private String name;
    private String value;
    private boolean active;

    /**
     * Starts name and value as empty strings and active as false, so the getters return null only
     * after a setter stores null.
     */
    public ModeControl() {
        this.name = "";
        this.value = "";
        this.active = false;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return "ModeControl{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", active=" + active +
                '}';
    }
}
