/*
 * Shows an AlertDialog with a title resource, a message, and optional OK and Cancel buttons, each
 * wired to its action object. If the OK action supplies an EditText, it becomes the dialog's input
 * field and the keyboard is opened. The dialog is dismissed whenever the fragment pauses.
 */
package com.pelvotec.easyknx.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.security.CustomDialogFragmentAction;

public class CustomDialogFragment extends DialogFragment {
    private CustomDialogFragmentAction okAction;
    private CustomDialogFragmentAction cancelAction;
    private int title;
    private String message;

    /**
     * None of the fields are saved in a Bundle. An instance built this way has null actions, so no
     * buttons are added.
     */
    public CustomDialogFragment() {

    }

    public CustomDialogFragment(int title, String message, CustomDialogFragmentAction okAction, CustomDialogFragmentAction cancelAction) {
        this.title = title;
        this.message = message;
        this.okAction = okAction;
        this.cancelAction = cancelAction;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing on pause means the dialog does not outlive the fragment going to the
        // background.
        if (getDialog() != null) {
            getDialog().dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        if (okAction != null) {
            builder.setPositiveButton(R.string.OK, okAction);
        }

        if (cancelAction != null) {
            builder.setNegativeButton(R.string.Cancel, cancelAction);
        }

        AlertDialog alertDialog = builder.create();

        EditText editText = okAction != null ? okAction.getInputValue() : null;

        // A view can have only one parent, and adding one that is already attached throws. An
        // EditText still inside another dialog is therefore not added.
        if (editText != null && editText.getParent() == null) {
            alertDialog.setView(editText, 40, 0, 40, 0);

            if (alertDialog.getWindow() != null) {
                // Clearing these flags lets the EditText take focus and use the keyboard;
                // SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard when the dialog appears.
                alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                editText.requestFocus();
            }
        }

        return alertDialog;
    }
}
