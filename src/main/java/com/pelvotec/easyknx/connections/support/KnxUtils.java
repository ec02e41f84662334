/*
 * Builds and reads KNX IP frames as uppercase hex strings, two characters per byte. The get*Packet
 * methods join a fixed 0610 prefix, a service code, a length field and a body; endpoint fields
 * come from IpUtils, channel and sequence strings from the caller, who can form the sequence with
 * sequenceInString. Incoming frames are first classified by an eight-character prefix, then
 * tunnelling frames are read at fixed character positions shifted by the extra length found at
 * characters 22 to 23. Group addresses convert between slash text and one int packed with 0x0800
 * and 0x0100 multipliers.
 */
package com.pelvotec.easyknx.connections.support;

import com.pelvotec.easyknx.connections.config.KnxValues;
import com.pelvotec.easyknx.connections.model.KnxData;
import com.pelvotec.easyknx.models.KNXControl;

/**
 * Singleton with no instance fields; all frame pieces are constants or arguments.
 */
public class KnxUtils {

    private static KnxUtils instance = new KnxUtils();

    public static KnxUtils getInstance() {
        return instance;
    }

    private KnxUtils() {}

    public String sequenceInString(int sequenceCount) {
        // The length fields of the ACK and data frames add up only when this sequence string is
        // two characters.
        return Convert.getInstance().longValueToHexStringTwoDigit(sequenceCount);
    }



    //region Address groups and packet types
    public int freeAddressGroupToHex(String freeAddressGroup) {
        String SLASH = "/";
        String[] levelAddressGroup = freeAddressGroup.split(SLASH);
        int value = 0;
        value += Integer.parseInt(levelAddressGroup[0]);
        return value;
    }

    /* two level without bits */
    public int twoLevelAddressGroupToHex(String twoLevelAddressGroup) {
        String SLASH = "/";
        String[] levelAddressGroup = twoLevelAddressGroup.split(SLASH);
        int MAIN_GROUP_VALUE = 0x0800;
        int value = 0;
        // Main group times 2048 plus the second part: "1/5" gives 2048 + 5 = 2053. Ranges are not
        // checked here; IpUtils keeps the parts within their fields.
        value += Integer.parseInt(levelAddressGroup[0]) * MAIN_GROUP_VALUE;
        value += Integer.parseInt(levelAddressGroup[1]);
        return value;
    }

    /* three level without bits */
    public int threeLevelAddressGroupToHex(String threeLevelAddressGroup) {
        String SLASH = "/";
        String[] levelAddressGroup = threeLevelAddressGroup.split(SLASH);
        int MAIN_GROUP_VALUE = 0x0800;
        int MIDDLE_GROUP_VALUE = 0x0100;
        int value = 0;
        // "1/2/3" gives 1 * 2048 + 2 * 256 + 3 = 2563.
        value += Integer.parseInt(levelAddressGroup[0]) * MAIN_GROUP_VALUE;
        value += Integer.parseInt(levelAddressGroup[1]) * MIDDLE_GROUP_VALUE;
        value += Integer.parseInt(levelAddressGroup[2]);
        return value;
    }

    public String intAddressGroupToFree(int hex) {
        return String.valueOf(hex);
    }

    public String intAddressGroupToTwoLevel(int hex) {
        String SLASH = "/";
        int MAIN_GROUP_VALUE = 0x0800;
        // Integer division takes the main group and the remainder is the rest: 2053 / 2048 = 1,
        // 2053 - 2048 = 5, giving "1/5".
        int mainGroup = hex / MAIN_GROUP_VALUE;
        int middleGroup = hex - (mainGroup * MAIN_GROUP_VALUE);
        return mainGroup + SLASH + middleGroup;
    }

    public String intAddressGroupToThreeLevel(int hex) {
        String SLASH = "/";
        int MAIN_GROUP_VALUE = 0x0800;
        int MIDDLE_GROUP_VALUE = 0x0100;
        // Two divisions reverse the packing: 2563 gives main 1, rest 515, middle 515 / 256 = 2,
        // last 515 - 512 = 3, so "1/2/3".
        int mainGroup = hex / MAIN_GROUP_VALUE;
        int restMainGroup = hex - (mainGroup * MAIN_GROUP_VALUE);
        int middleGroup = restMainGroup / MIDDLE_GROUP_VALUE;
        int freeGroup = restMainGroup - (middleGroup * MIDDLE_GROUP_VALUE);
        return mainGroup + SLASH + middleGroup + SLASH + freeGroup;
    }


    /* Tipo de mensaje recibido */

    private static final String SEARCH_HEADER               = "000E";
    /**
     * Each length constant below equals the byte count of the frame built with it; the builders
     * show the sums.
     */
    private static final String DESCRIPTION_HEADER          = "000E";

    private static final String CONNECT_HEADER              = "001A";
    private static final String CRI                         = "04040200";

    private static final String TUNNELLING_HEADER           = "000A";
    private static final String TUNNELLING_BODY_START       = "04";
    private static final String TUNNELLING_BODY_END         = "00";

    private static final String DISCONNECT_REQUEST_HEADER   = "0008";

    /**
     * The is*Packet checks compare the whole argument with eight characters, so the caller must
     * pass exactly a frame's first eight hex characters; a full frame never matches.
     */
    public boolean isSearchResponsePacket(String data) {
        String type = KnxValues.KNX_IDENTIFIER + KnxValues.KNX_SEARCH_RESPONSE;
        return type.equals(data);
    }

    public boolean isDescriptionResponsePacket(String data) {
        String type = KnxValues.KNX_IDENTIFIER + KnxValues.KNX_DESCRIPTION_RESPONSE;
        return type.equals(data);
    }

    public boolean isConnectResponsePacket(String data) {
        String type = KnxValues.KNX_IDENTIFIER + KnxValues.KNX_CONNECT_RESPONSE;
        return type.equals(data);
    }

    public boolean isConnectionResponsePacket(String data) {
        String type = KnxValues.KNX_IDENTIFIER + KnxValues.KNX_CONNECTIONSTATE_RESPONSE;
        return type.equals(data);
    }

    public boolean isTunnellingPacket(String data) {
        String type = KnxValues.KNX_IDENTIFIER + KnxValues.KNX_TUNNELLING;
        return type.equals(data);
    }

    public boolean isACKResponsePacket(String data) {
        String type = KnxValues.KNX_IDENTIFIER + KnxValues.KNX_ACK;
        return type.equals(data);
    }

    public boolean isDisconnectResponsePacket(String data) {
        String type = KnxValues.KNX_IDENTIFIER + KnxValues.KNX_DISCONNECT_RESPONSE;
        return type.equals(data);
    }

    public boolean isDisconnectRequestPacket(String data) {
        String type = KnxValues.KNX_IDENTIFIER + KnxValues.KNX_DISCONNECT_REQUEST;
        return type.equals(data);
    }

    //endregion

    //region SearchState

    public String getSearchStatePacket() {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_SEARCH_REQUEST;

        // The HPAI is 0801, eight address characters and four port characters, 16 in all; with 12
        // for type, service and length the frame is 28 characters, 14 bytes, matching 000E.
        String hpai = KnxValues.KNX_HEADER_HPAI +
                IpUtils.getInstance().getMyIpInHex() +
                IpUtils.getInstance().getMyPortToReceive();

        /* data -> type + service + header + hpai */
        return type +
                service +
                SEARCH_HEADER +     /* 000E */
                hpai;
    }
    //endregion

    //region DescriptionState

    public String getDescriptionStatePacket() {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_DESCRIPTION_REQUEST;

        String hpai = KnxValues.KNX_HEADER_HPAI +
                IpUtils.getInstance().getMyIpInHex() +
                IpUtils.getInstance().getMyPortToReceive();

        // Same layout and length as the search frame; only the service code differs.
        return type +
                service +
                DESCRIPTION_HEADER +    /* 000E */
                hpai;
    }

    //endregion

    //region ConnectState

    public String getConnectStatePacket() {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_CONNECT_REQUEST;

        String hpai = KnxValues.KNX_HEADER_HPAI +
                IpUtils.getInstance().getMyIpInHex() +
                IpUtils.getInstance().getMyPortToReceive();

        // The same HPAI is written twice, then CRI: 12 + 32 + 8 = 52 characters, 26 bytes,
        // matching 001A.
        String data = hpai + hpai;
        String context = data + CRI;

        return type +
                service +
                CONNECT_HEADER +    /* 001A */
                context;
    }

    //endregion

    //region ConnectionState

    public String getConnectionStatePacket(String channel) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_CONNECTIONSTATE_REQUEST;

        // With a two-character channel the frame is 12 + 2 + 2 + 16 = 32 characters, 16 bytes,
        // matching 0010.
        String context = channel +
                "000801" +
                IpUtils.getInstance().getMyIpInHex() +
                IpUtils.getInstance().getMyPortToReceive();

        return type +
                service +
                CONNECTION_HEADER +    /* 0010 */
                context;
    }

    /**
     * Declared below its use; as a static constant it is set before any instance method runs.
     */
    private static final String CONNECTION_HEADER = "0010";

    //endregion

    //region ACK

    public String getACKPacket(String channel, String sequenceInString) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_ACK;

        // 04, channel, sequence and 00 make 8 characters, so 20 in all, 10 bytes, matching 000A.
        String context = TUNNELLING_BODY_START +
                channel +
                sequenceInString +
                TUNNELLING_BODY_END;

        return type +
                service +
                TUNNELLING_HEADER +  /* 000A */
                context;
    }

    //endregion

    //region DisconnectState

    public String getDisconnectStatePacket(String channel) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_DISCONNECT_REQUEST;

        // Body identical to getConnectionStatePacket; only the service code differs.
        String context = channel +
                "000801" +
                IpUtils.getInstance().getMyIpInHex() +
                IpUtils.getInstance().getMyPortToReceive();

        return type +
                service +
                DISCONNECT_HEADER +    /* 0010 */
                context;
    }

    public String getDisconnectResponsePacket(String channel) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_DISCONNECT_RESPONSE;

        // Channel plus 00 gives 12 + 4 = 16 characters, 8 bytes, matching 0008.
        String context = channel + DISCONNECT_BODY;

        return type +
                service +
                DISCONNECT_REQUEST_HEADER +    /* 0008 */
                context;
    }


    private static final String DISCONNECT_BODY = "00";
    private static final String DISCONNECT_HEADER = "0010";

    //endregion

    //region SendBit

    public String getOneBitDataPacket(KnxData knxData, String channel, String sequenceInString, boolean isStatus) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_TUNNELLING;

        // After the 12-character header come 04, channel and sequence (6), SEND_BODY (14), the
        // destination address (4) and the one-bit body (5): 41 characters, so the value must be
        // one hex character to reach 42, 21 bytes, matching 0015. isStatus picks the status
        // forwarding address instead of the group address.
        String context = TUNNELLING_BODY_START +
                channel +
                sequenceInString +
                SEND_BODY +
                (isStatus
                        ? Convert.getInstance().longValueToHexStringFourDigit(knxData.getKnxItem().getStatusForwardingGroupAddress())
                        : Convert.getInstance().longValueToHexStringFourDigit(knxData.getKnxItem().getGroupAddress())) /* DESTINATION_ADDRESS */ +
                SEND_ONE_BIT_DATA_BODY +
                knxData.getValue();

        return type +
                service +
                SEND_ONE_BIT_DATA_HEADER +  /* 0015 */
                context;
    }

    //endregion

    //region Send

    public String getFourBitsDataPacket(KnxData knxData, String channel, String sequenceInString) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_TUNNELLING;

        // Reuses the one-bit body and length, so this value must also be one hex character.
        String context = TUNNELLING_BODY_START +
                channel +
                sequenceInString +
                SEND_BODY +
                Convert.getInstance().longValueToHexStringFourDigit(knxData.getKnxItem().getGroupAddress()) + /* DESTINATION_ADDRESS */
                SEND_ONE_BIT_DATA_BODY + /* 4 bits, 1 byte*/
                knxData.getValue();

        return type +
                service +
                SEND_ONE_BIT_DATA_HEADER +  /* 0015 */
                context;
    }

    public String getEightBitsDataPacket(KnxData knxData, String channel, String sequenceInString) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_TUNNELLING;

        // The six-character body makes 42 before the value, so a two-character value gives 44
        // characters, 22 bytes, matching 0016.
        String context = TUNNELLING_BODY_START +
                channel +
                sequenceInString +
                SEND_BODY +
                Convert.getInstance().longValueToHexStringFourDigit(knxData.getKnxItem().getGroupAddress()) + /* DESTINATION_ADDRESS */
                SEND_EIGHT_BITS_DATA_BODY + /* 8 bits, 1 byte*/
                knxData.getValue();

        return type +
                service +
                SEND_EIGHT_BITS_DATA_HEADER +  /* 0016 */
                context;
    }

    public String getSixTeenBitsDataPacket(KnxData knxData, String channel, String sequenceInString) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_TUNNELLING;

        // A four-character value gives 46 characters, 23 bytes, matching 0017.
        String context = TUNNELLING_BODY_START +
                channel +
                sequenceInString +
                SEND_BODY +
                Convert.getInstance().longValueToHexStringFourDigit(knxData.getKnxItem().getGroupAddress()) + /* DESTINATION_ADDRESS */
                SEND_SIX_TEEN_BITS_DATA_BODY + /* 16 bits, 2 byte*/
                knxData.getValue();

        return type +
                service +
                SEND_SIX_TEEN_BITS_DATA_HEADER +  /* 0017 */
                context;
    }

    public String getTwentyFourBitsDataPacket(KnxData knxData, String channel, String sequenceInString) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_TUNNELLING;

        // A six-character value gives 48 characters, 24 bytes, matching 0018.
        String context = TUNNELLING_BODY_START +
                channel +
                sequenceInString +
                SEND_BODY +
                Convert.getInstance().longValueToHexStringFourDigit(knxData.getKnxItem().getGroupAddress()) + /* DESTINATION_ADDRESS */
                SEND_TWENTY_FOUR_BITS_DATA_BODY + /* 24 bits, 3 byte*/
                knxData.getValue();

        return type +
                service +
                SEND_TWENTY_FOUR_BITS_DATA_HEADER +  /* 0018 */
                context;
    }

    public String getThirtyTwoBitsDataPacket(KnxData knxData, String channel, String sequenceInString) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_TUNNELLING;

        // An eight-character value gives 50 characters, 25 bytes, matching 0019.
        String context = TUNNELLING_BODY_START +
                channel +
                sequenceInString +
                SEND_BODY +
                Convert.getInstance().longValueToHexStringFourDigit(knxData.getKnxItem().getGroupAddress()) + /* DESTINATION_ADDRESS */
                SEND_THIRTY_TWO_BITS_DATA_BODY + /* 32 bits, 4 byte*/
                knxData.getValue();

        return type +
                service +
                SEND_THIRTY_TWO_BITS_DATA_HEADER +  /* 0019 */
                context;
    }

    public String getOneHundredTwelveBitsDataPacket(KnxData knxData, String channel, String sequenceInString) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_TUNNELLING;

        // A 28-character value gives 70 characters, 35 bytes, matching 0023.
        String context = TUNNELLING_BODY_START +
                channel +
                sequenceInString +
                SEND_BODY +
                Convert.getInstance().longValueToHexStringFourDigit(knxData.getKnxItem().getGroupAddress()) + /* DESTINATION_ADDRESS */
                SEND_ONE_HUNDRED_TWELVE_BITS_DATA_BODY + /* 112 bits, 14 byte*/
                knxData.getValue();

        return type +
                service +
                SEND_ONE_HUNDRED_TWELVE_BITS_DATA_HEADER +  /* 0023 */
                context;
    }


    /**
     * Fills characters 18 to 31 of every data frame, which puts 11 at 20 to 21, read by
     * isTunnellingRequest_ind and _con, and 00 at 22 to 23, which additionalInfoOffset reads as
     * zero.
     */
    private static final String SEND_BODY                                       = "001100BCE00000";

    private static final String SEND_ONE_BIT_DATA_HEADER                        = "0015";
    /**
     * Each data body starts with 01, 02, 03, 04, 05 or 0F at characters 36 to 37; the
     * is*DataPacket readers test the second of those.
     */
    private static final String SEND_ONE_BIT_DATA_BODY                          = "01008";
    private static final String SEND_EIGHT_BITS_DATA_HEADER                     = "0016";
    private static final String SEND_EIGHT_BITS_DATA_BODY                       = "020080";
    private static final String SEND_SIX_TEEN_BITS_DATA_HEADER                  = "0017";
    private static final String SEND_SIX_TEEN_BITS_DATA_BODY                    = "030080";
    private static final String SEND_TWENTY_FOUR_BITS_DATA_HEADER               = "0018";
    private static final String SEND_TWENTY_FOUR_BITS_DATA_BODY                 = "040080";
    private static final String SEND_THIRTY_TWO_BITS_DATA_HEADER                = "0019";
    private static final String SEND_THIRTY_TWO_BITS_DATA_BODY                  = "050080";
    private static final String SEND_ONE_HUNDRED_TWELVE_BITS_DATA_HEADER        = "0023";
    private static final String SEND_ONE_HUNDRED_TWELVE_BITS_DATA_BODY          = "0F0080";


    /**
     * Status requests keep the 0015 length: 36 + 6 = 42 characters, 21 bytes, with no value
     * appended.
     */
    private static final String STATUS_REQUEST_DATA_BODY                        = "010000";

    //endregion

    //region Indication

    public boolean isTunnellingRequest_ind(String packet) {
        // Characters 20 to 21 are the byte after the header and the 04, channel, sequence and 00
        // block; the length guard keeps substring from throwing.
        return packet.length() >= 22 && INDICATION.equals(packet.substring(20, 22));
    }

    public boolean isTunnellingRequest_con(String packet) {
        return packet.length() >= 22 && CONFIRMATION.equals(packet.substring(20, 22));
    }

    public boolean isWriteOrResponseIndication(String payload) {
        // Above 40 characters, the digit at offset+26 is read and, if above 7, the digit at
        // offset+40; the result is true only when that one is not 0. In a frame laid out like
        // those built here, these are the E of SEND_BODY's E0, 14, and the 8 of the data body, so
        // the result is true. Payloads of 27 to 40 characters always give false.
        if (payload.length() > 40) {
            int valueAdditional = additionalInfoOffset(payload);
            if (!hasData(payload, valueAdditional, 27)) {
                return false;
            }

            String codeOctet = payload.substring(valueAdditional + 26, valueAdditional + 27);
            int valueCode = Convert.getInstance().hexStringToInt(codeOctet);

            if (valueCode > 7) {
                if (!hasData(payload, valueAdditional, 41)) {
                    return false;
                }
                String value = payload.substring(valueAdditional + 40, valueAdditional + 41);
                if (!value.equals("0")) {
                    return true;
                }
            }
        } else if (payload.length() > 26) {
            int valueAdditional = additionalInfoOffset(payload);
            if (!hasData(payload, valueAdditional, 27)) {
                return false;
            }

            String codeOctet = payload.substring(valueAdditional + 26, valueAdditional + 27);
            int valueCode = Convert.getInstance().hexStringToInt(codeOctet);
        }
        return false;
    }

    /**
     * Doubles the byte at characters 22 to 23 to turn a byte count into characters, so 02 shifts
     * every later field by 4; under 24 characters it returns -1, which hasData rejects.
     */
    private int additionalInfoOffset(String payload) {
        if (payload.length() < 24) {
            return -1;
        }
        return Convert.getInstance().hexStringToInt(payload.substring(22, 24)) * 2;
    }

    /**
     * Guards every substring: true only for a valid offset and a payload of at least offset + end
     * characters, end being the exclusive index read next.
     */
    private boolean hasData(String payload, int valueAdditional, int end) {
        return valueAdditional >= 0 && payload.length() >= valueAdditional + end;
    }

    //endregion

    //region OneBit
    public boolean isOneBitDataPacket(String payload) {
        // Character offset+37 is the second character of the data body's first byte; each
        // is*DataPacket method tests it for its own digit, and short payloads give false.
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 38)) {
            return false;
        }

        String dptMain = payload.substring(valueAdditional + 37, valueAdditional + 38);
        if (dptMain.equals("1")) {
            return true;
        }

        return false;
    }

    public boolean isEightBitsDataPacket(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 38)) {
            return false;
        }

        String dptMain = payload.substring(valueAdditional + 37, valueAdditional + 38);
        if (dptMain.equals("2")) {
            return true;
        }

        return false;

    }

    public boolean isSixTeenBitsDataPacket(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 38)) {
            return false;
        }

        String dptMain = payload.substring(valueAdditional + 37, valueAdditional + 38);
        if (dptMain.equals("3")) {
            return true;
        }

        return false;    }

    public boolean isTwentyFourBitsDataPacket(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 38)) {
            return false;
        }

        String dptMain = payload.substring(valueAdditional + 37, valueAdditional + 38);
        if (dptMain.equals("4")) {
            return true;
        }

        return false;    }

    public boolean isThirtyTwoBitsDataPacket(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 38)) {
            return false;
        }

        String dptMain = payload.substring(valueAdditional + 37, valueAdditional + 38);
        if (dptMain.equals("5")) {
            return true;
        }

        return false;    }

    public boolean isOneHundredTwelveBitsDataPacket(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 38)) {
            return false;
        }

        String dptMain = payload.substring(valueAdditional + 37, valueAdditional + 38);
        // Matches only uppercase F, as written by the 112-bit body 0F0080.
        if (dptMain.equals("F")) {
            return true;
        }

        return false;    }

    /**
     * The single character at offset+41 follows the five-character one-bit body; a short payload
     * returns 0, the same as a real zero.
     */
    public long longOneBitFromData(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 42)) {
            return 0;
        }

        String valueNumber = payload.substring(valueAdditional + 41, valueAdditional + 42);

        return Convert.getInstance().hexStringToLong(valueNumber);
    }

    public long longEightBitsFromData(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 44)) {
            return 0;
        }

        // Multi-bit values start at offset+42, after the six-character body, and span 2, 4, 6 or 8
        // characters for 8, 16, 24 and 32 bits; short payloads return 0.
        String valueNumber = payload.substring(valueAdditional + 42, valueAdditional + 44);

        return Convert.getInstance().hexStringToLong(valueNumber);
    }

    public long longSixTeenBitsFromData(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 46)) {
            return 0;
        }

        String valueNumber = payload.substring(valueAdditional + 42, valueAdditional + 46);

        return Convert.getInstance().hexStringToLong(valueNumber);
    }

    public long longTwentyFourBitsFromData(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 48)) {
            return 0;
        }

        String valueNumber = payload.substring(valueAdditional + 42, valueAdditional + 48);

        return Convert.getInstance().hexStringToLong(valueNumber);
    }

    public long longThirtyTwoBitsFromData(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 50)) {
            return 0;
        }

        String valueNumber = payload.substring(valueAdditional + 42, valueAdditional + 50);

        return Convert.getInstance().hexStringToLong(valueNumber);
    }

    public String hexStringOneHundredTwelveBitsFromData(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 70)) {
            return "";
        }

        // The 28 characters are returned raw; an empty string means the payload was too short.
        return payload.substring(valueAdditional + 42, valueAdditional + 70);
    }

    public int intDestinationGroupAddressFromData(String payload) {
        int valueAdditional = additionalInfoOffset(payload);
        if (!hasData(payload, valueAdditional, 36)) {
            return 0;
        }

        // Characters 32 to 35 after the offset hold the address where the send methods write it;
        // short payloads give 0.
        String valueNumber = payload.substring(valueAdditional + 32, valueAdditional + 36);

        return Convert.getInstance().hexStringToInt(valueNumber);
    }

    public String getStatusRequest(KNXControl knxControl, String channel, String sequenceInString) {
        String type = KnxValues.KNX_IDENTIFIER;
        String service = KnxValues.KNX_TUNNELLING;

        // Laid out like getOneBitDataPacket in status mode, but STATUS_REQUEST_DATA_BODY replaces
        // the body and no value follows.
        String context = TUNNELLING_BODY_START +
                channel +
                sequenceInString +
                SEND_BODY +
                Convert.getInstance().longValueToHexStringFourDigit(knxControl.getStatusForwardingGroupAddress()) + /* DESTINATION_ADDRESS */
                STATUS_REQUEST_DATA_BODY;

        return type +
                service +
                SEND_ONE_BIT_DATA_HEADER +  /* 0015 */
                context;
    }

    //endregion

    private static final String INDICATION                                      = "29";
    private static final String CONFIRMATION                                    = "2E";

    private static final String SEND_BODY_START                                 = "04";
}
