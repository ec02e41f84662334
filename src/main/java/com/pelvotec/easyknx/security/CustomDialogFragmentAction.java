/*
 * Base click listener for dialog buttons; subclasses may set the protected inputValue field, which
 * getInputValue returns.
 */
package com.pelvotec.easyknx.security;

import android.content.DialogInterface;
import android.widget.EditText;

public abstract class CustomDialogFragmentAction implements DialogInterface.OnClickListener {

    protected EditText inputValue;

    public EditText getInputValue() {
        return inputValue;
    }

}
