/*
 * Settings screen that turns password protection on or off and sets the password, stored through
 * DataBaseHelper. The UI is filled once from isSecurityEnabled: when it is on, both fields hold a
 * placeholder instead of the stored password. wasChanges becomes true only when the switch is
 * toggled or a password field gains focus, and gaining focus empties that field. Save writes
 * nothing without changes; otherwise it checks the two fields with passwordsMatchs and stores the
 * switch state with the new password. Every finish path returns result code OPEN_SECURITY.
 */
package com.pelvotec.easyknx.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.helpers.AnalyticsHelper;
import com.pelvotec.easyknx.helpers.ClearErrorTextHelper;
import com.pelvotec.easyknx.helpers.Utils;

public class SecurityActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {

    private static final String FIREBASE_NAVIGATE_TO_EVENT = "navigate_to_security";
    /**
     * Placeholder shown in both fields when security is on; focusing a field or hiding the fields
     * empties it before any save can read it.
     */
    private static final String FAKE_PASSWORD = "12345678";

    /**
     * Sent as the result code itself whenever the screen finishes.
     */
    public static final int OPEN_SECURITY = 66;

    /**
     * Saved in onCreateOptionsMenu so updateMenuItems can reach the items; it stays null until the
     * menu is created.
     */
    private Menu menu;

    private SwitchCompat passwordProtectedValue;

    private TextInputLayout newPasswordLabel;
    private TextInputEditText newPasswordValue;

    private TextInputLayout repeatPasswordLabel;
    private TextInputEditText repeatPasswordValue;

    /**
     * Set true by onCheckedChanged or onFocusChange; while false, Save only closes the screen.
     */
    private boolean wasChanges = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsHelper.getInstance().logEvent(FIREBASE_NAVIGATE_TO_EVENT);
        setContentView(R.layout.activity_security);
        setupUI();
    }

    private void setupUI() {
        setTitle(R.string.Security);
        configPasswordProtected();
        configNewPassword();
        configRepeatPassword();
        // Fields start hidden and empty when security is off.
        showPasswordsView(DataBaseHelper.getInstance().isSecurityEnabled());
    }

    /**
     * The UI is built once from the database in onCreate, so what the user entered survives a
     * pause; listeners are attached after setupUI so the initial setChecked and setText calls do
     * not count as changes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the listeners so the views hold no reference back to this activity as a
        // listener.
        destroyListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.save_cancel_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            handleSaveSettings();
        } else if (id == R.id.action_cancel) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu, so the titles are re-colored every time it is
        // prepared.
        updateMenuItems();
        return true;
    }

    private void updateMenuItems() {
        if (menu != null) {
            SpannableString saveSpan = new SpannableString(getString(R.string.Save));
            // Span covers the whole title from index 0 to its length, with no span flags.
            saveSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, saveSpan.length(), 0); //fix the color to white
            menu.findItem(R.id.action_save).setTitle(saveSpan);

            SpannableString cancelSpan = new SpannableString(getString(R.string.Cancel));
            cancelSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.white)), 0, cancelSpan.length(), 0); //fix the color to white
            menu.findItem(R.id.action_cancel).setTitle(cancelSpan);
        }
    }

    private void handleSaveSettings() {
        Utils.hideKeyboard(this);
        // Keyboard is hidden first so error messages and the closing screen are not covered by it.
        if (wasChanges) {
            if (passwordsMatchs()) {
                // When the switch is off, passwordsMatchs returns true without checks and the
                // field is empty, since showPasswordsView(false) clears it, so an empty password
                // is stored along with the off state.
                DataBaseHelper.getInstance().updateSettingsPassword(passwordProtectedValue.isChecked(), newPasswordValue.getText().toString());
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        buildFinishResultIntent();
        super.finish();
    }

    private void buildFinishResultIntent() {
        Intent intent = new Intent();
        setResult(OPEN_SECURITY, intent);
    }

    /**
     * Runs its checks in this order and stops at the first failure, marking the failing field and
     * focusing it: new empty, repeat empty, new length outside the min and max resource values,
     * repeat length outside them, then inequality. For example, "abcd" and "abce" within range
     * fail only at the last check.
     */
    private boolean passwordsMatchs() {
        if (passwordProtectedValue.isChecked()) {
            String newPass = newPasswordValue.getText().toString();
            String repeatPass = repeatPasswordValue.getText().toString();

            if (newPass.isEmpty()) {
                newPasswordValue.requestFocus();
                newPasswordLabel.setError(getString(R.string.PasswordEmptyErrorMessage));
                return false;
            }

            if (repeatPass.isEmpty()) {
                repeatPasswordLabel.setError(getString(R.string.PasswordEmptyErrorMessage));
                repeatPasswordValue.requestFocus();
                return false;
            }

            if (newPass.length() < getResources().getInteger(R.integer.password_min_characters) || newPass.length() > getResources().getInteger(R.integer.password_max_characters)) {
                newPasswordLabel.setError(getString(R.string.NewPasswordOutOfRangeErrorMessage));
                newPasswordValue.requestFocus();
                return false;
            }

            if (repeatPass.length() < getResources().getInteger(R.integer.password_min_characters) || repeatPass.length() > getResources().getInteger(R.integer.password_max_characters)) {
                repeatPasswordLabel.setError(getString(R.string.RepeatPasswordOutOfRangeErrorMessage));
                repeatPasswordValue.requestFocus();
                return false;
            }

            if (!newPass.equals(repeatPass)) {
                // On a mismatch both fields are cleared so the user types both again, and the
                // error is set after clearing so the text watchers do not remove it.
                newPasswordValue.setText("");
                repeatPasswordValue.setText("");
                getFocus(newPasswordValue);
                newPasswordLabel.setError(getString(R.string.PasswordsDoNotMatchErrorMessage));
                return false;
            }
        }
        return true;
    }

    /**
     * Requests focus, then 200 ms later sends a simulated press and release at the field's
     * top-left corner, so the field behaves as if tapped.
     */
    private void getFocus(EditText element) {
        element.requestFocus();
        new Handler().postDelayed(() -> {
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis();
            MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0, 0);
            element.dispatchTouchEvent(motionEvent);

            downTime = SystemClock.uptimeMillis();
            eventTime = SystemClock.uptimeMillis();
            motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, 0, 0, 0);
            element.dispatchTouchEvent(motionEvent);
        }, 200);
    }

    private void configPasswordProtected() {
        passwordProtectedValue = findViewById(R.id.password_protected_value);
        // The switch is set before listeners are attached, so this initial state does not count as
        // a change.
        passwordProtectedValue.setChecked(DataBaseHelper.getInstance().isSecurityEnabled());
    }

    private void setupListeners() {
        passwordProtectedValue.setOnCheckedChangeListener(this);
        newPasswordValue.setOnFocusChangeListener(this);
        repeatPasswordValue.setOnFocusChangeListener(this);
    }

    private void destroyListeners() {
        passwordProtectedValue.setOnCheckedChangeListener(null);
        newPasswordValue.setOnFocusChangeListener(null);
        repeatPasswordValue.setOnFocusChangeListener(null);
    }

    private void configNewPassword() {
        newPasswordLabel = findViewById(R.id.new_password_label);
        newPasswordValue = findViewById(R.id.new_password_value);
        newPasswordValue.addTextChangedListener(new ClearErrorTextHelper(newPasswordLabel));
        // Adds the right-to-left input handling before the placeholder is set, so that watcher
        // also sees the placeholder text.
        applyPasswordFix(newPasswordValue);
        if (DataBaseHelper.getInstance().isSecurityEnabled()) {
            newPasswordValue.setText(FAKE_PASSWORD);
        }
    }

    private void configRepeatPassword() {
        repeatPasswordLabel = findViewById(R.id.repeat_password_label);
        repeatPasswordValue = findViewById(R.id.repeat_password_value);
        repeatPasswordValue.addTextChangedListener(new ClearErrorTextHelper(repeatPasswordLabel));
        applyPasswordFix(repeatPasswordValue);
        if (DataBaseHelper.getInstance().isSecurityEnabled()) {
            repeatPasswordValue.setText(FAKE_PASSWORD);
        }
    }

    private void showPasswordsView(boolean show) {
        // Labels and fields are shown or hidden together.
        newPasswordLabel.setVisibility(show ? View.VISIBLE : View.GONE);
        newPasswordValue.setVisibility(show ? View.VISIBLE : View.GONE);
        repeatPasswordLabel.setVisibility(show ? View.VISIBLE : View.GONE);
        repeatPasswordValue.setVisibility(show ? View.VISIBLE : View.GONE);

        // Hiding also empties both fields, so no placeholder or typed text is kept while
        // protection is off.
        if (!show) {
            newPasswordValue.setText("");
            repeatPasswordValue.setText("");
        }
    }

    /**
     * Only for right-to-left languages: the field is forced to right-to-left plain text while
     * empty. The first typed character switches it once to the password variation, and emptying it
     * returns it to plain text. In left-to-right languages the input type comes from the layout
     * and the watcher does nothing.
     */
    private void applyPasswordFix(TextInputEditText editText) {
        if (!UISupport.getInstance().isLeftToRightLanguage()) {
            editText.setTextDirection(View.TEXT_DIRECTION_RTL);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        editText.addTextChangedListener(new TextWatcher() {

            // Per-field flag so the password input type is applied once per non-empty stretch
            // rather than on every keystroke.
            boolean inputTypeChanged = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!UISupport.getInstance().isLeftToRightLanguage()) {
                    if (s.length() > 0) {
                        if (!inputTypeChanged) {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            // Moves the cursor back to the end after the input type change, so
                            // typing continues after the last character.
                            editText.setSelection(s.length());
                            inputTypeChanged = true;
                        }
                    } else {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        inputTypeChanged = false;
                    }
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.password_protected_value) {
            wasChanges = true;
            showPasswordsView(isChecked);
            if (isChecked) {
                // Focusing the new password field also triggers onFocusChange, which empties it of
                // the placeholder.
                getFocus(newPasswordValue);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus on either field empties it and shows its clear-text icon; any other focus
        // event, such as losing focus, hides both end icons.
        if (v.getId() == R.id.new_password_value && hasFocus) {
            wasChanges = true;
            newPasswordValue.setText("");
            newPasswordLabel.setEndIconVisible(true);
            newPasswordLabel.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        } else if (v.getId() == R.id.repeat_password_value && hasFocus) {
            wasChanges = true;
            repeatPasswordValue.setText("");
            repeatPasswordLabel.setEndIconVisible(true);
            repeatPasswordLabel.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        } else {
            newPasswordLabel.setEndIconVisible(false);
            repeatPasswordLabel.setEndIconVisible(false);
        }
    }
}
