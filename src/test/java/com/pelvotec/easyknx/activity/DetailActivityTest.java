/*
 * Drives DetailActivity as a user would, through a RoomScreen that is built fresh before each test
 * and closed after it. RoomScreen holds the room, the gateway stub, the home and detail activity
 * controllers, and the bus events the tests read back. The helpers read what the screen shows: the
 * toolbar title, the names of the laid-out rows and a row's value text. The stored helpers read
 * the same room straight from DataBaseHelper, so a test can compare what is drawn with what was
 * saved. Touches go through MotionEvents sent to the list or to the refresh layout, followed by an
 * idle so that queued work runs.
 */
package com.pelvotec.easyknx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import com.pelvotec.easyknx.AppTestSupport;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.database.DataBaseHelper;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.KNXControl.KNXControlType;
import com.pelvotec.easyknx.models.KNXControl.KNXType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A room's screen: opening it and the favourites, status from the bus, edit mode, and the log. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    /**
     * Replaced for every test by setUp. JUnit builds a new test instance per test, so the field is
     * null in tearDown only when setUp itself failed.
     */
    private RoomScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new RoomScreen();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.close();
    }

    /**
     * Builds a one-bit control with the texts "Off" and "On" but does not store it; the caller
     * must pass it to screen.save.
     */
    private KNXControl lamp(String name, String groupAddress) {
        KNXControl lamp = screen.control(name, KNXControlType.OneBitControl, KNXType.OneBit, groupAddress);
        lamp.setCustomConfig(new Gson().toJson(new KNXControl.OneBitControlConfig("Off", "On")));
        return lamp;
    }

    private static String title(DetailActivity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_app_name)).getText().toString();
    }

    /** The names of the rows, top to bottom. */
    private List<String> rows() {
        // Walks the child views of the list, which are only the rows laid out at that moment. A
        // room longer than the screen would come back cut short, so the tests keep to three rows
        // or fewer.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < screen.list().getChildCount(); i++) {
            names.add(((TextView) screen.list().getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.text_value)).getText().toString();
    }

    @Test
    public void aRoomOpensFromTheHomeScreenAndTheFavouritesFromTheStar() {
        // Hall is saved before Porch but is listed below it, because a control saved later is
        // placed above the ones before it.
        KNXControl hall = lamp("Hall", "1/1/1");
        hall.setFavorite(true);
        screen.save(hall);
        screen.save(lamp("Porch", "1/1/2"));

        DetailActivity room = screen.open();
        assertEquals("Living room", title(room));
        assertEquals(Arrays.asList("Porch", "Hall"), rows());
        // A connected status shows that the room reached the gateway stub when it opened.
        assertEquals(room.getString(R.string.Connected),
                ((TextView) room.findViewById(R.id.toolbar_connection_status_text)).getText().toString());

        // recreated from its saved state after the process was killed: one list and its data, the same rows
        Bundle saved = new Bundle();
        // Runs the teardown that Android performs before the process is killed, filling saved. The
        // new controller at the next line reuses the room's intent and restores from that bundle
        // in setup.
        screen.detail.pause().stop().saveInstanceState(saved).destroy();
        screen.detail = Robolectric.buildActivity(DetailActivity.class, room.getIntent()).setup(saved);
        assertEquals(2, screen.detail.get().getSupportFragmentManager().getFragments().size());
        assertEquals(Arrays.asList("Porch", "Hall"), rows());

        // Back returns to the home screen, and its home item opens the favourites. In the
        // favourites only Hall is listed, because it is the one control marked as favourite.
        screen.back();
        screen.home.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        DetailActivity favourites = screen.openNext();
        assertEquals(favourites.getString(R.string.FavoriteRoomTitle), title(favourites));
        assertEquals(Collections.singletonList("Hall"), rows());
    }

    @Test
    public void afterARotationBackLeavesTheRoom() {
        screen.save(lamp("Hall", "1/1/1"));
        DetailActivity room = screen.open();
        // Copies the current configuration so that only the orientation differs. The idle then
        // lets the work posted by the change run before back is pressed.
        Configuration landscape = new Configuration(room.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.detail.configurationChange(landscape);
        AppTestSupport.idle(100);
        room.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(room.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullToRefreshAsksTheBusForStatusAndTheAnswerUpdatesTheRow() {
        // the spinner starts the refresh when its animation ends, which runs as the screen is drawn
        screen.drawForReal();
        // The awning's write address 1/1/5 is also the status address of the position indicator,
        // so the value written to it is what a later read of 1/1/5 returns.
        KNXControl awning = screen.control("Awning", KNXControlType.PercentControl, KNXType.EightBits, "1/1/5");
        awning.setControlType(KNXControl.ControlType.Numeric.getType());
        awning.setConfig("5");  // steps of 50 %
        screen.save(awning);
        KNXControl position = screen.control("Awning position", KNXControlType.PercentIndicator, KNXType.EightBits, "1/1/5");
        RoomScreen.status(position, "1/1/5");
        screen.save(position);
        KNXControl hall = lamp("Hall", "1/1/1");
        RoomScreen.status(hall, "1/1/1");
        screen.save(hall);

        // on opening, the status of both is asked; nothing has written them yet, so the bus does not answer
        screen.tapRoom();
        // Starts the activity opened by tapRoom. next(2) takes the first two bus events in the
        // order they happened.
        screen.startNext();
        assertEquals(Arrays.asList("READ 1/1/1", "READ 1/1/5"), screen.next(2));
        // Nothing has been written on 1/1/5 yet, so the read is not answered and the position
        // still shows 0 %.
        assertEquals("0 %", text(screen.row("Awning position")));

        screen.tap("Hall", R.id.togle, 0);
        assertEquals("WRITE 1/1/1 00", screen.next());
        // The right toggle moves the awning one 50 % step up from 0, which goes on the bus as the
        // byte 80 (hex).
        screen.tap("Awning", R.id.togle_rigth, 0);
        assertEquals("WRITE 1/1/5 80", screen.next());
        // A write alone does not update the indicator row; it changes only after the read in
        // pull() is answered.
        assertEquals("0 %", text(screen.row("Awning position")));

        // the lamp has its status since the connection (it was written), so only the position is asked again
        pull();
        // rest() returns all the events left after the ones already taken.
        assertEquals(Collections.singletonList("READ 1/1/5"), screen.rest());
        assertEquals("50 %", text(screen.row("Awning position")));
    }

    @Test
    public void inEditModeAFavouriteTurnsOnAndOffAControlGoesAfterItsDialogAndRowsAreDragged() {
        screen.save(lamp("Hall", "1/1/1"));
        KNXControl porch = lamp("Porch", "1/1/2");
        porch.setForceFeedbackRequest(true);                    // its status is asked 2 s after a send
        screen.save(porch);
        screen.save(lamp("Garage", "1/1/3"));
        DetailActivity room = screen.open();
        assertEquals(Arrays.asList("Garage", "Porch", "Hall"), rows());
        // Sending on Porch starts its forced status read. The wait of 2500 ms below lets that
        // timer run out after Porch is deleted.
        screen.tap("Porch", R.id.togle, 0);
        shadowOf(room).clickMenuItem(R.id.action_edit_control);
        AppTestSupport.idle(100);
        // In edit mode each row shows its delete icon.
        assertEquals(View.VISIBLE, screen.row("Hall").findViewById(R.id.knx_delete).getVisibility());

        // Each click on the star flips the stored favourite flag, so the second click turns it
        // back off.
        screen.row("Hall").findViewById(R.id.fav_image).performClick();
        AppTestSupport.idle(100);
        assertTrue(stored("Hall").isFavorite());
        screen.row("Hall").findViewById(R.id.fav_image).performClick();
        assertFalse(stored("Hall").isFavorite());

        screen.row("Porch").findViewById(R.id.knx_delete).performClick();
        AlertDialog dialog = RoomScreen.dialog();
        assertEquals(room.getString(R.string.DeleteKNXControlMessage), RoomScreen.message(dialog));
        // Porch stays stored while the dialog is open; it is removed only by the positive button.
        assertNotNull(stored("Porch"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(2500);                              // past Porch's forced feedback
        assertNull(stored("Porch"));
        assertEquals(Arrays.asList("Garage", "Hall"), rows());

        // Hall is dragged above Garage, and the test then checks that Done stores the new order.
        drag("Hall", "Garage");
        assertEquals(Arrays.asList("Hall", "Garage"), rows());
        shadowOf(room).clickMenuItem(R.id.action_done_control);
        AppTestSupport.idle(100);
        assertEquals(Arrays.asList("Hall", "Garage"), stored());
        // After Done, the rows hide their delete icons again.
        assertEquals(View.GONE, screen.row("Hall").findViewById(R.id.knx_delete).getVisibility());
    }

    @Test
    public void theLogGoesToTheShareSheetFromTheGatewayErrorDialog() throws Exception {
        // A gateway that never answers makes the room show its gateway error dialog, which can
        // take up to the 40 s allowed below.
        screen.gateway.setSilent(true);
        screen.tapRoom();
        DetailActivity room = screen.startNext();
        String message = room.getString(R.string.GatewayDoesNotRespondMessage);
        AppTestSupport.waitFor("the error dialog", () -> RoomScreen.dialog() != null && RoomScreen.dialog().isShowing()
                && message.equals(RoomScreen.message(RoomScreen.dialog())), 40000);
        // The dialog's positive button shares the log.
        RoomScreen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(100);

        // The share goes out as a chooser that wraps the ACTION_SEND intent. Its stream is the
        // FileProvider URI of the log file under the files directory.
        Intent chooser = shadowOf(room).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri log = share.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(room.getFilesDir(), "logs/easyknx_logs.txt");
        assertEquals(FileProvider.getUriForFile(room, "com.pelvotec.easyknx.lite", file), log);
        // The log holds the entry written when the room was opened.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("navigate_to_detail"));
    }

    /**
     * Returns the first stored control in the room with that exact name, or null when none has it.
     */
    private KNXControl stored(String name) {
        for (KNXControl control : DataBaseHelper.getInstance().getKNXItemsByRoomId(screen.room.getId())) {
            if (control.getName().equals(name)) return control;
        }
        return null;
    }

    /** The names of the room's stored controls, in their order. */
    private List<String> stored() {
        // Keeps the order of getKNXItemsByRoomId, so it can be compared with rows() to check that
        // the drag order was stored.
        List<String> names = new ArrayList<>();
        for (KNXControl control : DataBaseHelper.getInstance().getKNXItemsByRoomId(screen.room.getId())) {
            names.add(control.getName());
        }
        return names;
    }

    /**
     * A finger on a row's drag handle moves it onto another row and lets go. While a row is
     * dragged, the list scrolls on every frame, so the looper runs again only once the finger is up.
     */
    private void drag(String name, String onto) {
        View list = screen.list();
        // Coordinates are relative to the list, because the events are sent to the list itself.
        float[] handle = centre(screen.row(name).findViewById(R.id.drag_handle), list);
        // Aims a quarter of a row above the target's centre, so the dragged row goes past the
        // target's middle.
        float to = centre(screen.row(onto), list)[1] - screen.row(onto).getHeight() / 4f;
        float step = Math.signum(to - handle[1]) * 17;  // just past the touch slop, still on the handle
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, handle[0], handle[1], 0));
        // The loop stops before y passes the target. For example, with the handle at y 300 and the
        // target at 100, the step is -17 and the moves go 283, 266, … down to 113, and the up
        // event lands at 100.
        for (float y = handle[1] + step; (to - y) * step > 0; y += step) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, handle[0], y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, handle[0], to, 0));
        // The second of idle gives the release animation and the reorder time to finish before the
        // rows are read.
        AppTestSupport.idle(1000);
    }

    private static float[] centre(View view, View in) {
        int[] a = new int[2];
        int[] b = new int[2];
        view.getLocationInWindow(a);
        in.getLocationInWindow(b);
        // The difference of the two window locations gives the view's offset inside in, and half
        // its size is added. For example, a view at y 500 with a height of 80, in a list at y 100,
        // gives 400 + 40 = 440.
        return new float[]{a[0] - b[0] + view.getWidth() / 2f, a[1] - b[1] + view.getHeight() / 2f};
    }

    /** A finger drags the list down and lets go. */
    private void pull() {
        SwipeRefreshLayout swipe = screen.detail.get().findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // Starts near the top and moves down 20 px at a time to 400, with event times that grow by
        // the same amount. That makes 19 moves, which is far enough to trigger the refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 400; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x, 400, 0));
        // The refresh runs during this wait, and its reads are answered before the rows are
        // checked.
        AppTestSupport.idle(500);
    }
}
