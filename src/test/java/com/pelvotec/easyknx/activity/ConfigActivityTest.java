/*
 * Drives the settings screen through the helpers of SettingsTestBase. Each job test changes
 * controls and saves, then reopens the store and checks that the values come back. The rules tests
 * type entries that must be refused, check the error on the field's label, and check that the
 * screen stays open. State outlives a single screen in the DataBaseHelper user record, UISupport
 * and the AppCompat default night mode, so these are read directly after a save.
 */
package com.pelvotec.easyknx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvotec.easyknx.AppTestSupport;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.model.GroupAddressStyle;
import com.pelvotec.easyknx.connections.support.UISupport;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

/** Settings (ConfigActivity) reached from the home screen's menu: gateway and connection, offline mode,
 *  group-address style, haptic feedback, theme, language and the send-log; then the settings checks. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest extends SettingsTestBase {

    /** Picks a row of a pick-only dropdown as a tap on it would. */
    private static void pick(AutoCompleteTextView field, int position) throws Exception {
        // Opening the dropdown first gives the popup a list backed by the field's adapter, which
        // the reflective read below depends on.
        field.showDropDown();
        // The popup is a private field of AutoCompleteTextView, so it is reached by reflection.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView list = ((ListPopupWindow) popup.get(field)).getListView();
        // A row view is built fresh from the adapter because performItemClick needs a view; the
        // position is passed again as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    // jobs //////////////////////////////////////////////////////////////////

    @Test
    public void gatewayAndConnectionSettingsAreSavedAndReadBackAfterARestart() throws Exception {
        ConfigActivity settings = openSettings().get();
        click(settings, R.id.auto_discovery_mode);              // discovery on
        click(settings, R.id.default_gateway_ip);               // 224.0.23.12
        click(settings, R.id.switchNATMode);                    // NAT off (default on)
        // Position 3 is the fourth entry of the list, which reads back as the text 4 after the
        // restart.
        pick(settings.findViewById(R.id.scanning_time_value), 3); // 4 seconds
        click(settings, R.id.remote_connection_mode);
        type(settings, R.id.remote_ip_url, "127.0.0.1");
        type(settings, R.id.remote_port, "3672");
        save(settings);
        // The remote host is looked up first; the screen closes when it answers.
        AppTestSupport.waitFor("settings closed", settings::isFinishing, 5000);
        // The screen reports its result with the same code it is opened with.
        assertEquals(ConfigActivity.REQUEST_CODE_CONFIG, shadowOf(settings).getResultCode());

        // Reopening the store makes the checks below read what the save persisted, not what the
        // closed screen still held.
        reopenStore();
        settings = openSettings().get();
        assertTrue(checked(settings, R.id.auto_discovery_mode));
        assertEquals("224.0.23.12", text(settings, R.id.gateway_ip_value));
        assertFalse(checked(settings, R.id.switchNATMode));
        assertEquals("4", text(settings, R.id.scanning_time_value));
        assertTrue(checked(settings, R.id.remote_connection_mode));
        assertEquals("127.0.0.1", text(settings, R.id.remote_ip_url));
        assertEquals("3672", text(settings, R.id.remote_port));

        // Remote connection off, and discovery off with a unicast gateway.
        click(settings, R.id.remote_connection_mode);
        // Discovery was left on in the first round, so this click turns it off and the address
        // field now edits the unicast gateway.
        click(settings, R.id.auto_discovery_mode);
        type(settings, R.id.gateway_ip_value, "192.0.2.10");
        save(settings);
        // With no remote host to look up, the save finishes the screen at once, without the wait
        // needed above.
        assertTrue(settings.isFinishing());
        reopenStore();
        User user = DataBaseHelper.getInstance().getUser();
        assertFalse(user.isRemoteConnection());
        assertFalse(user.isAutoDiscovery());
        assertEquals("192.0.2.10", user.getUnicastIp());
        // The multicast address stays as stored in the first round, because with discovery off the
        // field edits only the unicast one.
        assertEquals("224.0.23.12", user.getMulticastIp());
    }

    @Test
    public void offlineModeGroupAddressStyleAndHapticFeedbackAreSaved() throws Exception {
        ConfigActivity settings = openSettings().get();
        // A valid unicast gateway is typed first so that the save below passes the gateway check.
        type(settings, R.id.gateway_ip_value, "192.0.2.10");
        // Haptic feedback on and the three-level style are what a fresh store shows.
        assertTrue(checked(settings, R.id.haptic_feedback_enabled));
        assertTrue(checked(settings, R.id.type_three_levels));
        click(settings, R.id.offLine_mode_enabled);
        click(settings, R.id.type_two_levels);
        click(settings, R.id.haptic_feedback_enabled);
        save(settings);
        assertTrue(settings.isFinishing());

        reopenStore();
        assertTrue(DataBaseHelper.getInstance().isOffLineModeEnabled(settings));
        // The style is stored as the ordinal of GroupAddressStyle.
        assertEquals(GroupAddressStyle.TWO_LEVELS.ordinal(), UISupport.getInstance().getGroupAddressStyle());
        assertFalse(DataBaseHelper.getInstance().isHapticFeedback());
        // Back on the home screen (recreated by the result) the badge says offline.
        result(home.get(), settings);
        assertEquals(home.get().getString(R.string.OfflineMode), text(home.get(), R.id.toolbar_connection_status_text));
    }

    @Test
    public void themeIsAutomaticLightOrDark() throws Exception {
        // The controller is kept, not only the activity, so the finished screen can be destroyed
        // below.
        ActivityController<ConfigActivity> settings = openSettings();
        assertTrue(checked(settings.get(), R.id.auto_appearance_value));
        click(settings.get(), R.id.auto_appearance_value);     // manual
        click(settings.get(), R.id.appearance_dark_value);
        // Each manual choice applies its night mode as soon as it is clicked, before any save.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        click(settings.get(), R.id.appearance_light_value);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        click(settings.get(), R.id.appearance_dark_value);
        type(settings.get(), R.id.gateway_ip_value, "192.0.2.10");
        save(settings.get());
        assertTrue(settings.get().isFinishing());
        settings.pause().stop().destroy();                     // as the system does with a finished screen

        // The next screen after a restart applies the stored choice.
        reopenStore();
        // The process-wide mode is put back to following the system, so the check after reopening
        // proves the stored dark choice is applied again rather than left over.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        AppTestSupport.idle(100);
        settings = openSettings();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertFalse(checked(settings.get(), R.id.auto_appearance_value));
        assertTrue(checked(settings.get(), R.id.appearance_dark_value));

        // A stored Light reopens checked, and saving another setting keeps the app light.
        click(settings.get(), R.id.appearance_light_value);
        save(settings.get());
        settings.pause().stop().destroy();
        reopenStore();
        settings = openSettings();
        assertTrue(checked(settings.get(), R.id.appearance_light_value));
        // A new gateway address gives the save something to store while the appearance stays
        // Light.
        type(settings.get(), R.id.gateway_ip_value, "192.0.2.11");
        save(settings.get());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertTrue(UISupport.getInstance().isAutomaticAppearanceLight());
        settings.pause().stop().destroy();

        // No store reopening here: the screen opens on the state just saved.
        settings = openSettings();
        click(settings.get(), R.id.auto_appearance_value);     // automatic again
        // Switching back to automatic follows the system at once.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertTrue(UISupport.getInstance().isAutomaticAppearance());
    }

    @Test
    public void theChosenLanguageIsStoredAndApplied() {
        ActivityController<ConfigActivity> settings = openSettings();
        click(settings.get(), R.id.change_language);
        ActivityController<LanguageActivity> languagesController = next(settings.get(), LanguageActivity.class);
        LanguageActivity languages = languagesController.get();
        RecyclerView list = languages.findViewById(R.id.langs_recycler_view);
        // Pausing and resuming lays the list out before its rows are clicked; the count check
        // shows the resume leaves exactly one item decoration on the list.
        languagesController.pause().resume();
        AppTestSupport.idle(100);
        assertEquals(1, list.getItemDecorationCount());
        list.getChildAt(1).performClick();                      // Spanish
        list.getChildAt(2).performClick();                      // before the list is laid out again: ignored
        save(languages);
        // Idling lets the work posted by the save run, which finishes the screen.
        AppTestSupport.idle(400);
        assertTrue(languages.isFinishing());
        // The choice is applied both to the process default locale and to the settings screen's
        // own configuration.
        assertEquals("es", Locale.getDefault().getLanguage());
        assertEquals("es", settings.get().getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Settings is redrawn in it, and any screen started later applies it too.
        Locale.setDefault(Locale.ENGLISH);
        // The old instance is kept to check afterwards that returning the result recreated it.
        ConfigActivity before = settings.get();
        result(before, languages);
        assertTrue(before.isDestroyed());
        assertFalse(before.isFinishing());                     // recreated, not closed
        // The default was set to English just above, so Spanish here shows the recreated screen
        // applied the stored language again.
        assertEquals("es", Locale.getDefault().getLanguage());
        // The current-language row shows the language's own name.
        assertEquals("Español", text(settings.get(), R.id.current_language));
    }

    @Test
    public void theLogIsSentToTheShareSheet() {
        ConfigActivity settings = openSettings().get();
        click(settings, R.id.send_log_to_the_support);
        Uri stream = shared(settings, "application/txt");
        // The shared URI points at the log file under the logs path served by the app's file
        // provider.
        assertEquals("content://com.pelvotec.easyknx.lite/logs/easyknx_logs.txt", stream.toString());
        // The log file is written into the files directory before it is shared, so it must not be
        // empty.
        assertTrue(new File(settings.getFilesDir(), "logs/easyknx_logs.txt").length() > 0);
    }

    // rules underneath /////////////////////////////////////////////////////

    @Test
    public void theGatewayAndRemoteChecksKeepTheScreenOpen() {
        ConfigActivity settings = openSettings().get();
        // Empty is checked in each mode, an address with a port is not a valid IP, a unicast
        // address is refused when discovery expects multicast, and loopback and the other two
        // addresses are refused as a unicast gateway.
        String[][] gatewayCases = {
                // discovery, address, error
                {"on", "", settings.getString(R.string.MulticastIpEmpty)},
                {"off", "", settings.getString(R.string.UnicastIpEmpty)},
                {"off", "192.168.1.1:3671", settings.getString(R.string.TheIPNumberEnteredIsNotAValidIPNumber)},
                {"on", "192.0.2.10", settings.getString(R.string.TheNumberOfIPEnteredIsNotAMulticastIP)},
                {"off", "127.0.0.1", settings.getString(R.string.UnicastIPNumberNotAllowed)},
                {"off", "0.0.0.0", settings.getString(R.string.UnicastIPNumberNotAllowed)},
                {"off", "224.0.23.12", settings.getString(R.string.UnicastIPNumberNotAllowed)},
        };
        for (String[] c : gatewayCases) {
            // A click toggles discovery, so it is clicked only when its state differs from the
            // case.
            if (checked(settings, R.id.auto_discovery_mode) != c[0].equals("on")) click(settings, R.id.auto_discovery_mode);
            type(settings, R.id.gateway_ip_value, c[1]);
            save(settings);
            // The typed address is the assertion message, so a failure names its case.
            assertEquals(c[1], c[2], error(settings, R.id.gateway_ip_label));
            assertFalse(settings.isFinishing());
        }
        // No refused save reached the store: the unicast address is still the loopback value it
        // held before the cases.
        assertEquals("127.0.0.1", DataBaseHelper.getInstance().getUser().getUnicastIp());

        // A valid gateway is typed so that only the remote checks can fail from here on.
        type(settings, R.id.gateway_ip_value, "192.0.2.10");
        click(settings, R.id.remote_connection_mode);
        // Cases cover an empty URL, an empty port, port 0, port 65536 (just above the largest
        // port, 65535) and a port with a letter in it.
        String[][] remoteCases = {
                // url, port, field, error
                {"", "3671", "url", settings.getString(R.string.RemoteIpUrlEmpty)},
                {"127.0.0.1", "", "port", settings.getString(R.string.RemotePortEmpty)},
                {"127.0.0.1", "0", "port", settings.getString(R.string.RemotePortInvalid)},
                {"127.0.0.1", "65536", "port", settings.getString(R.string.RemotePortInvalid)},
                {"127.0.0.1", "36a1", "port", settings.getString(R.string.RemotePortInvalid)},
        };
        for (String[] c : remoteCases) {
            type(settings, R.id.remote_ip_url, c[0]);
            type(settings, R.id.remote_port, c[1]);
            save(settings);
            // The third column picks which label, URL or port, must carry the error.
            assertEquals(c[0] + ":" + c[1], c[3], error(settings, c[2].equals("url") ? R.id.remote_ip_label : R.id.remote_port_label));
            assertFalse(settings.isFinishing());
        }
        // None of the refused saves turned the remote connection on in the store.
        assertFalse(DataBaseHelper.getInstance().getUser().isRemoteConnection());

        // A host that does not answer (this one fails its lookup at once, nothing is sent): the dialog says so,
        // and OK stores it anyway.
        type(settings, R.id.remote_ip_url, "192.168.1.1:8080");
        type(settings, R.id.remote_port, "3671");
        save(settings);
        // The dialog appears while the screen stays open; nothing is stored yet.
        waitForDialog(settings.getString(R.string.RemoteIpUrlNotRespond));
        assertFalse(settings.isFinishing());
        // Pressing OK stores the unanswered host with its port as typed and closes the screen.
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        assertTrue(DataBaseHelper.getInstance().getUser().isRemoteConnection());
        assertEquals("192.168.1.1:8080", DataBaseHelper.getInstance().getUser().getRemoteUrl());
    }
}
