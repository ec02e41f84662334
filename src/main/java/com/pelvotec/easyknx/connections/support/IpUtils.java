/*
 * Network helpers for the KNX connection code: checks on IP and host strings, hex conversion of
 * dotted IPv4 addresses, a background host lookup that reports back on a chosen Looper, and
 * digit-and-range checks for ports and group addresses in free, two-level and three-level form.
 * getMyIpInHex and getMyPortToReceive read the shared Connection and UISupport singletons and
 * supply the endpoint fields that KnxUtils writes into its outgoing frames. The address validators
 * check the text first and then confirm the packed value through KnxUtils, so both classes rely on
 * the same slash-separated format.
 */
package com.pelvotec.easyknx.connections.support;

import android.os.Handler;
import android.os.Looper;

import com.pelvotec.easyknx.connections.connection.Connection;
import com.pelvotec.easyknx.connections.connection.ICompletionResult;
import com.pelvotec.easyknx.helpers.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Singleton reached through getInstance; it keeps no per-call state.
 */
public class IpUtils {

    private static final IpUtils instance = new IpUtils();

    private static final String TAG = "IpUtils";

    public static IpUtils getInstance() {
        return instance;
    }

    /**
     * %01X gives at least one uppercase hex digit with no padding, so ipToHex adds the leading
     * zero itself for octets under 16.
     */
    private static final String HEX_FORMAT = "%01X";

    private static final String HEX_ZERO = "00000000";
    private static final String ZERO = "0";

    private IpUtils() {}

    /**
     * InetAddress.getByName parses a literal address but looks up a host name, so resolvable names
     * also count as valid and the call may block; any failure is logged and returns false.
     */
    public boolean isValidIP(String remoteHost) {
        try {
            InetAddress inetAddress = InetAddress.getByName(remoteHost);
            return inetAddress != null;
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "isValidIP", e.getLocalizedMessage());
        }
        return false;
    }

    public boolean isMulticastIP(String remoteHost) {
        try {
            InetAddress inetAddress = InetAddress.getByName(remoteHost);
            return inetAddress.isMulticastAddress();
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "isMulticastIP", e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Unicast means: not multicast, not loopback and not 0.0.0.0.
     * */
    public boolean isUnicastIP(String remoteHost) {
        try {
            // Both addresses come from getByName so that equals compares them by value; a failure
            // in either lookup lands in the catch and returns false.
            InetAddress anyAddress = InetAddress.getByName("0.0.0.0");
            InetAddress unicastIP = InetAddress.getByName(remoteHost);
            if (unicastIP.isMulticastAddress() || unicastIP.isLoopbackAddress() || unicastIP.equals(anyAddress)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Logger.getInstance().errorPrint(TAG, "isUnicastIP", e.getLocalizedMessage());
        }
        return false;
    }


    //region Hex
    /* str -> C0A80256, output -> 192.168.2.86 */
    public String hexIpToDecimalPointIp(String str) {
        // Each pair of characters is one octet in base 16, e.g. C0 gives 192. At least eight hex
        // characters are needed and any beyond the eighth are ignored; shorter or non-hex input
        // throws from substring or parseLong, uncaught here.
        return Long.valueOf(Long.parseLong(str.substring(0, 2), 16)).toString()
                + "."
                + Long.valueOf(Long.parseLong(str.substring(2, 4), 16)).toString()
                + "."
                + Long.valueOf(Long.parseLong(str.substring(4, 6), 16)).toString()
                + "."
                + Long.valueOf(Long.parseLong(str.substring(6, 8), 16)).toString();
    }

    private static final String REGEX = "\\.";

    /* ip -> 0.0.0.0, output -> 00000000 */
    String ipToHex(String ip) {
        StringBuilder hex = new StringBuilder();

        // split takes a regular expression, so the dot is escaped; a bare dot would match every
        // character.
        String[] parts = ip.split(REGEX);
        int sizeParts = parts.length;
        // Fewer than four dotted parts, such as IPv6 text, gives eight zeros; parts after the
        // fourth are ignored, and a non-numeric part makes parseInt throw.
        if (sizeParts < 4) {
            return HEX_ZERO;
        }

        for (int i = 0; i < 4; i++) {
            int value = Integer.parseInt(parts[i]);
            if (value < 16) {
                hex.append(ZERO);
                hex.append(String.format(HEX_FORMAT, value));
            } else {
                hex.append(String.format(HEX_FORMAT, value));
            }
        }
        return hex.toString();
    }

    //endregion

    public void pingTo(String remoteHost, ICompletionResult completionResult, Looper looper) {
        // The Handler binds the callback to the caller's Looper, while the blocking lookup runs on
        // a new Thread.
        Handler handler = new Handler(looper);
        Runnable runnable = () -> {
            try {
                // Success means only that getByName returned an address; for a literal IP that is
                // parsing alone, with nothing sent to the host.
                InetAddress inetAddress = InetAddress.getByName(remoteHost);
                Logger.getInstance().regularPrint(true, TAG, "pingToRemoteURL =", inetAddress.toString());
                handler.post(() -> completionResult.completion(true));
            } catch (Exception e) {
                Logger.getInstance().errorPrint(TAG, "pingToRemoteURL error:", e.getLocalizedMessage());
                handler.post(() -> completionResult.completion(false));
            }
        };
        new Thread(runnable).start();
    }

    //region Own ips
    public void getMyIpsAddresses() {

        // Logs every address of every interface to file; non-loopback, non-link-local IPv4 ones
        // also go into the map keyed by interface name, so a later address on the same interface
        // replaces an earlier one. Nothing is returned.
        Logger.getInstance().logToFile(TAG, "getMyIpsAddresses", "All interfaces 🔎");
        HashMap map = new HashMap();

        try {
            Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface ni = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = ni
                        .getInetAddresses(); enumIpAddr
                             .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress instanceof Inet4Address) {
                        map.put(ni.getName(), inetAddress.getHostAddress());
                        Logger.getInstance().logToFile(TAG, "getMyIpsAddresses", ni.getName(), inetAddress.getHostAddress());
                    } else {
                        Logger.getInstance().logToFile(TAG, "getMyIpsAddresses", ni.getName(), inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            Logger.getInstance().errorPrint(TAG, "getMyIpsAddresses", e.getLocalizedMessage());
        }

    }

    String getMyIpInHex() {
        String ownIp = "0.0.0.0";
        if (!Connection.getInstance().isKNXNetIPPackagesInNATMode() && !UISupport.getInstance().isEnableNATMode()) {
            String localHostEndpoint = Connection.getInstance().getLocalHostEndpoint();
            if (!localHostEndpoint.contains(":")) {
                ownIp = localHostEndpoint;
            }
        }
        return ipToHex(ownIp);
    }

    /**
     * Uses the same conditions as getMyIpInHex, so the port is 0000 exactly when the address is
     * zeroed.
     */
    String getMyPortToReceive() {
        String ownPort = "0000";
        if (!Connection.getInstance().isKNXNetIPPackagesInNATMode() && !UISupport.getInstance().isEnableNATMode()) {
            if (!Connection.getInstance().getLocalHostEndpoint().contains(":")) {
                ownPort = Convert.getInstance().longValueToHexStringFourDigit(Connection.getInstance().getLocalPortEndpoint());
            }
        }
        return ownPort;
    }

    //endregion

    // region is validFreeAddressGroup, two level address group, three level address group
    public boolean isValidPort(String port) {
        // Ports follow the free-group rules: one to five digits, at most 65535, above zero.
        return isValidFreeAddressGroup(port);
    }

    public boolean isValidFreeAddressGroup(String freeAddressGroup) {
        if (freeAddressGroup.isEmpty()) {
            return false;
        }

        int MAX_SIZE = 5;
        char SMALL_NUMBER = '0';
        char NINE = '9';

        String[] levelAddressGroup = freeAddressGroup.split("/");
        // Only slash-free text of up to five characters gets past this test.
        if (freeAddressGroup.length() <= MAX_SIZE && levelAddressGroup.length == 1) {
            if (levelAddressGroup[0].isEmpty()) {
                return false;
            }

            // Checking every character is a digit first keeps signs and letters from parseInt and,
            // with five digits at most, rules out overflow.
            for (int i = 0; i < levelAddressGroup[0].length(); i++) {
                if ((levelAddressGroup[0].charAt(i) < SMALL_NUMBER) || (levelAddressGroup[0].charAt(i) > NINE)) {
                    return false;
                }
            }

            if (Integer.parseInt(levelAddressGroup[0]) > 65535) {
                return false;
            }

            // freeAddressGroupToHex returns the same number, so this rejects 0: "00000" fails, "1"
            // passes.
            return KnxUtils.getInstance().freeAddressGroupToHex(freeAddressGroup) > 0;
        }
        return false;
    }

    public boolean isValidTwoLevelAddressGroup(String twoLevelAddressGroup) {
        if (twoLevelAddressGroup.isEmpty()) {
            return false;
        }

        int MIN_SIZE = 3;
        int MAX_SIZE = 7;
        char SMALL_NUMBER = '0';
        char NINE = '9';
        String[] levelAddressGroup = twoLevelAddressGroup.split("/");
        // Lengths 3 to 7 span "0/1" to "31/2047".
        if (twoLevelAddressGroup.length() < MIN_SIZE || twoLevelAddressGroup.length() > MAX_SIZE || levelAddressGroup.length != 2) {
            return false;
        }

        for (int j = 0; j < levelAddressGroup.length; j++) {
            if (levelAddressGroup[j].isEmpty()) {
                return false;
            }

            for (int i = 0; i < levelAddressGroup[j].length(); i++) {
                if ((levelAddressGroup[j].charAt(i) < SMALL_NUMBER) || (levelAddressGroup[j].charAt(i) > NINE)) {
                    return false;
                }
            }

            // Limits of 31 and 2047 keep the largest address, 31/2047, at 31 * 2048 + 2047 =
            // 65535; a packed value of 0, as for 0/0, is rejected last.
            if (j == 0) {
                if (Integer.parseInt(levelAddressGroup[j]) > 31) {
                    return false;
                }
            } else {
                if (Integer.parseInt(levelAddressGroup[j]) > 2047) {
                    return false;
                }
            }
        }

        return KnxUtils.getInstance().twoLevelAddressGroupToHex(twoLevelAddressGroup) > 0;
    }

    public boolean isValidThreeLevelAddressGroup(String threeLevelAddressGroup) {
        if (threeLevelAddressGroup.isEmpty()) {
            return false;
        }

        int MIN_SIZE = 5;
        int MAX_SIZE = 8;
        char SMALL_NUMBER = '0';
        char NINE = '9';
        String[] levelAddressGroup = threeLevelAddressGroup.split("/");
        // Lengths 5 to 8 span "0/0/1" to "31/7/255".
        if (threeLevelAddressGroup.length() < MIN_SIZE || threeLevelAddressGroup.length() > MAX_SIZE || levelAddressGroup.length != 3) {
            return false;
        }

        for (int j = 0; j < levelAddressGroup.length; j++) {
            if (levelAddressGroup[j].isEmpty()) {
                return false;
            }

            for (int i = 0; i < levelAddressGroup[j].length(); i++) {
                if ((levelAddressGroup[j].charAt(i) < SMALL_NUMBER) || (levelAddressGroup[j].charAt(i) > NINE)) {
                    return false;
                }
            }

            // Limits 31, 7 and 255 keep each part in its field: 31/7/255 packs to 31 * 2048 + 7 *
            // 256 + 255 = 65535.
            if (j == 0) {
                if (Integer.parseInt(levelAddressGroup[j]) > 31) {
                    return false;
                }
            } else if (j == 1) {
                if (Integer.parseInt(levelAddressGroup[j]) > 7) {
                    return false;
                }
            } else {
                if (Integer.parseInt(levelAddressGroup[j]) > 255) {
                    return false;
                }
            }
        }

        return KnxUtils.getInstance().threeLevelAddressGroupToHex(threeLevelAddressGroup) > 0;
    }

    //endregion

    private static final boolean logEnable = false;
}
