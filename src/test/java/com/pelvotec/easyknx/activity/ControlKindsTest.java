/*
 * Drives a room screen through RoomScreen for the control kinds and checks the telegrams the test
 * gateway sees, written as text like "WRITE 1/1/1 01" or "READ 7/1/1". Each test builds its
 * controls with control(), gives them a config string or a Gson-serialised custom config, stores
 * each with save() and only then calls open(), so the row list is built from what was stored.
 * Taps, typed values, drags and dialogs act on rows looked up by control name. next() hands out
 * the telegrams one by one in sending order, and rest() gives what is still unread, which the
 * tests expect to be empty when nothing may be sent.
 */
package com.pelvotec.easyknx.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import com.pelvotec.easyknx.AppTestSupport;
import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.support.Convert;
import com.pelvotec.easyknx.helpers.slider.IndicatorSeekBar;
import com.pelvotec.easyknx.models.KNXControl;
import com.pelvotec.easyknx.models.KNXControl.KNXControlType;
import com.pelvotec.easyknx.models.KNXControl.KNXType;
import com.pelvotec.easyknx.models.ModeControl;

import io.realm.RealmList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.Arrays;
import java.util.Collections;

/** Each kind of control sends its telegram, seen with its payload at the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class ControlKindsTest {

    /**
     * A fresh screen per test, made in setUp and closed in tearDown, so stored controls and
     * telegrams don't reach into the next test.
     */
    private RoomScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = new RoomScreen();
    }

    @After
    public void tearDown() throws Exception {
        // The null check covers a constructor that threw in setUp, so that failure isn't hidden
        // behind a NullPointerException here.
        if (screen != null) screen.close();
    }

    @Test
    public void switchPulseAndShutterSendOneBit() {
        // The two config strings are the off and on labels; as the asserts below show, the toggle
        // at index 0 writes 00 and the one at index 1 writes 01.
        KNXControl lamp = screen.control("Lamp", KNXControlType.OneBitControl, KNXType.OneBit, "1/1/1");
        lamp.setCustomConfig(new Gson().toJson(new KNXControl.OneBitControlConfig("Off", "On")));
        screen.save(lamp);
        KNXControl bell = screen.control("Bell", KNXControlType.PulseControl, KNXType.OneBit, "1/1/2");
        bell.setCustomConfig(new Gson().toJson(new KNXControl.PulseControlConfig(0, 2, "Ring")));  // 0.5 s pulse
        screen.save(bell);
        KNXControl blind = screen.control("Blind", KNXControlType.ShutterControl, KNXType.OneBit, "1/1/3");
        // The second address given through status is where the step writes go, as the last two
        // taps of this test show.
        RoomScreen.status(blind, "1/1/4");
        blind.setConfig("0");
        screen.save(blind);
        screen.open();

        screen.tap("Lamp", R.id.togle, 1);
        assertEquals("WRITE 1/1/1 01", screen.next());
        screen.tap("Lamp", R.id.togle, 0);
        assertEquals("WRITE 1/1/1 00", screen.next());

        screen.tap("Bell", R.id.togle, 0);
        // A single tap on the pulse control yields three writes, so three next() calls are
        // compared in one assertion, in the order the telegrams were sent.
        assertEquals(Arrays.asList("WRITE 1/1/2 00", "WRITE 1/1/2 01", "WRITE 1/1/2 00"),
                Arrays.asList(screen.next(), screen.next(), screen.next()));

        // down and up go to the up/down address; a step either way, which also stops a moving
        // shutter, goes to the stop/step address
        screen.tap("Blind", R.id.togle, 0);
        assertEquals("WRITE 1/1/3 01", screen.next());
        screen.tap("Blind", R.id.togle, 1);
        assertEquals("WRITE 1/1/4 01", screen.next());
        screen.tap("Blind", R.id.togle, 2);
        assertEquals("WRITE 1/1/4 00", screen.next());
        screen.tap("Blind", R.id.togle, 3);
        assertEquals("WRITE 1/1/3 00", screen.next());
    }

    @Test
    public void eightSixteenAndThirtyTwoBitsBySliderStepperAndTypedValue() {
        KNXControl level = screen.control("Level", KNXControlType.EightBitsControl, KNXType.EightBits, "2/1/1");
        level.setControlType(KNXControl.ControlType.Slider.getType());
        level.setCustomConfig(new Gson().toJson(new KNXControl.EightBitsControlConfig(false, "", 0, 2)));
        screen.save(level);
        KNXControl offset = screen.control("Offset", KNXControlType.SixteenBitsControl, KNXType.SixTeenBits, "2/1/2");
        offset.setControlType(KNXControl.ControlType.Numeric.getType());
        offset.setCustomConfig(new Gson().toJson(new KNXControl.SixTeenBitsControlConfig(false, "", 1, 2, 3)));
        screen.save(offset);
        KNXControl power = screen.control("Power", KNXControlType.ThirtyTwoBitsControl, KNXType.ThirtyTwoBits, "2/1/3");
        power.setControlType(KNXControl.ControlType.Numeric.getType());
        power.setCustomConfig(new Gson().toJson(new KNXControl.ThirtyTwoBitsControlConfig(false, "", 2, 2, 2)));
        screen.save(power);
        screen.open();

        IndicatorSeekBar slider = screen.row("Level").findViewById(R.id.sliderControl);
        // Dragging to three quarters of the width lands between half and full scale; the exact
        // progress depends on the bar's layout, so the expected telegram is built from the
        // progress read back, as two hex digits.
        drag(slider, slider.getWidth() * 3 / 4);
        assertEquals("WRITE 2/1/1 " + String.format("%02X", slider.getProgress()), screen.next());
        assertTrue(slider.getProgress() > 128 && slider.getProgress() < 255);

        // togle_left steps down from the starting value 0; the result -10 goes out in 16-bit two's
        // complement, 0x10000 - 10 = 0xFFF6.
        screen.tap("Offset", R.id.togle_left, 0);
        assertEquals("WRITE 2/1/2 FFF6", screen.next());   // 0 - 10, signed

        screen.tap("Power", R.id.togle_text, 0);
        // A comma is accepted as decimal separator; -1.5 goes out as an IEEE 754 single: sign bit
        // 1, exponent 127 and mantissa one half give 0xBFC00000.
        RoomScreen.type("-1,5");
        assertEquals("WRITE 2/1/3 BFC00000", screen.next());
    }

    @Test
    public void temperatureAngleAndPercent() {
        KNXControl heating = screen.control("Heating", KNXControlType.TemperatureControl, KNXType.SixTeenBits, "3/1/1");
        heating.setControlType(KNXControl.ControlType.Numeric.getType());
        heating.setConfig("3");  // steps of 1 degree
        screen.save(heating);
        KNXControl slats = screen.control("Slats", KNXControlType.AngleControl, KNXType.EightBits, "3/1/2");
        slats.setControlType(KNXControl.ControlType.Slider.getType());
        RoomScreen.status(slats, "3/1/3");
        slats.setConfig("2");
        screen.save(slats);
        KNXControl awning = screen.control("Awning", KNXControlType.PercentControl, KNXType.EightBits, "3/1/4");
        awning.setControlType(KNXControl.ControlType.Numeric.getType());
        awning.setConfig("5");
        screen.save(awning);
        screen.open();

        screen.tap("Heating", R.id.togle_text, 0);
        RoomScreen.type("21.5");
        // 21.5 becomes the KNX two-byte float: 2150 hundredths doesn't fit the 11-bit mantissa, so
        // it is halved once, exponent 1 and mantissa 1075 = 0x433, giving 0x0800 + 0x433 = 0x0C33.
        assertEquals("WRITE 3/1/1 0C33", screen.next());

        // With a status address set, this slider is found under sliderControlStatus rather than
        // sliderControl.
        IndicatorSeekBar slider = screen.row("Slats").findViewById(R.id.sliderControlStatus);
        // Dragging to the full width reaches the slider's end, so the maximum angle maps to the
        // top byte value.
        drag(slider, slider.getWidth());
        assertEquals("WRITE 3/1/2 FF", screen.next());    // 360 degrees

        // 50 % of 255 is 127.5, sent rounded up as 0x80 = 128.
        screen.tap("Awning", R.id.togle_rigth, 0);
        assertEquals("WRITE 3/1/4 80", screen.next());    // 0 + 50 %
    }

    @Test
    public void dimmerRgbAndScene() {
        KNXControl dimmer = screen.control("Dimmer", KNXControlType.DimmingControl, KNXType.FourBits, "4/1/1");
        dimmer.setConfig("3");   // 12.5 % steps
        screen.save(dimmer);
        KNXControl strip = screen.control("Strip", KNXControlType.RGBControl, KNXType.TwentyFourBits, "4/1/2");
        // The starting colour differs from the one picked below, so the swatch check proves the
        // row was updated.
        strip.setValue(0xAD34);
        screen.save(strip);
        KNXControl scene = screen.control("Evening", KNXControlType.SceneControl, KNXType.EightBits, "4/1/3");
        scene.setValue(5);
        scene.setInverted(true);  // learning allowed
        screen.save(scene);
        screen.open();

        // 0C and 04 differ only in bit 0x08, which picks brighter over darker; the low three bits,
        // 4, carry the step size, and 00 stops.
        screen.tap("Dimmer", R.id.togle, 2);
        assertEquals("WRITE 4/1/1 0C", screen.next());     // brighter by 12.5 %
        screen.tap("Dimmer", R.id.togle, 1);
        assertEquals("WRITE 4/1/1 00", screen.next());     // stop
        screen.tap("Dimmer", R.id.togle, 0);
        assertEquals("WRITE 4/1/1 04", screen.next());     // darker by 12.5 %

        screen.tap("Strip", R.id.togle, 0);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.color_picker_red)).setProgress(0x12);
        ((SeekBar) picker.findViewById(R.id.color_picker_green)).setProgress(0xAB);
        ((SeekBar) picker.findViewById(R.id.color_picker_blue)).setProgress(0x34);
        // OK sends the three bar values as one 24-bit telegram, red first, then closes the picker.
        picker.findViewById(R.id.color_picker_ok).performClick();
        assertEquals("WRITE 4/1/2 12AB34", screen.next());
        assertFalse(picker.isShowing());
        View swatch = ((ViewGroup) screen.row("Strip").findViewById(R.id.togle)).getChildAt(0);
        // The swatch shows the sent colour fully opaque, alpha 0xFF in front of 12AB34.
        assertEquals(0xFF12AB34, ((ColorDrawable) swatch.getBackground()).getColor());

        screen.tap("Evening", R.id.togle, 1);
        assertEquals("WRITE 4/1/3 04", screen.next());     // scene 5 is sent as 4
        screen.tap("Evening", R.id.togle, 0);
        // Toggle 0 asks before learning; confirming adds the learn bit 0x80 to the sent number 4,
        // giving 0x84.
        RoomScreen.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("WRITE 4/1/3 84", screen.next());     // learn scene 5
    }

    @Test
    public void hvacModeGenericModesAndText() {
        KNXControl hvac = screen.control("Climate", KNXControlType.HVACModeControl, KNXType.EightBits, "5/1/1");
        // Five HVAC modes with values 0 to 4 and empty names; only the modes with values 1, 2 and
        // 3 are active.
        hvac.setModeControls(modes("", "0", false, "", "1", true, "", "2", true, "", "3", true, "", "4", false));
        hvac.setValue(1);
        screen.save(hvac);
        KNXControl fan = screen.control("Fan", KNXControlType.GenericModeControl, KNXType.EightBits, "5/1/2");
        fan.setModeControls(modes("Off", "0", true, "Low", "3", true, "High", "7", true));
        screen.save(fan);
        KNXControl sign = screen.control("Sign", KNXControlType.TextControl, KNXType.OneHundredTwelveBits, "5/1/3");
        // The text is stored as a hex string, so it is converted before saving.
        sign.setStringValue(Convert.getInstance().stringToHexString("Easy KNX Lite"));
        screen.save(sign);
        screen.open();

        // Index 2 sending 03 matches counting only the active modes, whose third entry has value
        // 3.
        screen.tap("Climate", R.id.togle, 2);
        assertEquals("WRITE 5/1/1 03", screen.next());     // economy

        screen.tap("Fan", R.id.togle, 0);
        AlertDialog dialog = RoomScreen.dialog();
        AutoCompleteTextView select = dialog.findViewById(R.id.select_mode_value);
        select.showDropDown();
        // The idle lets the popup lay out its rows before getChildAt picks the third one, High
        // with value 7.
        AppTestSupport.idle(100);
        ListView modes = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        modes.performItemClick(modes.getChildAt(2), 2, 2);
        assertEquals("High", select.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("WRITE 5/1/2 07", screen.next());

        screen.tap("Sign", R.id.togle, 0);
        RoomScreen.type("Hallo");
        // Hallo goes out as its ASCII bytes 48 61 6C 6C 6F, followed by nine zero bytes to fill
        // the 14 bytes of the 112-bit type.
        assertEquals("WRITE 5/1/3 48616C6C6F000000000000000000", screen.next());
    }

    @Test
    public void aModeControlWithNoModesYetShowsAnEmptyPickerAndSendsNothing() {
        KNXControl fan = screen.control("Fan", KNXControlType.GenericModeControl, KNXType.EightBits, "5/1/2");
        // An empty list rather than null: the row still opens its picker, with no entries.
        fan.setModeControls(new RealmList<>());
        screen.save(fan);
        screen.open();

        screen.tap("Fan", R.id.togle, 0);
        AlertDialog dialog = RoomScreen.dialog();
        assertTrue(dialog.isShowing());
        assertEquals("", ((AutoCompleteTextView) dialog.findViewById(R.id.select_mode_value)).getText().toString());
        // Confirming with nothing chosen writes nothing, so no telegram is left to read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Collections.emptyList(), screen.rest());
    }

    @Test
    public void valuesOutsideTheKindsRangeAreRefusedAndRowsShowValueAndUnit() {
        KNXControl level = screen.control("Level", KNXControlType.EightBitsControl, KNXType.EightBits, "6/1/1");
        level.setControlType(KNXControl.ControlType.Numeric.getType());
        level.setCustomConfig(new Gson().toJson(new KNXControl.EightBitsControlConfig(true, "lx", 0, 3)));
        // At 250 a step of 10 would leave the range 0 to 255, which the tap on togle_rigth below
        // runs into.
        level.setValue(250);
        screen.save(level);
        KNXControl heating = screen.control("Heating", KNXControlType.TemperatureControl, KNXType.SixTeenBits, "6/1/2");
        heating.setControlType(KNXControl.ControlType.Numeric.getType());
        heating.setConfig("3");
        screen.save(heating);
        KNXControl sign = screen.control("Sign", KNXControlType.TextControl, KNXType.OneHundredTwelveBits, "6/1/3");
        sign.setStringValue(Convert.getInstance().stringToHexString("Easy KNX Lite"));
        screen.save(sign);
        DetailActivity room = screen.open();
        assertEquals("250 lx", shown("Level"));
        // A temperature never set shows 0 with its unit.
        assertEquals("0 °C", shown("Heating"));

        screen.tap("Level", R.id.togle_rigth, 0);        // 250 + 10
        refused(room.getString(R.string.EightBitsUnsignedInvalid));
        screen.tap("Level", R.id.togle_text, 0);
        RoomScreen.type("12a");
        refused(room.getString(R.string.OnlyNumericValues));

        screen.tap("Heating", R.id.togle_text, 0);
        // -274 lies below the lowest temperature this kind takes, so it is refused and nothing is
        // sent.
        RoomScreen.type("-274");
        refused(room.getString(R.string.TemperatureControlCelsiusInvalid));
        screen.tap("Heating", R.id.togle_text, 0);
        RoomScreen.type("21,5");
        // The comma form yields the same 0C33 as 21.5, and the row then shows the value with a
        // dot.
        assertEquals("WRITE 6/1/2 0C33", screen.next());
        assertEquals("21.5 °C", shown("Heating"));

        String text = "Grüße aus Köln";   // not ASCII
        screen.tap("Sign", R.id.togle, 0);
        RoomScreen.type(text);
        // The refusal names the typed text and what replaceUncodableCharacters makes of it; the
        // empty rest() then shows none of the refused values reached the gateway.
        refused(room.getString(R.string.AndroidTextControlASCIIInvalid, text, Convert.getInstance().replaceUncodableCharacters(text, false)));
        assertEquals(Collections.emptyList(), screen.rest());
    }

    /** The value a row shows, without the marks that keep number and unit in reading order. */
    private String shown(String name) {
        // Rows with a typed-value field keep their value under togle_text, the others under togle;
        // RoomScreen.find then finds the TextView inside.
        int toggles = screen.row(name).findViewById(R.id.togle_text) != null ? R.id.togle_text : R.id.togle;
        TextView text = RoomScreen.find(screen.row(name).findViewById(toggles), TextView.class);
        // U+202A and U+202C are the Unicode left-to-right embedding and pop-directional-formatting
        // marks; removing them lets plain strings compare.
        return text.getText().toString().replaceAll("[\u202a\u202c]", "");
    }

    /** The alert that refuses a value is showing; it is closed. */
    private static void refused(String message) {
        // Checks the latest dialog only, and dismisses it before returning so each call handles
        // one refusal.
        AlertDialog alert = RoomScreen.dialog();
        assertTrue(alert.isShowing());
        assertEquals(message, RoomScreen.message(alert));
        alert.dismiss();
    }

    @Test
    public void theStateTheBusReportedIsNotSentAgainAndANewOneWaitsLockedForTheBus() {
        KNXControl hall = screen.control("Hall", KNXControlType.OneBitControl, KNXType.OneBit, "7/1/1");
        hall.setCustomConfig(new Gson().toJson(new KNXControl.OneBitControlConfig("Off", "On")));
        // Status and write share 7/1/1, so the state the bus reports on that address is the one
        // the row shows.
        RoomScreen.status(hall, "7/1/1");
        // With forced feedback on, a write is followed by a READ of the status address, as the
        // telegrams below show.
        hall.setForceFeedbackRequest(true);
        hall.setForceFeedbackRequestDelay(0);  // asks the bus again after 2 s
        screen.save(hall);
        screen.open();
        screen.tap("Hall", R.id.togle, 0);                // the bus holds off, written through the app
        // skipAll passes over the telegrams of this first tap without asserting them.
        screen.skipAll();
        // Leaving and reopening builds the row again from the stored state.
        screen.back();
        screen.open();
        ViewGroup toggles = screen.row("Hall").findViewById(R.id.togle);
        assertTrue(toggles.getChildAt(0).isSelected());   // off, as the bus answered

        // Tapping off again matches the state the bus reported, so nothing is sent.
        screen.tap("Hall", R.id.togle, 0);
        assertEquals(Collections.emptyList(), screen.rest());

        screen.tap("Hall", R.id.togle, 1);
        assertEquals("WRITE 7/1/1 01", screen.next());
        // After a new value is written, the lock view shows until the READ is answered.
        View lock = screen.row("Hall").findViewById(R.id.control_value_disable);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals("READ 7/1/1", screen.next());
        screen.skipAll();
        // Once skipAll returns, the lock is gone and the on toggle is selected.
        assertEquals(View.GONE, screen.row("Hall").findViewById(R.id.control_value_disable).getVisibility());
        assertTrue(((ViewGroup) screen.row("Hall").findViewById(R.id.togle)).getChildAt(1).isSelected());
    }

    /**
     * Takes name, value and active flag in groups of three; a count that isn't a multiple of three
     * ends in ArrayIndexOutOfBoundsException, and wrong types in ClassCastException.
     */
    private static RealmList<ModeControl> modes(Object... nameValueActive) {
        RealmList<ModeControl> modes = new RealmList<>();
        for (int i = 0; i < nameValueActive.length; i += 3) {
            ModeControl mode = new ModeControl();
            mode.setName((String) nameValueActive[i]);
            mode.setValue((String) nameValueActive[i + 1]);
            mode.setActive((Boolean) nameValueActive[i + 2]);
            modes.add(mode);
        }
        return modes;
    }

    /** A finger put down on the slider and lifted at x. */
    private static void drag(IndicatorSeekBar slider, float x) {
        // Half the height keeps every event on the bar.
        float y = slider.getHeight() / 2f;
        // The touch goes down at the middle, moves to x and lifts there, with event times 0, 10
        // and 20 ms; the idle afterwards lets queued work run before the caller reads progress or
        // telegrams.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        AppTestSupport.idle(100);
    }
}
