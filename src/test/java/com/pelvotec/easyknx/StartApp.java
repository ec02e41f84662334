/*
 * Starts the app on its launcher screen against a gateway listening on the loopback address, waits
 * until the toolbar's connection badge no longer reads Connecting, then prints the toolbar title,
 * the badge and the home list's visible rows to standard output. Nothing is asserted, so the test
 * passes whenever the wait ends within its time limit.
 */
package com.pelvotec.easyknx;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvotec.easyknx.activity.MainActivity;

import knxgateway.KnxGatewayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: the real Application class and MainActivity from the manifest, under Robolectric,
 * with the gateway setting on 127.0.0.1 where the stand-in gateway listens. Prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (KnxGatewayStub gateway = KnxGatewayStub.start(KnxGatewayStub.DEFAULT_PORT)) {
            AppTestSupport.pointGatewayAtLoopback();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            TextView badge = activity.findViewById(R.id.toolbar_connection_status_text);
            // Any badge text other than Connecting ends the wait, whether it reports a connection
            // or a failure; after 15 seconds the wait throws instead.
            AppTestSupport.waitFor("the gateway", () -> !badge.getText().toString().equals(activity.getString(R.string.Connecting)), 15000);
            StringBuilder screen = new StringBuilder();
            screen.append(((TextView) activity.findViewById(R.id.toolbar_app_name)).getText()).append("  [")
                    .append(badge.getText()).append("]\n");
            RecyclerView list = activity.findViewById(R.id.recycler_view);
            // The null check lets a screen without the list print only the toolbar line; only rows
            // currently laid out as children are listed, and a row with a room icon is indented
            // one step further.
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView title = row.findViewById(android.R.id.title);
                boolean room = row.findViewById(R.id.room_icon) != null;
                screen.append(room ? "    " : "  ").append(title.getText()).append('\n');
            }
            System.out.println("----- home screen -----\n" + screen + "-----------------------");
            // The activity is torn down and the shared state reset while still inside the try
            // block, so the gateway closes only after the connection has been ended.
            controller.pause().stop().destroy();
            AppTestSupport.reset();
        }
    }
}
