package com.pelvotec.easyknx.models;

/**
 * One entry of an icon (or language) picker: the drawable name or label, and whether it is the
 * selected one.
 */
public class Icon {

    private final String name;

    private boolean selected;

    public Icon(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
