/*
 * Cancel-button listener that runs the optional cancelAction callback, skipping it when null, and
 * then always dismisses the dialog.
 */
package com.pelvotec.easyknx.security;

import android.content.DialogInterface;

public class DialogCancelAction extends CustomDialogFragmentAction {

    private CustomDialogAction cancelAction;

    public DialogCancelAction(CustomDialogAction cancelAction) {
        this.cancelAction = cancelAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (cancelAction != null) {
            cancelAction.execute();
        }

        dialog.dismiss();
    }

}
