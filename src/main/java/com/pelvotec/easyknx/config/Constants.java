package com.pelvotec.easyknx.config;

import com.pelvotec.easyknx.R;
import com.pelvotec.easyknx.connections.support.UISupport;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * App-wide constant lists. Most of them back the pick-only dropdowns, which store the picked
 * index, so the order of every list must stay as it is.
 */
public class Constants {

    /**
     * Gateway search timeouts in seconds; index 1 (2 seconds) is the default.
     */
    public static final LinkedList<Integer> TIMEOUT_VALUES = new LinkedList<>(Arrays.asList(1, 2, 3, 4));

    /**
     * Same order as UISupport.AppLanguage.
     */
    public static final UISupport.AppLanguage[] LANGS = {
            UISupport.AppLanguage.ENGLISH,
            UISupport.AppLanguage.SPANISH,
            UISupport.AppLanguage.GERMAN,
            UISupport.AppLanguage.FRENCH,
            UISupport.AppLanguage.ITALIAN,
            UISupport.AppLanguage.PORTUGUESE,
            UISupport.AppLanguage.CATALAN,
            UISupport.AppLanguage.RUSSIAN,
            UISupport.AppLanguage.ARABIC
    };

    /**
     * Display names of LANGS, index by index.
     */
    public static final int[] LANGUAGES = {
            R.string.EnglishLanguage,
            R.string.SpanishLanguage,
            R.string.GermanLanguage,
            R.string.FrenchLanguage,
            R.string.ItalianLanguage,
            R.string.PortugueseLanguage,
            R.string.CatalanLanguage,
            R.string.RussianLanguage,
            R.string.ArabicLanguage
    };

    /**
     * Drawable names; exports turn ic_habitacion_N into roomN and imports turn it back.
     */
    public static final String[] ROOM_ICONS = {
            "ic_habitacion_1", "ic_habitacion_2", "ic_habitacion_3", "ic_habitacion_4",
            "ic_habitacion_5", "ic_habitacion_6", "ic_habitacion_7", "ic_habitacion_8",
            "ic_habitacion_9", "ic_habitacion_10", "ic_habitacion_11", "ic_habitacion_12",
            "ic_habitacion_13", "ic_habitacion_14", "ic_habitacion_15", "ic_habitacion_16",
            "ic_habitacion_17", "ic_habitacion_18"
    };

    /**
     * Drawable names; exports turn ic_control_N into itemN and imports turn it back.
     */
    public static final String[] CONTROLS_ICONS = {
            "ic_control_1", "ic_control_2", "ic_control_3", "ic_control_4",
            "ic_control_5", "ic_control_6", "ic_control_7", "ic_control_8",
            "ic_control_9", "ic_control_10", "ic_control_11", "ic_control_12"
    };

    // Up/down steps, parsed with Double.parseDouble; controls store the picked index.
    public static final LinkedList<String> GENERIC_EIGHT_BITS_SHIFT_VALUES = new LinkedList<>(Arrays.asList("1", "2", "5", "10", "20", "50"));
    public static final LinkedList<String> GENERIC_SIXTEEN_BITS_SHIFT_VALUES = new LinkedList<>(Arrays.asList("1", "2", "5", "10", "100", "1000"));
    public static final LinkedList<String> GENERIC_THIRTY_TWO_BITS_SHIFT_VALUES = new LinkedList<>(Arrays.asList("1", "10", "100", "1000", "10000", "100000"));
    public static final LinkedList<String> TEMPERATURE_SHIFT_VALUES = new LinkedList<>(Arrays.asList("0.1", "0.2", "0.5", "1", "2", "5"));
    public static final LinkedList<String> ANGLE_SHIFT_VALUES = new LinkedList<>(Arrays.asList("1", "5", "10", "15", "45", "90"));
    public static final LinkedList<String> PERCENT_SHIFT_VALUES = new LinkedList<>(Arrays.asList("1", "5", "10", "20", "25", "50"));

    /**
     * Significant digits shown for numeric values (%g); index 2 is the default.
     */
    public static final LinkedList<Integer> MAX_DIGITS = new LinkedList<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10));

    /**
     * Pulse lengths in seconds.
     */
    public static final LinkedList<Double> PULSE_LENGTH_VALUES = new LinkedList<>(Arrays.asList(0.5, 1.0, 1.5, 2.0, 3.0, 5.0));

    /**
     * Dimmer step sizes offered to the user; index 3 is the default.
     */
    public static final LinkedList<String> DIMMER_USER_VALUES = new LinkedList<>(Arrays.asList("100%", "50%", "25%", "12.5%", "6.25%", "3.13%", "1.56%"));

    /**
     * KNX DPT 3.007 codes (hex) for DIMMER_USER_VALUES, index by index: bit 3 set means brighter,
     * step codes 1..7 go from 100% to 1.56%. The last element is the stop code.
     */
    public static final LinkedList<String> DIMMER_KNX_VALUES_MORE = new LinkedList<>(Arrays.asList("9", "A", "B", "C", "D", "E", "F", "8"));
    public static final LinkedList<String> DIMMER_KNX_VALUES_LESS = new LinkedList<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "0"));

    private Constants() { }
}
