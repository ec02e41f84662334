/*
 * Tests the Security screen reached from Settings, driving each screen through the helpers of the
 * shared settings base. These helpers click views, type text, save through the menu, hand a child
 * screen's result back to Settings, and answer the password dialog. One test switches protection
 * on, sees it guard saving and reopening Security, then switches it off. Another spends the five
 * stored retries, reaches the lockout, and ends it by backdating the stored retry time. A third
 * feeds rejected password pairs before an accepted one.
 */
package com.pelvotec.easyknx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.models.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/** Security (SecurityActivity) from Settings: the password set and cleared, the settings behind it,
 *  the wrong-password retries and the lockout; then the new password's checks. */
@RunWith(RobolectricTestRunner.class)
public class SecurityActivityTest extends SettingsTestBase {

    /**
     * Taps the Security entry and builds the screen that tap started; this only works while no
     * password is set, since with one a dialog comes first.
     */
    private SecurityActivity openSecurity(ConfigActivity settings) {
        click(settings, R.id.open_security);
        return next(settings, SecurityActivity.class).get();
    }

    private static void newPassword(SecurityActivity security, String password, String repeat) {
        // Each field gets focus before its text is set, so the screen sees the same focus moves as
        // when a user fills the form.
        security.findViewById(R.id.new_password_value).requestFocus();
        type(security, R.id.new_password_value, password);
        security.findViewById(R.id.repeat_password_value).requestFocus();
        type(security, R.id.repeat_password_value, repeat);
    }

    @Test
    public void thePasswordIsSetGuardsSettingsAndIsCleared() {
        // A fresh store has protection off, so the Settings row reads OFF.
        ConfigActivity settings = openSettings().get();
        assertEquals(settings.getString(R.string.OFF), text(settings, R.id.security_value));

        click(settings, R.id.open_security);
        ActivityController<SecurityActivity> securityScreen = next(settings, SecurityActivity.class);
        SecurityActivity security = securityScreen.get();
        // The new-password field stays hidden until the protected switch is turned on by the next
        // click.
        assertEquals(View.GONE, security.findViewById(R.id.new_password_label).getVisibility());
        click(security, R.id.password_protected_value);
        newPassword(security, "4711", "4711");
        // Cycles the screen through background and back; the typed repeat must survive the
        // restart.
        securityScreen.pause().stop().restart().start().resume();   // another app looked at, then back
        assertEquals("4711", text(security, R.id.repeat_password_value));
        save(security);
        assertTrue(security.isFinishing());
        // Security finishes on save, so its result is handed to Settings by hand for the row to
        // switch to ON.
        result(settings, security);
        assertEquals(settings.getString(R.string.ON), text(settings, R.id.security_value));

        // Saving the settings now asks for it: a wrong one saves nothing, the right one saves.
        type(settings, R.id.gateway_ip_value, "192.0.2.10");
        // The address typed above is saved only after the password dialog accepts an answer.
        save(settings);
        answerPassword("1234");
        assertFalse(settings.isFinishing());
        // After the wrong answer, the store still holds the loopback address that opening Settings
        // put there.
        assertEquals("127.0.0.1", DataBaseHelper.getInstance().getUser().getUnicastIp());
        answerPassword("4711");
        assertTrue(settings.isFinishing());
        assertEquals("192.0.2.10", DataBaseHelper.getInstance().getUser().getUnicastIp());

        // Security itself is behind it too; there the protection is turned off.
        settings = openSettings().get();
        click(settings, R.id.open_security);
        // No screen is started yet, because the password dialog stands in front of Security.
        assertNull(shadowOf(settings).peekNextStartedActivity());
        answerPassword("4711");
        security = next(settings, SecurityActivity.class).get();
        assertTrue(checked(security, R.id.password_protected_value));
        click(security, R.id.password_protected_value);
        save(security);
        result(settings, security);
        assertEquals(settings.getString(R.string.OFF), text(settings, R.id.security_value));
        click(settings, R.id.open_security);
        // With protection off, the tap starts Security straight away with no dialog.
        assertEquals(SecurityActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    // rules underneath /////////////////////////////////////////////////////

    @Test
    public void wrongPasswordsCountDownThenLockOutForMinutes() {
        ConfigActivity settings = openSettings().get();
        // Protection is stored directly in the database so the test can start from the password
        // dialog.
        DataBaseHelper.getInstance().updateSettingsPassword(true, "4711");
        click(settings, R.id.open_security);
        assertEquals(settings.getString(R.string.EnterPassword), message(dialog()));

        // An empty answer reopens the dialog and leaves the stored count at 5.
        answerPassword("");                                     // empty: asked again, not counted
        assertEquals(settings.getString(R.string.EnterPassword), message(dialog()));
        assertEquals(5, DataBaseHelper.getInstance().getRetries());
        // The four wrong answers leave 4, 3, 2 and 1 tries, and at 1 the singular message is
        // shown.
        for (int left = 4; left >= 1; left--) {
            answerPassword("0000");
            String expected = settings.getString(left == 1 ? R.string.BadPasswordEnteredErrorRetry : R.string.BadPasswordEnteredErrorRetries, left);
            assertEquals(expected, message(dialog()));
        }
        // The fifth wrong answer uses up the count and shows the lockout message instead of asking
        // again.
        answerPassword("0000");
        assertLockedOut(settings, message(dialog()));
        press(android.app.Dialog.BUTTON_POSITIVE);
        assertNull(shadowOf(settings).peekNextStartedActivity());

        // While locked out, no password is asked at all.
        click(settings, R.id.open_security);
        assertLockedOut(settings, message(dialog()));
        assertNull(shadowOf(settings).peekNextStartedActivity());

        // Once the minutes are over, the retries start again and the right password opens Security.
        Security stored = DataBaseHelper.getInstance().getSecurity();
        // Moving the stored next-retry time one second into the past ends the lock without waiting
        // 16 minutes.
        stored.setNextRetries(new Date(System.currentTimeMillis() - 1000));
        DataBaseHelper.getInstance().updateSecuritySettings(stored);
        // Dismisses the lockout dialog left over from the blocked tap.
        press(android.app.Dialog.BUTTON_POSITIVE);
        click(settings, R.id.open_security);
        assertEquals(settings.getString(R.string.EnterPassword), message(dialog()));
        // Once the lock has run out, the count is back at 5 before any answer is given.
        assertEquals(5, DataBaseHelper.getInstance().getRetries());
        answerPassword("0000");
        answerPassword("4711");
        // The right answer after a wrong one restores the count to 5 and starts Security.
        assertEquals(5, DataBaseHelper.getInstance().getRetries());
        next(settings, SecurityActivity.class);
    }

    /** The lock lasts 16 minutes; the message truncates the time left, so it reads 16 or, a moment later, 15. */
    private static void assertLockedOut(ConfigActivity settings, String message) {
        // The minutes are passed into the message string, so both allowed readings are built from
        // the same resource.
        assertTrue(message, message.equals(settings.getString(R.string.MaxRetriesErrorMinutes, 15))
                || message.equals(settings.getString(R.string.MaxRetriesErrorMinutes, 16)));
    }

    @Test
    public void theNewPasswordIsCheckedBeforeItIsStored() {
        SecurityActivity security = openSecurity(openSettings().get());
        click(security, R.id.password_protected_value);
        // Each row holds the new password, the repeat, which field's label must carry the error,
        // and the expected error; checks run on every save, and none of these saves finishes the
        // screen.
        String[][] cases = {
                // new, repeat, field with the error, error
                {"", "4711", "new", security.getString(R.string.PasswordEmptyErrorMessage)},
                {"4711", "", "repeat", security.getString(R.string.PasswordEmptyErrorMessage)},
                {"471", "4711", "new", security.getString(R.string.NewPasswordOutOfRangeErrorMessage)},
                {"123456789", "4711", "new", security.getString(R.string.NewPasswordOutOfRangeErrorMessage)},
                {"4711", "471", "repeat", security.getString(R.string.RepeatPasswordOutOfRangeErrorMessage)},
                {"4711", "4712", "new", security.getString(R.string.PasswordsDoNotMatchErrorMessage)},
        };
        // The fields are overwritten on each pass, so a case does not depend on the text the
        // previous case left behind.
        for (String[] c : cases) {
            newPassword(security, c[0], c[1]);
            save(security);
            int label = c[2].equals("new") ? R.id.new_password_label : R.id.repeat_password_label;
            assertEquals(c[0] + "/" + c[1], c[3], error(security, label));
            assertFalse(security.isFinishing());
        }
        // The mismatch empties both fields.
        assertEquals("", text(security, R.id.new_password_value));
        // The mismatch case runs last, so the empty fields here come from that case alone.
        assertEquals("", text(security, R.id.repeat_password_value));
        // None of the rejected saves stored anything, so protection is still off.
        assertFalse(DataBaseHelper.getInstance().isSecurityEnabled());

        // Eight characters are accepted, while nine and three were rejected above.
        newPassword(security, "12345678", "12345678");
        save(security);
        assertTrue(security.isFinishing());
        assertTrue(DataBaseHelper.getInstance().isValidPassword("12345678"));
    }
}
