package com.pelvotec.easyknx.helpers;

import android.graphics.drawable.Drawable;

/**
 * One toggle of a ToggleButtonLayout: an id, chosen by the caller and unique within the layout,
 * with an optional icon and an optional title.
 */
public class Toggle {

    private final int id;
    private final Drawable icon;
    private final String title;

    public Toggle(int id, Drawable icon, String title) {
        this.id = id;
        this.icon = icon;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
