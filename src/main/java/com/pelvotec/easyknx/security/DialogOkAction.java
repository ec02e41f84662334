/*
 * OK-button listener that runs correctAction when it is not null and then dismisses the dialog; it
 * reads no input.
 */
package com.pelvotec.easyknx.security;

import android.content.DialogInterface;

public class DialogOkAction extends CustomDialogFragmentAction {

    private CustomDialogAction correctAction;

    public DialogOkAction(CustomDialogAction correctAction) {
        this.correctAction = correctAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.correctAction != null) {
            correctAction.execute();
        }
        dialog.dismiss();
    }
}
