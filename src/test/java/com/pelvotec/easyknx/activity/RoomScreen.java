package com.pelvotec.easyknx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvotec.easyknx.AppTestSupport;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.models.Floor;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.Room;

import knxgateway.KnxGatewayStub;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;

/**
 * What the room-screen tests share: the stand-in gateway, one floor with one room, controls stored
 * as the control form stores them, the room opened from the home screen, and the rows and
 * telegrams the tests look at.
 */
final class RoomScreen {

    final KnxGatewayStub gateway;
    final Room room;
    ActivityController<MainActivity> home;
    ActivityController<DetailActivity> detail;
    private int seen;
    private boolean realDrawing;

    RoomScreen() throws Exception {
        gateway = KnxGatewayStub.start(KnxGatewayStub.DEFAULT_PORT);
        AppTestSupport.pointGatewayAtLoopback();
        Floor floor = new Floor("Ground floor");
        DataBaseHelper.getInstance().createOrUpdateFloor(floor, true);
        room = new Room("Living room", "ic_habitacion_1", floor.getId());
        DataBaseHelper.getInstance().createOrUpdateRoom(room, true);
    }

    /** The screen drawn and view animations run as on a device (needs GraphicsMode NATIVE); call before open. */
    void drawForReal() {
        realDrawing = true;
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    /** A new control as FragmentKnxControl builds it; status off unless the caller sets it. */
    KNXControl control(String name, KNXControl.KNXControlType kind, KNXControl.KNXType type, String groupAddress) {
        KNXControl control = new KNXControl(room.getId(), name, "ic_control_1", KnxGatewayStub.parseGroupAddress(groupAddress));
        control.setFavoritePosition(0);
        control.setControl(kind.getType());
        control.setType(type.getType());
        return control;
    }

    static void status(KNXControl control, String groupAddress) {
        control.setStatusForwarding(true);
        control.setStatusForwardingGroupAddress(KnxGatewayStub.parseGroupAddress(groupAddress));
    }

    /** Saved as the form saves a new control (at most 3 are stored: the Lite limit). */
    KNXControl save(KNXControl control) {
        assertTrue("the Lite limit", DataBaseHelper.getInstance().canAddItems());
        DataBaseHelper.getInstance().createOrUpdateKNXControl(control, true);
        DataBaseHelper.getInstance().sortFavoritesKNXItems();
        return control;
    }

    /** Home screen, tap the room: the room's screen, connected, with the status reads it makes answered. */
    DetailActivity open() {
        tapRoom();
        return openNext();
    }

    void tapRoom() {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView rooms = home.get().findViewById(R.id.recycler_view);
        View roomRow = null;
        for (int i = 0; i < rooms.getChildCount(); i++) {
            if (rooms.getChildAt(i).findViewById(R.id.room_icon) != null) roomRow = rooms.getChildAt(i);
        }
        assertNotNull("the room on the home screen", roomRow);
        roomRow.performClick();
    }

    /** Builds the screen the home screen started (room or favourites), and waits until it is connected. */
    DetailActivity openNext() {
        startNext();
        AppTestSupport.waitFor("connected", () -> gateway.isConnected()
                && "CONNECTED_STATE".equals(Connection.getInstance().getCurrentState()), 15000);
        skipAll();
        return detail.get();
    }

    DetailActivity startNext() {
        Intent next = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), next.getComponent().getClassName());
        home.pause();
        detail = Robolectric.buildActivity(DetailActivity.class, next).setup();
        home.stop();
        return detail.get();
    }

    /** Up from the room's screen, back to the home screen. */
    void back() {
        detail.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        detail.pause().stop().destroy();
        detail = null;
        home.restart().resume();
    }

    /** Lets the looper and the gateway run until no telegram came for a while. */
    private void settle() {
        int quiet = 0;
        int count = gateway.events().size();
        while (quiet < 8) {
            AppTestSupport.idle(100);
            sleep();
            int now = gateway.events().size();
            quiet = now == count ? quiet + 1 : 0;
            count = now;
        }
    }

    /** The next telegram the gateway saw, waiting for it. */
    String next() {
        int index = seen++;
        AppTestSupport.waitFor("telegram " + (index + 1), () -> gateway.events().size() > index, 5000);
        // the app sends nothing more until the gateway's ACK has come in
        AppTestSupport.waitFor("the ACK", () -> Connection.getInstance().isResponseTimerFinished(), 2000);
        return gateway.events().get(index);
    }

    List<String> next(int count) {
        List<String> telegrams = new ArrayList<>();
        for (int i = 0; i < count; i++) telegrams.add(next());
        return telegrams;
    }

    /** Telegrams seen since the last one taken, after letting everything run. */
    List<String> rest() {
        settle();
        List<String> events = gateway.events();
        List<String> rest = events.subList(Math.min(events.size(), seen), events.size());
        seen = events.size();
        return rest;
    }

    /** Lets everything run and passes over the telegrams seen so far. */
    void skipAll() {
        settle();
        seen = gateway.events().size();
    }

    RecyclerView list() {
        return detail.get().findViewById(R.id.recycler_view);
    }

    /** The row whose title is the control's name. */
    View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the index-th toggle of a row's toggle row (R.id.togle, togle_left, togle_text, togle_rigth). */
    void tap(String name, int toggleRowId, int index) {
        ViewGroup toggles = row(name).findViewById(toggleRowId);
        toggles.getChildAt(index).performClick();
        AppTestSupport.idle(150);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Types into the value dialog that a tap on a row's typed value opens, then taps Send. */
    static void type(String text) {
        AlertDialog dialog = dialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    void close() throws Exception {
        try {
            if (detail != null) {
                detail.pause().stop().destroy();
                home.destroy();
            } else if (home != null) {
                home.pause().stop().destroy();
            }
            AppTestSupport.reset();
        } finally {
            gateway.close();
            if (realDrawing) {
                ShadowView.setUseRealViewAnimations(false);
                ShadowView.setUseRealDrawTraversals(false);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
