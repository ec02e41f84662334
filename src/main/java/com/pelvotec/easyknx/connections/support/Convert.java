package com.pelvotec.easyknx.connections.support;

import com.pelvotec.easyknx.config.Constants;
import com.pelvotec.easyknx.helpers.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Convert {

    private static final String TAG = "Convert";

    private Convert(){}

    /**
     * Eagerly created shared instance; the class has no field that changes after loading, so every
     * caller works on the same stateless object.
     */
    private static final Convert instance = new Convert();

    public static Convert getInstance() { return instance; }

    /**
     * Long.toHexString reads the value as unsigned, so -1 gives sixteen F digits; the result is
     * uppercased.
     */
    public String longValueToHexString(long value){
        return Long.toHexString(value).toUpperCase();
    }

    public String longValueToHexStringOneDigit(long value){
        StringBuilder hex = new StringBuilder(longValueToHexString(value));
        while (hex.length() < 1) { hex.insert(0, "0"); }
        return hex.toString();
    }

    /**
     * The padded variants only add leading zeros up to the width and never cut longer output, e.g.
     * 0x1A5 gives "1A5" with two digits and "01A5" with four.
     */
    public String longValueToHexStringTwoDigit(long value){
        StringBuilder hex = new StringBuilder(longValueToHexString(value));
        while (hex.length() < 2) { hex.insert(0, "0"); }
        return hex.toString();
    }

    public String longValueToHexStringFourDigit(long value){
        StringBuilder hex = new StringBuilder(longValueToHexString(value));
        while (hex.length() < 4) { hex.insert(0, "0"); }
        return hex.toString();
    }

    public String longValueToHexStringSixDigit(long value){
        StringBuilder hex = new StringBuilder(longValueToHexString(value));
        while(hex.length() <  6) { hex.insert(0, "0"); }
        return hex.toString();
    }

    public String longValueToHexStringEightDigit(long value){
        StringBuilder hex = new StringBuilder(longValueToHexString(value));
        while(hex.length() <  8) { hex.insert(0, "0"); }
        return hex.toString();
    }

    /**
     * Parses base 16 and accepts a leading sign; empty, non-hex or out-of-range text throws
     * NumberFormatException.
     */
    public int hexStringToInt(String hex){
        return Integer.parseInt(hex, 16);
    }

    public long hexStringToLong(String hex){
        return Long.parseLong(hex,16);
    }

    public double longEightBitsValueToDouble(long value, int type){
        return Double.parseDouble(longEightBitsValueToString(value, type));
    }

    /**
     * Rounds to the nearest whole number; for type 1 a negative result is shifted by 256 into its
     * byte pattern, e.g. -56 becomes 200. Range is not checked here; isEightBitsValueValid holds
     * the matching bounds.
     */
    public long doubleEightBitsValueToLong(double value, int type){
        switch (type){
            case 0:
                return Math.round(value);
            case 1:
                if (Math.round(value) < 0) return Math.round(value) + 256L;
                else return Math.round(value);
            default:
                return 0;
        }
    }

    public String longEightBitsValueToString(long value, int type){
        switch (type){
            case 0:
                return String.valueOf(value);
            case 1:
                // Bytes 128..255 are negative in type 1: the byte cast and ~x+1 give the
                // magnitude, e.g. 200 -> (byte)-56 -> 55+1 -> "-56", and 128 -> "-128".
                if (value >= 128L) return String.format("-%s", ~(byte) value+1);
                else return String.valueOf(value);
            default:
                return "0";
        }
    }

    public boolean isEightBitsValueValid(double value, int type){
        // NaN is the only double unequal to itself; without this check Math.round would turn NaN
        // into 0 and accept it.
        if (value != value ) { return false; }
        switch (type){
            case 0:
                // Bounds apply to the rounded value, so 255.4 passes and 255.5 rounds to 256 and
                // fails.
                return Math.round(value) >= 0 && Math.round(value) <= 255L;
            case 1:
                return Math.round(value) >= -128L && Math.round(value) <= 127L;
            default:
                return false;
        }
    }

    public double longSixteenBitsValueToDouble(long value, int type){
        return Double.parseDouble(longSixteenBitsValueToString(value, type, 0, false));
    }

    /**
     * Type 2 packs a 16-bit float: sign bit, 4-bit exponent, then the low 11 bits of a 12-bit
     * two's complement mantissa, with value = 0.01 × mantissa × 2^exponent.
     */
    public long doubleSixteenBitsValueToLong(double value, int type){
        long exp = 0;
        double max;
        double limit;
        switch (type){
            case 0:
                return Math.round(value);
            case 1:
                if (Math.round(value) < 0) return Math.round(value) + 65536L;
                else return Math.round(value);
            case 2:
                // Negative mantissas reach -2048 but positive ones only 2047, hence the limits
                // 20.48 and 20.47.
                if (value < 0) {
                    max = (-1D)*value;
                    limit = 20.48;
                }
                else {
                    max = value;
                    limit = 20.47;
                }
                // Exponent: number of halvings needed to fit the magnitude into the mantissa range
                for (double scaled = max; scaled > limit; scaled = scaled / 2.0D) {
                    exp = exp + 1;
                }
                // Trace for 21.0: 21 > 20.47 once, so exp = 1 and the mantissa is round(21 / 0.02)
                // = 1050 = 10000011010, which later gives 0 0001 10000011010 = 0x0C1A.
                String mantissaTmp = Long.toBinaryString(Math.round(max / (Math.pow(2.0, exp) * 0.01)));
                StringBuilder mantissaBin = new StringBuilder(mantissaTmp);
                // Padding to 12 bits puts the mantissa's sign at index 0, where the substring
                // below reads it.
                while (mantissaBin.length() < 12) { mantissaBin.insert(0, "0"); }
                String mantissaStr = String.valueOf(mantissaBin);
                // For -1.0 the mantissa 100 = 000001100100 inverts to 111110011011, and adding one
                // gives 111110011100, so the code is 1 0000 11110011100 = 0x879C. A negative value
                // whose mantissa rounds to 0 skips this and encodes as zero.
                if (value < 0 && Long.parseLong(mantissaStr, 2) != 0) {
                    // Negates the 12-bit mantissa by inverting the bits and adding one, which
                    // sets bit 11 for every negative value that does not round to 0.
                    mantissaStr = Long.toBinaryString(Long.parseLong(mantissaStr.replaceAll("0","-").replaceAll("1","0").replaceAll("-","1"), 2)+1);
                }
                String exponentTmp = Long.toBinaryString(exp);
                StringBuilder exponentBin = new StringBuilder(exponentTmp);
                // The exponent is written as four bits between the sign bit and the mantissa.
                while (exponentBin.length() < 4) { exponentBin.insert(0, "0"); }
                String exponentStr = String.valueOf(exponentBin);
                // After negation the mantissa's top bit is the sign; its other 11 bits follow the
                // exponent.
                String signStr = mantissaStr.substring(0,1);
                String floatStr = signStr + exponentStr + mantissaStr.substring(1,12);
                return Long.parseLong(floatStr,2);
            default:
                return 0;
        }
    }

    /**
     * Type 0 returns the value as text; type 1 reads the low 16 bits as a signed short, e.g. 65535
     * -> "-1"; type 2 decodes the 16-bit float. mode is the significant-digit count for %g and is
     * used only when roundFormat is true.
     */
    public String longSixteenBitsValueToString(long value, int type, int mode,  boolean roundFormat){
        int result;
        StringBuilder floatBits;
        String signStr;
        String exponentStr;
        int exponent;
        int mantissa;
        double valueToShow;

        switch (type){
            case 0:
                return String.valueOf(value);
            case 1:
                result = (int)value;
                return String.valueOf((short)result);
            case 2:
                result = (int)value;

                // Padding to 16 characters fixes the positions: sign at 0, exponent at 1..4,
                // mantissa at 5..15.
                floatBits = new StringBuilder(Integer.toBinaryString(result));
                while (floatBits.length() < 16) { floatBits.insert(0, "0"); }
                signStr = floatBits.substring(0,1);
                exponentStr = floatBits.substring(1,5);
                // Putting the sign bit back in front of the 11 mantissa bits rebuilds the 12-bit
                // two's complement mantissa.
                floatBits = new StringBuilder(signStr + floatBits.substring(5, 16));
                exponent = Integer.valueOf(exponentStr,2);
                //Find two's complement of mantissa with sign = 1:
                if (signStr.equals("1")) {
                    String floatBitsTmp = floatBits.toString();
                    floatBits = new StringBuilder();
                    for (int i=0;i<floatBitsTmp.length();i++){
                        floatBits.append(floatBitsTmp.charAt(i) == '0' ? "1" : "0");
                    }
                }


                mantissa = Integer.valueOf(floatBits.toString(),2);
                // For negatives, the inverted bits plus one give the magnitude, e.g. 0x879C:
                // exponent 0, inverted 000001100011 = 99, (99+1) × 0.01 = 1.0, shown as "-1". The
                // sign is added as text, so valueToShow stays non-negative.
                if (signStr.equals("1")) { valueToShow = (mantissa+1) * 0.01 * round2(Math.pow(2.0, exponent)); }
                else { valueToShow = mantissa * 0.01 * round2(Math.pow(2.0, exponent)); }
                signStr = signStr.equals("0") ? "" : "-";

                if (roundFormat) {
                    // US locale keeps a dot as the decimal point; the regex then drops trailing
                    // zeros and a bare dot before an exponent or the end, e.g. "21.0000" -> "21"
                    // and "2.10000e+05" -> "2.1e+05".
                    String s = String.format(Locale.US, "%." + mode + "g", valueToShow);
                    if (s.contains("."))
                        s = s.replaceFirst("\\.?0+(e|$)", "$1");
                    return signStr + s;
                }
                else return signStr + String.valueOf(valueToShow).replaceFirst("\\.?0+(e|$)", "$1");

            default:
                return "0";
        }
    }

    public boolean isSixTeenBitsValueValid(double value, int type){
        if (value != value ) { return false; }
        switch (type){
            case 0:
                return Math.round(value) >= 0 && Math.round(value) <= 65535L;
            case 1:
                return Math.round(value) >= -32768L && Math.round(value) <= 32767L;
            case 2:
                // The bounds are the extreme codes: 2047 × 0.01 × 2^15 = 670760.96 and -2048 ×
                // 0.01 × 2^15 = -671088.64.
                return value >= -671088.64 && value <= 670760.96 ;
            default:
                return false;
        }
    }

    /**
     * Returns the step between neighbouring values at this code's exponent, 0.01 × 2^exponent,
     * e.g. exponent 1 gives 0.02; sign and mantissa bits are ignored.
     */
    public double float16KNXNextUP(long value){
        int result = (int) value;

        StringBuilder floatBits = new StringBuilder(Integer.toBinaryString(result));
        while (floatBits.length() < 16) { floatBits.insert(0, "0"); }
        String exponentStr = floatBits.substring(1,5);
        int exponent = Integer.valueOf(exponentStr,2);
        return  Math.pow(2.0, exponent) * 0.01;
    }

    public double longThirtyTwoBitsValueToDouble(long value, int type){
        return Double.parseDouble(longThirtyTwoBitsValueToString(value, type, 0, false));
    }

    /**
     * Type 1 adds 2^32 to negatives, e.g. -1 -> 4294967295. Type 2 stores the IEEE 754
     * single-precision bits of the value narrowed to float, masked so the long stays non-negative,
     * e.g. 1.0 -> 0x3F800000.
     */
    public long doubleThirtyTwoBitsValueToLong(double value, int type){
        switch (type){
            case 0:
                return Math.round(value);
            case 1:
                if (Math.round(value) < 0) return Math.round(value) + 4294967296L;
                else return Math.round(value);
            case 2:
                return (long)Float.floatToRawIntBits((float)value) & 0xffffffffL;
            default:
                return 0;
        }
    }

    /**
     * Type 1 reads the low 32 bits as a signed int, e.g. 4294967295 -> -1; type 2 reads them as
     * float bits.
     */
    public String longThirtyTwoBitsValueToString(long value, int type, int mode,  boolean roundFormat){
        String s;
        switch (type){
            case 0:
                if (roundFormat){
                    // The cast to double is needed because %g accepts only floating-point
                    // arguments and throws for a Long.
                    s = String.format(Locale.US, "%." + mode + "g", (double) value);
                    if (s.contains("."))
                        s = s.replaceFirst("\\.?0+(e|$)", "$1");
                    return s;
                }
                else {
                    return String.valueOf(value);
                }
            case 1:
                if (roundFormat) {
                    s = String.format(Locale.US, "%." + mode + "g",(double) (int)value);
                    if (s.contains("."))
                        s = s.replaceFirst("\\.?0+(e|$)", "$1");
                    return s;
                }
                else {
                    return String.valueOf((int)value);
                }
            case 2:
                float valueToShow = Float.intBitsToFloat((int)value);
                if (roundFormat){
                    s = String.format(Locale.US, "%." + mode + "g", valueToShow);
                    // Only zeros before the exponent marker are stripped, never the exponent's own.
                    if (s.contains("."))
                        s = s.replaceFirst("^([^e]*?)\\.?0+(e|$)", "$1$2");
                    return s;
                }
                else {
                    // Float's own text uses an uppercase E, hence this pattern, e.g. "1.0E10" ->
                    // "1E10" and "2.5" stays "2.5".
                    return String.valueOf(valueToShow).replaceFirst("^([^E]*?)\\.?0+(E|$)", "$1$2");
                }
            default:
                return "0";
        }
    }

    public boolean isThirtyTwoBitsValueValid(double value, int type){
        switch (type){
            case 0:
                return Math.round(value) >= 0 && Math.round(value) <= 4294967295L;
            case 1:
                return Math.round(value) >= -2147483648L && Math.round(value) <= 2147483647L;
            case 2:
                // Every double passes for the float type, whatever its magnitude.
                return true;
            default:
                return false;
        }
    }

    /**
     * Moves to the adjacent float through the raw bits: for a positive value adding 1 grows it,
     * for a negative value subtracting 1 shrinks its magnitude, so both move up. Either zero gives
     * the smallest positive subnormal; NaN and +infinity come back unchanged.
     */
    public float nextUp(float f) {
        if (Float.isNaN(f) || f == Float.POSITIVE_INFINITY) { return f; }
        if (f==0.0f) { return Float.MIN_VALUE; }
        else { return Float.intBitsToFloat(Float.floatToRawIntBits(f)+(f>0.0f?+1:-1)); }
    }

    /**
     * Mirror of nextUp: either zero gives the smallest negative subnormal; NaN and -infinity come
     * back unchanged.
     */
    public float nextDown(float f) {
        if (Float.isNaN(f) || f == Float.NEGATIVE_INFINITY) { return f; }
        if (f==0.0f) { return -Float.MIN_VALUE; }
        else { return Float.intBitsToFloat(Float.floatToRawIntBits(f)+(f>0.0f?-1:+1)); }
    }

    /**
     * Each grapheme cluster adds the first byte of its ISO-8859-1 encoding, so a cluster with no
     * Latin-1 mapping becomes '?' (3F), and a base letter with a combining mark keeps only the
     * base.
     */
    public String stringToHexString(String value) {
        BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(value);
        int start = it.first();
        StringBuilder hexString = new StringBuilder();

        for (int end = it.next(); end != BreakIterator.DONE; start = end, end = it.next()) {
            String character = value.substring(start, end);
            byte[] bytes = character.getBytes(StandardCharsets.ISO_8859_1);
            long intCharacter = bytes[0] & 0xff;

            // Filter out control characters as well as some others
            if (intCharacter >= 0x00 && intCharacter <= 0x1f ||
                    intCharacter >= 0x7f && intCharacter <= 0xa0 ||
                    intCharacter == 0xad)
                continue;
            hexString.append(longValueToHexStringTwoDigit(intCharacter));
        }

        // More than 14 kept bytes returns a fixed 28-digit string instead of truncating.
        if (hexString.length() > 28) return "4572726F72000000000000000000";

        // Pads to 28 digits, e.g. "Hi" -> "4869" plus 24 zeros; empty text gives 28 zeros.
        int rest = 28 - hexString.length();
        for (int i=0; i<rest; i++) hexString.append('0');

        return hexString.toString();
    }

    public String hexStringToString (String hexString) {
        // The lookahead split yields one string per character.
        ArrayList<String> chunksList = new ArrayList<>(Arrays.asList(hexString.split("(?!^)")));

        // Only exactly 28 hex digits are accepted; any other length gives "Error".
        if (chunksList.size() != 28) return "Error";

        ArrayList<Byte> bytesList = new ArrayList<>();
        for (int i=0;i<chunksList.size();i=i+2) {
            // A pair that is not hex makes hexStringToLong throw NumberFormatException.
            long intCharacter = hexStringToLong(chunksList.get(i) + chunksList.get(i+1));

            // Filter out control characters as well as some others
            if (intCharacter >= 0x00 && intCharacter <= 0x1f ||
                    intCharacter >= 0x7f && intCharacter <= 0xa0 ||
                    intCharacter == 0xad)
                continue;

            bytesList.add((byte)intCharacter);
        }

        byte[] bytes = new byte[bytesList.size()];
        for (int i=0;i<bytesList.size();i++) bytes[i] = bytesList.get(i);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * True when the text has at most 14 grapheme clusters and every cluster passes the check.
     * Without latin1, a cluster must encode to one byte in the platform default charset. With
     * latin1, it fails only if it is multi-byte there and also has no Latin-1 mapping ('?').
     */
    public boolean isTextValueValid(String value, boolean latin1) {
        BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(value);
        int start = it.first();
        int length = 0;

        // length grows in the loop update, so it ends as the cluster count; empty text passes.
        for (int end = it.next(); end != BreakIterator.DONE; start = end, end = it.next(), length++) {
            String character = value.substring(start, end);

            byte[] bytes = character.getBytes();
            if (latin1) {
                int intCharacter = character.getBytes(StandardCharsets.ISO_8859_1)[0] & 0xff;
                if (bytes.length != 1 && intCharacter == 63) return false;
            } else {
                if (bytes.length != 1) return false;
            }
        }
        return length <= 14;
    }


    /**
     * Uses the same per-cluster test as isTextValueValid, but puts "♦" in place of each failing
     * cluster and has no 14-cluster limit.
     */
    public String replaceUncodableCharacters (String value, boolean latin1) {
        BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(value);
        int start = it.first();
        StringBuilder textString = new StringBuilder();

        for (int end = it.next(); end != BreakIterator.DONE; start = end, end = it.next()) {
            String character = value.substring(start, end);

            byte[] bytes = character.getBytes();
            if (latin1) {
                int intCharacter = character.getBytes(StandardCharsets.ISO_8859_1)[0] & 0xff;
                if (bytes.length != 1 && intCharacter == 63)
                    textString.append("♦");
                else
                    textString.append(character);

            } else {

                if (bytes.length != 1)
                    textString.append("♦");
                else
                    textString.append(character);

            }
        }
        return textString.toString();
    }

    /**
     * Temperatures use the 16-bit float of type 2.
     */
    public double longTemperatureValueToDouble(long value){
        return longSixteenBitsValueToDouble(value, 2);
    }

    public long doubleTemperatureValueToLong(double value){
        return doubleSixteenBitsValueToLong(value, 2);
    }

    /**
     * true uses Constants.MAX_DIGITS.get(2) significant digits, otherwise 10; the zero trimming
     * still shows 21.0 as "21".
     */
    public String longTemperatureValueToString(long value, boolean showMinimumDigits){
        if (showMinimumDigits) {
            return longSixteenBitsValueToString(value, 2, Constants.MAX_DIGITS.get(2), true);
        } else {
            return longSixteenBitsValueToString(value, 2, 10, true);
        }
    }

    /**
     * Maps raw 0..255 onto 0..100 in whole numbers, e.g. 128 -> 50.196 -> 50.
     */
    public double longPercentValueToDouble(long value){
        return round0(value * 100D / 255D);
    }

    /**
     * Rounds the input first, then scales: 50 -> 127.5 -> 128, which decodes back to 50.
     */
    public long doublePercentValueToLong(double value){
        return Math.round(round0(value)*255D/100D);
    }

    /**
     * Same scaling, rounded half up by %.0f straight into text.
     */
    public String longPercentValueToString(long value){
        return String.format(Locale.US, "%.0f", (value * 100D / 255D));
    }

    /**
     * Accepts any value that rounds into 0..100, e.g. 100.4 passes and -0.6 rounds to -1 and
     * fails.
     */
    public boolean isPercentValueValid(double value) {
        return round0(value) >= 0 && round0(value) <= 100;
    }

    /**
     * E.g. 128 -> 180.7 -> 181, and doubleAngleValueToLong maps 181 -> 128.2 -> 128.
     */
    public double longAngleValueToDouble(long value){
        return round0(value * 360D/255D);
    }

    public long doubleAngleValueToLong(double value){
        return Math.round(round0(value)*255D/360D);
    }

    public String longAngleValueToString(long value){
        return String.format(Locale.US, "%.0f", (value * 360D/255D));
    }

    public boolean isAngleValueValid(double value) {
        return round0(value) >= 0 && round0(value) <= 360;
    }

    /**
     * All three types share the 16-bit float maximum 670760.96; only the lower bound depends on
     * type, and type 2 rejects negatives.
     */
    public boolean isTemperatureValueValid(double value, int type) {
        switch (type) {
            case 0:
                return value >= -273.15 && value <= 670760.96;
            case 1:
                return value >= -459.67 && value <= 670760.96;
            case 2:
                return  value >= 0 && value <= 670760.96;
            default:
                return false;
        }
    }

    /**
     * %.0f rounds half up, e.g. 2.5 -> "3", and the text is parsed back into a double.
     */
    public double round0(double value)  {
        return Double.parseDouble(String.format(Locale.US, "%.0f", value));
    }

    private Double round2(Double value) {
        // Building from the text form makes the two-place HALF_UP rounding act on the decimal
        // digits shown.
        BigDecimal d = new BigDecimal(value.toString());
        d = d.setScale(2, RoundingMode.HALF_UP);
        return d.doubleValue();
    }

    /**
     * Each pair of hex digits becomes one byte, e.g. "FF" -> 255 -> (byte)-1. Odd length is logged
     * with the input and then rejected; digits that are not hex throw NumberFormatException.
     */
    byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            Logger.getInstance().errorPrint(TAG, "hexStringToByteArray", hex);
            throw new IllegalArgumentException("Input string must contain an even number of characters");
        }

        byte[] result = new byte[hex.length() / 2];

        char[] enc = hex.toCharArray();

        for (int i = 0; i < enc.length; i += 2) {

            StringBuilder curr = new StringBuilder();

            curr.append(enc[i]).append(enc[i + 1]);

            result[i / 2] = (byte) Integer.parseInt(curr.toString(), 16);
        }

        return result;

    }

    /**
     * Converts an array of bytes into a hexString.
     *
     * @param byteBuffer : the byteArray to convert.
     * @return a string representing the hexString of the byte array.
     */
    public String byteArrayToHexString(byte[] byteBuffer) {

        char[] buffer = new char[byteBuffer.length * 2];

        int i, j, n;
        for (i = 0; i < byteBuffer.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 gives n = 255 and "FF"; >>> 4
            // takes the high nibble and & 0x0F the low one.
            n = byteBuffer[i] & 0xFF;
            j = i * 2;
            buffer[j] = hexArray[n >>> 4];
            buffer[j + 1] = hexArray[n & 0x0F];
        }
        return new String(buffer);
    }

    /**
     * Uppercase digits indexed by nibble value.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
}
