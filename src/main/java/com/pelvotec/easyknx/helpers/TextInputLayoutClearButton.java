/*
 * Shows the clear-text end icon on the wrapped TextInputLayout while its field has focus, and
 * hides it and resets the mode to none when focus leaves.
 */
package com.pelvotec.easyknx.helpers;

import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

public class TextInputLayoutClearButton implements View.OnFocusChangeListener {

    TextInputLayout label;

    public TextInputLayoutClearButton(TextInputLayout label) {
        this.label = label;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            label.setEndIconVisible(true);
            label.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        } else {
            label.setEndIconVisible(false);
            label.setEndIconMode(TextInputLayout.END_ICON_NONE);
        }
    }
}
