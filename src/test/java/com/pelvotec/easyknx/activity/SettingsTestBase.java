package com.pelvotec.easyknx.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.pelvotec.easyknx.AppTestSupport;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.database.DataBaseHelper;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** What the settings tests share: the way from the home screen into Settings and its screens, and acting on them. */
abstract class SettingsTestBase {

    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final Locale startLocale = Locale.getDefault();
    protected ActivityController<MainActivity> home;

    @After
    public void tearDown() throws Exception {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).get().isDestroyed()) opened.get(i).pause().stop().destroy();
        }
        AppTestSupport.reset();
        Locale.setDefault(startLocale);
    }

    /** Home screen, menu → Settings. The controllers follow a screen when it is recreated (theme, language). */
    protected ActivityController<ConfigActivity> openSettings() {
        if (home == null) {
            AppTestSupport.pointGatewayAtLoopback();
            home = track(Robolectric.buildActivity(MainActivity.class).setup());
        }
        shadowOf(home.get()).clickMenuItem(R.id.action_settings);
        return next(home.get(), ConfigActivity.class);
    }

    /** Builds the screen the given one started last. */
    protected <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return track(Robolectric.buildActivity(type, intent).setup());
    }

    protected <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        opened.add(controller);
        return controller;
    }

    /** Hands a finished child's result to the screen that launched it. */
    protected static void result(Activity parent, Activity child) {
        Intent started = new Intent(parent, child.getClass());
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppTestSupport.idle(100);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        AppTestSupport.idle(100);
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    protected static void save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.action_save);
        AppTestSupport.idle(100);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static boolean checked(Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    protected static String error(Activity a, int labelId) {
        CharSequence e = ((TextInputLayout) a.findViewById(labelId)).getError();
        return e == null ? null : e.toString();
    }

    /** The dialog on top, or null when none shows. */
    protected static Dialog dialog() {
        AppTestSupport.idle(100);
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Waits until the dialog on top shows this message. */
    protected static void waitForDialog(String message) {
        AppTestSupport.waitFor(message, () -> {
            Dialog d = dialog();
            return d != null && d.findViewById(android.R.id.message) != null && message.equals(message(d));
        }, 5000);
    }

    protected static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button of the dialog on top (androidx or platform AlertDialog). */
    protected static void press(int which) {
        Dialog d = dialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        AppTestSupport.idle(100);
    }

    /** Types into the password dialog on top and presses OK. */
    protected static void answerPassword(String password) {
        field(dialog().getWindow().getDecorView()).setText(password);
        press(Dialog.BUTTON_POSITIVE);
    }

    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The stream a screen just handed to the share sheet, checked to be of the given type. */
    protected static Uri shared(Activity from, String type) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(type, send.getType());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** Like a restart of the app: the store is opened again from its file. */
    protected static void reopenStore() throws Exception {
        Field instance = DataBaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DataBaseHelper.initializeDataBase(RuntimeEnvironment.getApplication());
    }
}
