package com.pelvotec.easyknx.helpers.slider;

/**
 * Receives the changes of an IndicatorSeekBar: every progress change while seeking, and the
 * start and end of a touch.
 */
public interface OnSeekChangeListener {

    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
