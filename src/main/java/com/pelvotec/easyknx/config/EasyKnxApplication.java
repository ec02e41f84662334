package com.pelvotec.easyknx.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.database.DataBaseHelper;

/**
 * Keeps the application context for the static helpers, opens the database and drives the
 * gateway connection: it connects when the app comes to the foreground and disconnects when it
 * goes to the background. The connection layer checks auto-connect and offline mode itself.
 */
public class EasyKnxApplication extends Application {

    private static Context context;

    /**
     * Activities between onStart and onStop; 0 to 1 is foreground, 1 to 0 is background.
     */
    private int startedActivities = 0;

    /**
     * Whether the last stopped activity was only being recreated (for example on rotation); then
     * the count passing through 0 is neither background nor foreground.
     */
    private boolean changingConfigurations = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: Logger's static fields read the context.
        context = getApplicationContext();
        DataBaseHelper.initializeDataBase(this);
        registerActivityLifecycleCallbacks(new ForegroundCallbacks());
    }

    public static Context getAppContext() {
        return context;
    }

    private class ForegroundCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            if (startedActivities == 1 && !changingConfigurations) {
                Connection.getInstance().foregroundSet(true);
                Connection.getInstance().stateConnect();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            changingConfigurations = activity.isChangingConfigurations();
            if (startedActivities == 0 && !changingConfigurations) {
                Connection.getInstance().foregroundSet(false);
                Connection.getInstance().stateDisconnect();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    }
}
