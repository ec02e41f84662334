package com.pelvotec.easyknx.utils;

import android.graphics.drawable.Drawable;

public class DrawableUtils {

    private static final int[] EMPTY_STATE = new int[]{};

    /**
     * Resets the drawable to the empty state, for example to drop a ripple's pressed state.
     */
    public static void clearState(Drawable drawable) {
        if (drawable != null) {
            drawable.setState(EMPTY_STATE);
        }
    }
}
