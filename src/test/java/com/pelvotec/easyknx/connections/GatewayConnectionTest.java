package com.pelvotec.easyknx.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelvotec.easyknx.AppTestSupport;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.activity.MainActivity;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.models.User;

import knxgateway.KnxGatewayStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's own start joins the gateway (the stand-in on 127.0.0.1), and the connection's life cycle. */
@RunWith(RobolectricTestRunner.class)
public class GatewayConnectionTest {

    private KnxGatewayStub gateway;
    private ActivityController<MainActivity> controller;

    /**
     * Reads the connection text the toolbar of the home screen shows.
     */
    private String badge() {
        return ((TextView) controller.get().findViewById(R.id.toolbar_connection_status_text)).getText().toString();
    }

    private void startApp() {
        startApp(false);
    }

    /** With discovery, the search goes to the stored multicast address, here 127.0.0.1 too. */
    private void startApp(boolean discovery) {
        // The user record is loaded after the loopback address is stored, so the update below
        // keeps that address.
        AppTestSupport.pointGatewayAtLoopback();
        User user = DataBaseHelper.getInstance().getUser();
        user.setAutoDiscovery(discovery);
        DataBaseHelper.getInstance().updateUser(user);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Both sides must agree: the stub holds a connection and the app's connection reports the
     * connected state.
     */
    private void waitConnected() {
        AppTestSupport.waitFor("connected", () -> gateway.isConnected()
                && "CONNECTED_STATE".equals(Connection.getInstance().getCurrentState()), 15000);
    }

    @After
    public void tearDown() throws Exception {
        // Either field can be null when a test did not start the stub or the screen.
        if (controller != null) controller.pause().stop().destroy();
        AppTestSupport.reset();
        if (gateway != null) gateway.close();
    }

    @Test
    public void theAppFindsTheGatewayAtStartAndTheBadgeSaysSo() throws Exception {
        gateway = KnxGatewayStub.start(KnxGatewayStub.DEFAULT_PORT);
        startApp(true);
        // Right after setup the link is not yet made, so the toolbar reads Connecting.
        assertEquals(controller.get().getString(R.string.Connecting), badge());
        waitConnected();
        AppTestSupport.waitFor("badge", () -> badge().equals(controller.get().getString(R.string.Connected)), 5000);
    }

    @Test
    public void aDisconnectFromTheGatewayIsAnsweredAndTheAppConnectsAgain() throws Exception {
        gateway = KnxGatewayStub.start(KnxGatewayStub.DEFAULT_PORT);
        startApp();
        waitConnected();
        int firstChannel = gateway.channel();
        // The stub closes the link from its side; the app must answer and open a new channel, and
        // a changed channel number proves it did.
        assertTrue(gateway.disconnectClient());
        AppTestSupport.waitFor("a new channel", () -> gateway.isConnected() && gateway.channel() != firstChannel, 15000);
    }

    @Test
    public void goingToTheBackgroundDisconnectsAndComingBackReconnects() throws Exception {
        gateway = KnxGatewayStub.start(KnxGatewayStub.DEFAULT_PORT);
        startApp();
        waitConnected();
        int firstChannel = gateway.channel();
        // Stopping the screen must end the link at the gateway.
        controller.pause().stop();
        AppTestSupport.waitFor("disconnected", () -> !gateway.isConnected(), 10000);
        controller.restart().resume();
        AppTestSupport.waitFor("reconnected", () -> gateway.isConnected(), 15000);
        // A different channel shows a fresh connection rather than the old one resumed.
        assertNotEquals(firstChannel, gateway.channel());
    }

    @Test
    public void withNoGatewayTheErrorDialogComesAfterThirtySeconds() {
        // The time is taken before the app starts, so the check below measures the whole wait.
        long start = SystemClock.uptimeMillis();
        startApp();
        String message = controller.get().getString(R.string.GatewayDoesNotRespondMessage);
        AppTestSupport.waitFor("the error dialog", () -> {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return dialog != null && dialog.isShowing() && text != null && message.contentEquals(text.getText());
        }, 30000);
        // The dialog must not appear before 30 seconds have passed on the uptime clock.
        assertTrue(SystemClock.uptimeMillis() - start >= 30000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.Send), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void offlineModeKeepsTheAppFromConnecting() throws Exception {
        gateway = KnxGatewayStub.start(KnxGatewayStub.DEFAULT_PORT);
        DataBaseHelper.getInstance().updateOffLineMode(true, RuntimeEnvironment.getApplication());
        startApp();
        assertEquals(controller.get().getString(R.string.OfflineMode), badge());
        // Gives the app five seconds of looper time and a short real pause for any socket thread;
        // neither brings a telegram or a channel to the stub.
        AppTestSupport.idle(5000);
        Thread.sleep(300);
        AppTestSupport.idle(100);
        assertTrue(gateway.events().isEmpty());
        assertEquals(0, gateway.channel());
    }
}
