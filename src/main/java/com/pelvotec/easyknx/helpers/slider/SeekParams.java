package com.pelvotec.easyknx.helpers.slider;

/**
 * The state passed to OnSeekChangeListener.onSeeking: the seek bar, its rounded progress and
 * whether the change came from a touch.
 */
public class SeekParams {

    public IndicatorSeekBar seekBar;

    public int progress;

    public boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, int progress, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.fromUser = fromUser;
    }
}
