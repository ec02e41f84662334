/*
 * Gathers UI-side helpers behind one lazily created instance. Small flags live in the USER_CONFIG
 * shared preferences file, while most connection and appearance settings are read from
 * DataBaseHelper. It also builds app name and version strings, applies the night mode through
 * AppCompatDelegate, and shows dialogs, including a password gate with a retry lockout. Further
 * duties are haptic feedback, switching the app locale to a stored language and deciding when data
 * may be sent to the server. A stored date and flag make that send come due seven days after first
 * use and stop it once it is marked done.
 */
package com.pelvotec.easyknx.connections.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Vibrator;
import android.view.HapticFeedbackConstants;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.config.Constants;
import com.pelvotec.easyknx.config.EasyKnxApplication;
import com.pelvotec.easyknx.connections.model.GroupAddressStyle;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.fragment.CustomDialogFragment;
import com.pelvotec.easyknx.helpers.Logger;
import com.pelvotec.easyknx.security.CustomDialogAction;
import com.pelvotec.easyknx.security.CustomDialogFragmentAction;
import com.pelvotec.easyknx.security.DialogOkAction;
import com.pelvotec.easyknx.security.SecurityDialogCancelAction;
import com.pelvotec.easyknx.security.SecurityDialogOkAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UISupport {

    /**
     * Created on first getInstance call; there is no locking, so creation is expected from one
     * thread.
     */
    private static UISupport instance = null;
    private static final boolean logEnable = false;
    private static String TAG = Convert.class.getSimpleName();

    public static final String DEFAULT_GROUP_ADDRESS_STYLE = GroupAddressStyle.THREE_LEVELS.getVisualType();
    private static final String SEND_DATA_TO_SERVER = "SEND_DATA_TO_SERVER";
    private static final String DATE_FOR_SEND_DATA_TO_SERVER = "DATE_FOR_SEND_DATA_TO_SERVER";

    public static final String AUTO_APPEARANCE = "AUTO_APPEARANCE";
    public static final String LIGHT_MODE = "LIGHT_MODE";
    private static final String TAG_DIALOG_FRAGMENT = "TAG_DIALOG_FRAGMENT";

    /**
     * Name of the shared preferences file that holds every preference key declared here.
     */
    public static final String USER_CONFIG = "USER_CONFIG";
    private static final String SHOW_MAIN_TOUR_2 = "SHOW_MAIN_TOUR_2";
    private static final String IS_IMPORTING = "IS_IMPORTING";
    private static final String IMPORT_STATUS = "IMPORT_STATUS";

    // custom language
    private static final String USER_CUSTOM_LANGUAGE = "USER_CUSTOM_LANGUAGE";

    public static final String REMOTE_CONNECTION = "REMOTE_CONNECTION";
    public static final String REMOTE_CONNECTION_URL = "REMOTE_CONNECTION_URL";
    public static final String REMOTE_CONNECTION_PORT = "REMOTE_CONNECTION_PORT";
    public static final String TIMEOUT_CONNECTION = "TIMEOUT_CONNECTION";
    private static final String USER_REMOTE_CONNECTION_HTTPS = "USER_REMOTE_CONNECTION_HTTPS";

    public static final String AUTO_DISCOVERY = "AUTO_DISCOVERY";

    public static final String USER_GROUP_ADDRESS_STYLE = "USER_GROUP_ADDRESS_STYLE";
    public static final String USER_MULTICAST_IP = "USER_MULTICAST_IP";
    public static final String LOCAL_IP = "LOCAL_IP";

    private UISupport() {
    }

    public static UISupport getInstance() {
        if (instance == null)
            instance = new UISupport();

        return instance;
    }

    public boolean mustShowMainTour() {
        SharedPreferences preferences = EasyKnxApplication.getAppContext().getSharedPreferences(USER_CONFIG, Context.MODE_PRIVATE);
        // Defaults to true, so the tour shows until updateShowMainTour stores false.
        return preferences.getBoolean(SHOW_MAIN_TOUR_2, true);
    }

    public void updateIsImporting(boolean value) {

        SharedPreferences sharedPref = EasyKnxApplication.getAppContext().getApplicationContext().getSharedPreferences(
                USER_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_IMPORTING, value);
        editor.apply();
    }

    public boolean isImporting() {
        SharedPreferences preferences = EasyKnxApplication.getAppContext().getSharedPreferences(USER_CONFIG, Context.MODE_PRIVATE);
        // Defaults to false when the flag was never written.
        return preferences.getBoolean(IS_IMPORTING, false);
    }

    public void updateShowMainTour() {

        SharedPreferences sharedPref = EasyKnxApplication.getAppContext().getApplicationContext().getSharedPreferences(
                USER_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SHOW_MAIN_TOUR_2, false);
        editor.apply();
    }

    public int getGroupAddressStyle() {

        return DataBaseHelper.getInstance().getGroupAddressStyle();
    }

    public boolean autoDiscoveryMode() {

        return DataBaseHelper.getInstance().autoDiscoveryMode();
    }

    public String getMulticastIP() {
        return DataBaseHelper.getInstance().getMulticastIP();
    }

    public String getUnicastIp() {
        return DataBaseHelper.getInstance().getUnicastIp();
    }

    public boolean isEnableNATMode() {
        return DataBaseHelper.getInstance().isEnableNATMode();
    }

    public boolean isRemoteConnection() {
        return DataBaseHelper.getInstance().isRemoteConnection();
    }

    public String getRemoteURL() {
        return DataBaseHelper.getInstance().getRemoteUrl();
    }

    public int getRemotePort() {
        return DataBaseHelper.getInstance().getRemotePort();
    }

    public int getConnectionTimeout() {
        return DataBaseHelper.getInstance().getConnectionTimeout();
    }

    public boolean getImportStatus() {

        SharedPreferences preferences = EasyKnxApplication.getAppContext().getSharedPreferences(USER_CONFIG, Context.MODE_PRIVATE);
        return preferences.getBoolean(IMPORT_STATUS, false);
    }

    public void updateImportStatus(boolean value) {

        SharedPreferences sharedPref = EasyKnxApplication.getAppContext().getApplicationContext().getSharedPreferences(
                USER_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(IMPORT_STATUS, value);
        editor.apply();
    }

    /**
     * Always returns exactly two entries, name then version; an entry stays an empty string if the
     * lookup throws before it is set.
     */
    public List<String> getAppData() {

        List<String> info = new ArrayList<>();
        PackageManager manager = EasyKnxApplication.getAppContext().getPackageManager();

        String appName = "";
        String appVersionName = "";
        try {

            PackageInfo pInfo = manager.getPackageInfo(EasyKnxApplication.getAppContext().getPackageName(), 0);

            // app name
            ApplicationInfo packageInfo = EasyKnxApplication.getAppContext().getApplicationInfo();
            int stringId = packageInfo.labelRes;
            // labelRes 0 means the label was given as plain text rather than a string resource, so
            // nonLocalizedLabel is used.
            appName = stringId == 0 ? packageInfo.nonLocalizedLabel.toString() : EasyKnxApplication.getAppContext().getString(stringId);

            // version name and build number
            appVersionName = pInfo.versionName + " - Build: " + (int) PackageInfoCompat.getLongVersionCode(pInfo);

        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "getAppData", e.getLocalizedMessage());
        }

        info.add(appName);
        info.add(appVersionName);

        return info;
    }

    public String getShortAppVersion() {

        PackageManager manager = EasyKnxApplication.getAppContext().getPackageManager();
        String appShortVersionName = "";

        try {
            PackageInfo pInfo = manager.getPackageInfo(EasyKnxApplication.getAppContext().getPackageName(), 0);

            // Gives for example "v2.1.build.45", or an empty string if the package lookup fails.
            appShortVersionName = "v" + pInfo.versionName + ".build." + (int) PackageInfoCompat.getLongVersionCode(pInfo);

        } catch (Exception e) {

            Logger.getInstance().errorPrint(TAG, "getShortAppData", e.getLocalizedMessage());
            appShortVersionName = "";
        }

        return appShortVersionName;
    }

    /**
     * Automatic appearance wins over the light flag: automatic follows the system, otherwise light
     * forces day mode, and with neither set the app is forced into night mode.
     */
    public void updateAppTheme() {
        if (UISupport.getInstance().isAutomaticAppearance())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        else if (UISupport.getInstance().isAutomaticAppearanceLight())
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    /**
     * Applies the mode without storing it; a later updateAppTheme call goes back to the stored
     * choice.
     */
    public void previewAppTheme(int darkLightMode) {
        AppCompatDelegate.setDefaultNightMode(darkLightMode);
    }

    public boolean isAutomaticAppearance() {
        return DataBaseHelper.getInstance().isAutomaticAppearance();
    }

    public void updateAutoAppearance(boolean enable) {
        DataBaseHelper.getInstance().updateAutoAppearance(enable);
    }

    public boolean isAutomaticAppearanceLight() {
        return DataBaseHelper.getInstance().isAutomaticAppearanceLight();
    }

    public void updateLightModeAppearance(boolean enable) {
        DataBaseHelper.getInstance().updateLightModeAppearance(enable);
    }

    /**
     * Runs customAction at once when security is off; otherwise it enforces the retry lockout
     * before asking for the password.
     */
    public void showSecurityDialog(FragmentActivity fragmentActivity, String message, CustomDialogAction customAction, CustomDialogAction secondaryCustomAction) {

        if (!DataBaseHelper.getInstance().isSecurityEnabled()) {

            // action without dialog
            customAction.execute();
            return;

        } else if (DataBaseHelper.getInstance().getRetries() == 0) {

            int minutes = DataBaseHelper.getInstance().minutesToNextRetries();

            if (minutes > 0) {

                // Chooses the singular text for exactly one minute, e.g. 1 gives
                // MaxRetriesErrorMinute and 5 gives MaxRetriesErrorMinutes.
                int msgAuxId = minutes == 1 ? R.string.MaxRetriesErrorMinute : R.string.MaxRetriesErrorMinutes;
                String alert = fragmentActivity.getString(msgAuxId, minutes);
                // The formatted count may come out in locale digits, so it is mapped to ASCII
                // digits before display.
                alert = UISupport.getInstance().convertNumbersToEnglish(alert);

                showDialog(fragmentActivity, R.string.Attention, alert, new DialogOkAction(null), null);
                return;

            } else {
                // The lockout has run out, so the retries are reset and control falls through to
                // the password dialog.
                DataBaseHelper.getInstance().resetBadPasswordRetries();
            }
        }

        // The ok action receives both custom actions to run after checking the password, and the
        // cancel action receives only the secondary one.
        CustomDialogFragment dialog = new CustomDialogFragment(R.string.Password, message, new SecurityDialogOkAction(fragmentActivity, customAction, secondaryCustomAction),
                new SecurityDialogCancelAction(secondaryCustomAction));
        dialog.show(fragmentActivity.getSupportFragmentManager(), TAG_DIALOG_FRAGMENT);
    }

    public void showDialog(FragmentActivity fragmentActivity,
                           int title,
                           String message,
                           CustomDialogFragmentAction onOkClick,
                           CustomDialogFragmentAction onCancelClick) {
        CustomDialogFragment dialog = new CustomDialogFragment(title, message, onOkClick, onCancelClick);
        dialog.show(fragmentActivity.getSupportFragmentManager(), TAG_DIALOG_FRAGMENT);
    }

    public void makeHapticFeedback(Activity view) {

        // All three checks must pass: a vibrator exists, the user setting is on, and the activity
        // has a window to vibrate through.
        if (hasFeedbackSupport(view) && DataBaseHelper.getInstance().isHapticFeedback() && view.getWindow() != null) {
            // FLAG_IGNORE_GLOBAL_SETTING makes the app's own setting decide, regardless of the
            // system haptic setting.
            view.getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    public boolean hasFeedbackSupport(Activity view) {
        // Haptic support is detected through the vibrator service
        Vibrator v = (Vibrator) view.getSystemService(Context.VIBRATOR_SERVICE);
        return v.hasVibrator();
    }

    public boolean isLeftToRightLanguage() {

        int localeLayoutDirection = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());

        return (localeLayoutDirection == ViewCompat.LAYOUT_DIRECTION_LTR);
    }

    /**
     * Each of the ten listed digit characters becomes the ASCII digit of the same value; all other
     * text is unchanged.
     */
    public String convertNumbersToEnglish(String content) {

        return content.replace("\u0661", "1")
                .replace("\u0662", "2")
                .replace("\u0663", "3")
                .replace("\u0664", "4")
                .replace("\u0665", "5")
                .replace("\u0666", "6")
                .replace("\u0667", "7")
                .replace("\u0668", "8")
                .replace("\u0669", "9")
                .replace("\u0660", "0");
    }

    public void setCurrentLocale(Activity activity) {

        // The stored value is an AppLanguage name written by updateUserLanguage, e.g. "GERMAN".
        String currentLanguage = UISupport.getUserCurrentLanguage();
        // An empty value means the user never chose a language, so the system locale is kept.
        if (currentLanguage.isEmpty())
            return;

        // valueOf throws IllegalArgumentException for a stored name that is not an AppLanguage
        // constant.
        UISupport.AppLanguage correctLanguage = UISupport.AppLanguage.valueOf(currentLanguage);
        setCurrentLocale(activity, correctLanguage);
    }

    private void setCurrentLocale(Activity activity, UISupport.AppLanguage language) {

        // The locale is built from the language code alone, e.g. GERMAN gives "de" with no country
        // part.
        Locale local = new Locale(language.getVisualType());
        // Both the process default locale and the activity's resource configuration change, so
        // formatting and resource lookups agree.
        Locale.setDefault(local);
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(local);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Applies the language now and stores it, so setCurrentLocale(Activity) applies it again
     * later.
     */
    public void updateUserLocale(Activity activity, UISupport.AppLanguage language) {
        setCurrentLocale(activity, language);
        updateUserLanguage(language);
    }

    /**
     * Constant order matters: getCurrentLanguageName uses each constant's position as the index
     * into Constants.LANGUAGES, so both lists must stay in step.
     */
    public enum AppLanguage {
        ENGLISH("en"),
        SPANISH("es"),
        GERMAN("de"),
        FRENCH("fr"),
        ITALIAN("it"),
        PORTUGUESE("pt"),
        CATALAN("ca"),
        RUSSIAN("ru"),
        ARABIC("ar");

        private String m_value;

        AppLanguage(String value) {
            m_value = value;
        }

        public String getVisualType() {
            return m_value;
        }
    }

    public boolean isUserCustomLanguage() {
        // True once any language has been stored with updateUserLanguage.
        return !EasyKnxApplication.getAppContext().getSharedPreferences(USER_CONFIG, Context.MODE_PRIVATE).getString(USER_CUSTOM_LANGUAGE, "").isEmpty();
    }

    private static String getUserCurrentLanguage() {
        return EasyKnxApplication.getAppContext().getSharedPreferences(USER_CONFIG, Context.MODE_PRIVATE).getString(USER_CUSTOM_LANGUAGE, "");
    }

    private static void updateUserLanguage(UISupport.AppLanguage newLanguage) {

        SharedPreferences sharedPref = EasyKnxApplication.getAppContext().getApplicationContext().getSharedPreferences(
                USER_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the constant name rather than the code, matching the valueOf lookup in
        // setCurrentLocale.
        editor.putString(USER_CUSTOM_LANGUAGE, newLanguage.name());
        editor.apply();
    }

    /**
     * Returns a string resource id for the default locale's language; any language not in
     * AppLanguage falls back to English.
     */
    public static int getCurrentLanguageName() {

        String currentLocale = Locale.getDefault().toString();

        // For example "de_DE" splits into "de" and "DE", so GERMAN at position 2 matches and
        // Constants.LANGUAGES[2] is returned.
        String[] characters = currentLocale.split("_");

        if (characters.length > 0) {
            String language = characters[0];

            // A locale with no language part, such as "_DE", leaves an empty first element and
            // falls back to English.
            if (!language.isEmpty()) {

                for (int i = 0; i < UISupport.AppLanguage.values().length; ++i) {
                    if (language.equals(UISupport.AppLanguage.values()[i].getVisualType())) {
                        return Constants.LANGUAGES[i];
                    }
                }

                return R.string.EnglishLanguage;
            }
        }

        return R.string.EnglishLanguage;
    }

    /**
     * Returns true only after the stored date has passed and the send has not been marked done.
     */
    public boolean mustSendDataToServer() {
        SharedPreferences preferences = EasyKnxApplication.getAppContext().getSharedPreferences(USER_CONFIG, Context.MODE_PRIVATE);
        // A missing key reads as 0, which marks a call that has never stored a date.
        Date storageDate = new Date(preferences.getLong(DATE_FOR_SEND_DATA_TO_SERVER, 0));

        // First execution: store the date seven days from now
        if (storageDate.getTime() == 0) {


            Date currentDate = Calendar.getInstance().getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate);
            // Adding to DAY_OF_MONTH rolls over month and year ends, e.g. the 28th plus 7 days
            // becomes the 4th or 5th of the next month.
            calendar.add(Calendar.DAY_OF_MONTH, 7);

            long dateInMillis = calendar.getTimeInMillis();
            preferences.edit().putLong(DATE_FOR_SEND_DATA_TO_SERVER, dateInMillis).apply();

            return false;
        } else {

            Date currentDate = Calendar.getInstance().getTime();
            // For example, if the first call on day 1 stored day 8, a call on day 9 returns true
            // until updateSendDataToServerStatus runs.
            if (currentDate.getTime() > storageDate.getTime()) {
                return !preferences.getBoolean(SEND_DATA_TO_SERVER, false);
            }

            return false;
        }
    }

    /**
     * Once this stores true, mustSendDataToServer returns false from then on.
     */
    public void updateSendDataToServerStatus() {

        SharedPreferences sharedPref = EasyKnxApplication.getAppContext().getApplicationContext().getSharedPreferences(
                USER_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(SEND_DATA_TO_SERVER, true);
        editor.apply();
    }
}
