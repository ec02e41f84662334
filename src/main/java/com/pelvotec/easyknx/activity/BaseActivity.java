/*
 * Base for the app's activities: after the platform's onCreate it applies the user's chosen
 * locale, only when one was picked, then refreshes the app theme through UISupport.
 */
package com.pelvotec.easyknx.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvotec.easyknx.connections.support.UISupport;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply the language chosen by the user
        if (UISupport.getInstance().isUserCustomLanguage()) {
            UISupport.getInstance().setCurrentLocale(this);
        }

        UISupport.getInstance().updateAppTheme();
    }
}
