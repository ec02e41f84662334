/*
 * A TextWatcher for the EditText inside a TextInputLayout. Any text change, typed or set from
 * code, removes the error message that the layout shows.
 */
package com.pelvotec.easyknx.helpers;

import android.text.Editable;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;

/**
 * Clears the layout's error as soon as its text is edited.
 */
public class ClearErrorTextHelper implements TextWatcher {

    private final TextInputLayout textInputLayout;

    public ClearErrorTextHelper(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing on every change also removes an error set earlier by validation.
        textInputLayout.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
