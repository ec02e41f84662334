/*
 * Checks the value encodings behind the telegrams against fixed numbers. It covers the two-byte
 * float, signed values, the four-byte float, one-byte percent and angle values, text, and the
 * packing of group addresses into sixteen bits.
 */
package com.pelvotec.easyknx.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvotec.easyknx.connections.support.Convert;
import com.pelvotec.easyknx.connections.support.KnxUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The value conversions and addresses that the telegrams rest on. */
@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    private final Convert convert = Convert.getInstance();

    @Test
    public void twoByteFloatEncodesAndDecodesKnxValues() {
        // 21.5 is 2150 hundredths; that is over 2047, so exponent 1 halves it to a mantissa of
        // 1075 (0x433), and exponent 1 in bits 11–14 makes 0x0C33.
        assertEquals(0x0C33, convert.doubleSixteenBitsValueToLong(21.5, 2));
        // -3000 hundredths halves once to -1500; as a 12-bit two's-complement mantissa that is
        // 0xA24, which sets the sign bit, and exponent 1 gives 0x8A24.
        assertEquals(0x8A24, convert.doubleSixteenBitsValueToLong(-30, 2));
        assertEquals(-30.0, convert.longSixteenBitsValueToDouble(0x8A24, 2), 1e-9);
        assertEquals(21.5, convert.longTemperatureValueToDouble(convert.doubleTemperatureValueToLong(21.5)), 1e-9);
        assertTrue(convert.isSixTeenBitsValueValid(670760.96, 2));
        // The largest value is 2047 · 2^15 · 0.01 = 670760.96, so anything above it is rejected.
        assertFalse(convert.isSixTeenBitsValueValid(670761, 2));
    }

    @Test
    public void twoByteFloatOfATinyNegativeValueIsZeroNotTheMinimum() {
        // -0.004 rounds to zero hundredths and encodes as 0, not as a negative mantissa.
        assertEquals(0, convert.doubleSixteenBitsValueToLong(-0.004, 2));
        assertEquals(0.0, convert.longSixteenBitsValueToDouble(convert.doubleSixteenBitsValueToLong(-0.004, 2), 2), 1e-9);
        // -0.005 rounds away from zero, to -0.01.
        assertEquals(-0.01, convert.longSixteenBitsValueToDouble(convert.doubleSixteenBitsValueToLong(-0.005, 2), 2), 1e-9);
    }

    @Test
    public void signedValuesUseTwosComplement() {
        // -56 is stored as 256 − 56 = 200, and the second argument chooses between the signed and
        // unsigned reading.
        assertEquals(200, convert.doubleEightBitsValueToLong(-56, 1));
        assertEquals("-56", convert.longEightBitsValueToString(200, 1));
        assertEquals("200", convert.longEightBitsValueToString(200, 0));
        // A signed byte ends at 127, so 128 is rejected.
        assertFalse(convert.isEightBitsValueValid(128, 1));
        assertEquals(65535, convert.doubleSixteenBitsValueToLong(-1, 1));
        assertEquals("-1", convert.longSixteenBitsValueToString(65535, 1, 0, false));
        assertEquals(4294967295L, convert.doubleThirtyTwoBitsValueToLong(-1, 1));
        assertEquals(-1.5, convert.longThirtyTwoBitsValueToDouble(convert.doubleThirtyTwoBitsValueToLong(-1.5, 2), 2), 1e-9);
    }

    @Test
    public void fourByteFloatKeepsItsExponent() {
        // A round trip through four bytes keeps 1e10 to within 1.
        assertEquals(1e10, convert.longThirtyTwoBitsValueToDouble(convert.doubleThirtyTwoBitsValueToLong(1e10, 2), 2), 1);
        assertEquals("1.23457e+20", convert.longThirtyTwoBitsValueToString(convert.doubleThirtyTwoBitsValueToLong(1.234567e20, 2), 2, 6, true));
    }

    @Test
    public void percentAndAngleScaleToOneByte() {
        assertEquals(255, convert.doublePercentValueToLong(100));
        // 128 of 255 is 50.2 percent, and the string shows it as 50.
        assertEquals("50", convert.longPercentValueToString(128));
        assertFalse(convert.isPercentValueValid(101));
        assertEquals(255, convert.doubleAngleValueToLong(360));
        // 128 · 360 / 255 is about 180.7, so a tolerance of 1 is allowed.
        assertEquals(180.0, convert.longAngleValueToDouble(128), 1.0);
    }

    @Test
    public void textIsFourteenLatin1Bytes() {
        String hex = convert.stringToHexString("Hallo");
        // Text takes 14 bytes, 28 hex digits, and the unused bytes after "Hallo" are zero.
        assertEquals("48616C6C6F00000000000000000000".substring(0, 28), hex);
        assertEquals("Hallo", convert.hexStringToString(hex));
        // Fifteen characters do not fit into 14 bytes; encoding and decoding such text gives
        // "Error", and the value check rejects it.
        assertEquals("Error", convert.hexStringToString(convert.stringToHexString("fifteen letters")));
        assertFalse(convert.isTextValueValid("fifteen letters", false));
    }

    @Test
    public void groupAddressesPackIntoSixteenBits() {
        KnxUtils utils = KnxUtils.getInstance();
        // The levels take 5, 3 and 8 bits: 1·2048 + 2·256 + 3 = 2563.
        assertEquals(2563, utils.threeLevelAddressGroupToHex("1/2/3"));
        assertEquals("1/2/3", utils.intAddressGroupToThreeLevel(2563));
        // The two-level form has 5 and 11 bits: 1·2048 + 5 = 2053, and 0xFFFF splits into 31/2047.
        assertEquals(2053, utils.twoLevelAddressGroupToHex("1/5"));
        assertEquals("31/2047", utils.intAddressGroupToTwoLevel(0xFFFF));
        assertEquals("0A", utils.sequenceInString(10));
    }
}
