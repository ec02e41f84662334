package com.pelvotec.easyknx.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Security extends RealmObject {
    /* A fixed value for the PrimaryKey in order to update a single entry instead
    of adding multiple entries for each time the user changes his preferences */
    @PrimaryKey
    private String id = "0";

    private boolean isEnabled = false;

    private String settingsPassword = "";

    private int retries = 5;

    private Date nextRetries;

    public Security() {
        super();

        isEnabled = false;
        settingsPassword = "";
        retries = 5;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public String getSettingsPassword() {
        return settingsPassword;
    }

    public void setSettingsPassword(String password) {
        this.settingsPassword = password;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public Date getNextRetries() {
        return nextRetries;
    }

    public void setNextRetries(Date nextRetries) {
        this.nextRetries = nextRetries;
    }
}
