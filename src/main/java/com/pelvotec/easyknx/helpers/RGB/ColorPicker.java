/*
 * The three channel values are kept in fields. They are seeded from the constructor, copied into
 * the seek bars in onCreate and updated from the bars as they move. The preview and the colour
 * sent on OK are both built from these fields. setCallback and enableAutoClose only set fields
 * that are read when OK is pressed, so they can be called before or after the dialog is shown.
 */
package com.pelvotec.easyknx.helpers.RGB;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import com.pelvotec.easyknx.R;

/**
 * A dialog to choose a colour with one seek bar (0 to 255) for each of red, green and blue and a
 * preview of the result. OK passes the colour to the callback, and closes the dialog when
 * enableAutoClose was called.
 */
public class ColorPicker extends Dialog implements SeekBar.OnSeekBarChangeListener {

    private int red;
    private int green;
    private int blue;
    /**
     * While false, OK leaves the dialog open, so the colour can be sent several times.
     */
    private boolean autoClose = false;
    private ColorPickerCallback callback;

    private View preview;
    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title bar has to be removed before setContentView, or the window feature request
        // fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.color_picker_dialog);

        preview = findViewById(R.id.color_picker_preview);
        redSeekBar = findViewById(R.id.color_picker_red);
        greenSeekBar = findViewById(R.id.color_picker_green);
        blueSeekBar = findViewById(R.id.color_picker_blue);

        // The progress is set before the listeners are attached, so the initial values cause no
        // onProgressChanged calls, and the preview is painted explicitly below.
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);
        preview.setBackgroundColor(getColor());

        findViewById(R.id.color_picker_ok).setOnClickListener(v -> {
            if (callback != null) callback.onColorChosen(getColor());
            if (autoClose) dismiss();
        });
    }

    public void enableAutoClose() {
        autoClose = true;
    }

    public void setCallback(ColorPickerCallback callback) {
        this.callback = callback;
    }

    private int getColor() {
        // Color.rgb gives a fully opaque colour, for example (255, 128, 0) becomes 0xFFFF8000.
        return Color.rgb(red, green, blue);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Listeners are registered only on the three bars, so any bar that is neither red nor
        // green is taken as blue.
        if (seekBar == redSeekBar) red = progress;
        else if (seekBar == greenSeekBar) green = progress;
        else blue = progress;
        preview.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
