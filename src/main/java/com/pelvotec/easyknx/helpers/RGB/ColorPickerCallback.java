package com.pelvotec.easyknx.helpers.RGB;

/**
 * Receives the colour chosen in a ColorPicker, as an opaque colour int.
 */
public interface ColorPickerCallback {

    void onColorChosen(int color);
}
