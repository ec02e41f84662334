package com.pelvotec.easyknx.helpers.slider;

/**
 * What OnSeekChangeListener.onSeeking is handed on each progress change; its listener reads
 * nothing from it.
 */
public class SeekParams {
}
