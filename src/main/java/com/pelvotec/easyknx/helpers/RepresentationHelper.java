/*
 * Maps a numeric choice to a localized label for pulse-style values. A list is rebuilt from the
 * context's string resources on every call, so labels follow that context's current language.
 * Indexes 0–15 are eight opposite pairs listed one word at a time, and 16–23 join those same pairs
 * as "A / B" in the same order.
 */
package com.pelvotec.easyknx.helpers;

import android.content.Context;

import com.pelvotec.easyknx.R;

import java.util.LinkedList;
import java.util.List;

public class RepresentationHelper {

    public static String getPulseRepresentationValues(Context context, int selectedValue) {
        // Each pair puts the positive word first, so even indexes get it, e.g. 0 is TurnOn and 1
        // is TurnOff.
        List<String> valuesList = new LinkedList<>();
        valuesList.add(context.getResources().getString(R.string.TurnOn));
        valuesList.add(context.getResources().getString(R.string.TurnOff));
        valuesList.add(context.getResources().getString(R.string.True));
        valuesList.add(context.getResources().getString(R.string.False));
        valuesList.add(context.getResources().getString(R.string.Enable));
        valuesList.add(context.getResources().getString(R.string.Disable));
        valuesList.add(context.getResources().getString(R.string.Increase));
        valuesList.add(context.getResources().getString(R.string.Decrease));
        valuesList.add(context.getResources().getString(R.string.Raise));
        valuesList.add(context.getResources().getString(R.string.Lower));
        valuesList.add(context.getResources().getString(R.string.Open));
        valuesList.add(context.getResources().getString(R.string.Close));
        valuesList.add(context.getResources().getString(R.string.Start));
        valuesList.add(context.getResources().getString(R.string.Stop));
        valuesList.add(context.getResources().getString(R.string.Activate));
        valuesList.add(context.getResources().getString(R.string.Deactivate));

        // Combined labels start at 16: 16 is "TurnOn / TurnOff", 17 is "True / False", and so on
        // up to 23.
        valuesList.add(context.getResources().getString(R.string.TurnOn) + " / " + context.getResources().getString(R.string.TurnOff));
        valuesList.add(context.getResources().getString(R.string.True) + " / " + context.getResources().getString(R.string.False));
        valuesList.add(context.getResources().getString(R.string.Enable) + " / " + context.getResources().getString(R.string.Disable));
        valuesList.add(context.getResources().getString(R.string.Increase) + " / " + context.getResources().getString(R.string.Decrease));
        valuesList.add(context.getResources().getString(R.string.Raise) + " / " + context.getResources().getString(R.string.Lower));
        valuesList.add(context.getResources().getString(R.string.Open) + " / " + context.getResources().getString(R.string.Close));
        valuesList.add(context.getResources().getString(R.string.Start) + " / " + context.getResources().getString(R.string.Stop));
        valuesList.add(context.getResources().getString(R.string.Activate) + " / " + context.getResources().getString(R.string.Deactivate));

        // Indexes below 0 or above 23 make List.get throw IndexOutOfBoundsException.
        return valuesList.get(selectedValue);
    }
}
