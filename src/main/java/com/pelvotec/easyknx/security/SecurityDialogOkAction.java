/*
 * Handles the OK button of a password prompt. It builds its own password EditText, checks the
 * typed text with DataBaseHelper, and counts failed attempts there. Empty input or a wrong
 * password reopens the prompt through UISupport.showSecurityDialog with the same two callbacks, so
 * the cycle repeats until a correct password runs correctAction. The caller has to place
 * getInputValue() in the dialog, because onClick reads its text.
 */
package com.pelvotec.easyknx.security;

import android.content.DialogInterface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.database.DataBaseHelper;

public class SecurityDialogOkAction extends CustomDialogFragmentAction {

    private CustomDialogAction correctAction;

    private CustomDialogAction cancelAction;

    private FragmentActivity context;

    public SecurityDialogOkAction(FragmentActivity context, CustomDialogAction correctAction, CustomDialogAction cancelAction) {
        this.correctAction = correctAction;
        this.cancelAction = cancelAction;
        this.context = context;

        // Created here so the field exists before any dialog is built. It starts as a password
        // field, and applyPasswordFix may override that type.
        inputValue = new EditText(context);
        inputValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        inputValue.setTransformationMethod(PasswordTransformationMethod.getInstance());

        applyPasswordFix(inputValue);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
            String password = inputValue.getText().toString();

            // An empty entry only reopens the prompt with the EnterPassword message; the retry
            // counter is left untouched.
            if (password.isEmpty()) {
                dialog.dismiss();
                UISupport.getInstance().showSecurityDialog(context, context.getString(R.string.EnterPassword), correctAction, cancelAction);
            } else {
                if (validatePassword(password)) {
                    // The counter is reset before correctAction runs. correctAction is called
                    // without a null check, so it must not be null.
                    DataBaseHelper.getInstance().resetBadPasswordRetries();
                    correctAction.execute();
                } else {
                    // The counter is updated before getRetries is read, so the message shows the
                    // value after this failed attempt. A count of exactly 1 selects the singular
                    // string; any other count, for example 3, selects the plural one.
                    DataBaseHelper.getInstance().updateBadPasswordRetries();
                    int retries = DataBaseHelper.getInstance().getRetries();
                    String retriesMessage = context.getString((retries == 1) ? R.string.BadPasswordEnteredErrorRetry : R.string.BadPasswordEnteredErrorRetries, retries);
                    retriesMessage = UISupport.getInstance().convertNumbersToEnglish(retriesMessage);
                    UISupport.getInstance().showSecurityDialog(context, retriesMessage, correctAction, cancelAction);
                }

                // Both non-empty branches dismiss the current dialog after requesting the next one
                // or running the callback.
                dialog.dismiss();
            }

    }

    /**
     * Delegates the comparison entirely to DataBaseHelper.isValidPassword.
     */
    private boolean validatePassword(String password) {
        return DataBaseHelper.getInstance().isValidPassword(password);
    }

    // For right-to-left languages the field starts as plain text and switches to password input once text is typed
    private void applyPasswordFix(final EditText passwordField) {
        // Applies only on API 19 or later when the UI language is not left-to-right. The field
        // then starts as plain text with no suggestions and right-to-left direction, replacing the
        // password type set in the constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !UISupport.getInstance().isLeftToRightLanguage()) {
            passwordField.setTextDirection(View.TEXT_DIRECTION_RTL);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        passwordField.addTextChangedListener(new TextWatcher() {
            // Remembers that the field has already switched to password input, so setInputType
            // runs once per non-empty stretch and not on every keystroke.
            boolean inputTypeChanged;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !UISupport.getInstance().isLeftToRightLanguage()) {
                    if (s.length() > 0) {
                        if(!inputTypeChanged) {
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                            // Moves the caret back to the end after the input type changes, so
                            // typing continues after the last character.
                            passwordField.setSelection(s.length());
                            inputTypeChanged = true;
                        }
                    } else {
                        // Clearing the field restores plain text and resets the flag. For example,
                        // typing "a" switches to password input, deleting it switches back, and
                        // typing "b" switches again.
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        inputTypeChanged = false;
                    }
                }
            }
        });
    }



}
