/*
 * KnxGatewayStub: a stand-in for a KNXnet/IP gateway device, NOT the real device.
 *
 * A small, self-contained UDP server (JDK only) that speaks just enough KNXnet/IP (core + tunnelling)
 * to drive the app's connection code in tests: it answers SEARCH, DESCRIPTION, CONNECT,
 * CONNECTIONSTATE and DISCONNECT requests, ACKs every TUNNELLING_REQUEST, echoes an L_Data.con for
 * it, keeps the last value written to each group address and answers a GroupValueRead of an
 * address that holds a value with an L_Data.ind GroupValueResponse of that value; a read of an
 * address nothing has written gets no answer. It binds 127.0.0.1 only and replies to each
 * datagram's source.
 *
 * Run:   java stubs/knxgateway/KnxGatewayStub.java [port]      (default port 3671)
 * Tests: KnxGatewayStub gw = KnxGatewayStub.start(0); ... gw.events(); gw.close();
 *
 * Each group write/read seen is printed to stdout and kept in events():
 *   WRITE 1/2/3 01     (payload in hex; a 6-bit value carried in the APCI prints as one byte)
 *   READ 1/2/3
 * Frames whose length fields do not match the datagram are dropped and noted as "MALFORMED <hex>".
 */
package knxgateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KnxGatewayStub implements AutoCloseable {

    public static final int DEFAULT_PORT = 3671;

    private static final int SEARCH_REQUEST = 0x0201, SEARCH_RESPONSE = 0x0202;
    private static final int DESCRIPTION_REQUEST = 0x0203, DESCRIPTION_RESPONSE = 0x0204;
    private static final int CONNECT_REQUEST = 0x0205, CONNECT_RESPONSE = 0x0206;
    private static final int CONNECTIONSTATE_REQUEST = 0x0207, CONNECTIONSTATE_RESPONSE = 0x0208;
    private static final int DISCONNECT_REQUEST = 0x0209, DISCONNECT_RESPONSE = 0x020A;
    private static final int TUNNELLING_REQUEST = 0x0420, TUNNELLING_ACK = 0x0421;

    private static final int L_DATA_REQ = 0x11, L_DATA_CON = 0x2E, L_DATA_IND = 0x29;
    private static final int APCI_READ = 0x000, APCI_RESPONSE = 0x040, APCI_WRITE = 0x080;
    private static final int E_CONNECTION_ID = 0x21;

    private static final int GATEWAY_ADDRESS = 0x1100;  // 1.1.0, the device itself
    private static final int TUNNEL_ADDRESS = 0x11FA;   // 1.1.250, given to the tunnel client
    private static final int RESPONDER_ADDRESS = 0x1101; // 1.1.1, "device" answering group reads

    private final DatagramSocket socket;
    private final Thread thread;
    private final List<String> events = new ArrayList<>();
    private final Map<Integer, byte[]> values = new HashMap<>();   // group address -> payload
    private final Map<Integer, Boolean> shortForm = new HashMap<>(); // written as 6-bit in APCI?
    private volatile boolean silent;

    // Connection state, guarded by "this".
    private int channel;              // 0 = no client connected
    private int lastChannel;
    private SocketAddress client;     // control endpoint (source of CONNECT_REQUEST)
    private int expectedSeq;          // next client->gateway sequence counter
    private int gatewaySeq;           // next gateway->client sequence counter

    /** Binds 127.0.0.1:port (0 = any free port) and serves on a daemon thread. */
    public KnxGatewayStub(int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        thread = new Thread(this::serve, "knx-gateway-stub:" + socket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    public static KnxGatewayStub start(int port) throws SocketException {
        return new KnxGatewayStub(port);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        KnxGatewayStub stub = new KnxGatewayStub(port);
        System.out.println("KNX gateway stub (not a real gateway) listening on 127.0.0.1:" + stub.port());
        stub.thread.join();
    }

    // ------------------------------------------------------------------ test API

    public int port() { return socket.getLocalPort(); }

    @Override
    public void close() {
        socket.close();
        try { thread.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Thread-safe copy of the WRITE/READ (and MALFORMED) lines seen so far. */
    public synchronized List<String> events() { return new ArrayList<>(events); }

    /** When silent, every datagram is dropped without an answer (a gateway that stopped responding). */
    public void setSilent(boolean silent) { this.silent = silent; }

    public synchronized boolean isConnected() { return channel != 0; }

    /** Channel id of the current tunnel, 0 if none. */
    public synchronized int channel() { return channel; }

    /** Sends a DISCONNECT_REQUEST to the connected client; false if no client is connected. */
    public synchronized boolean disconnectClient() {
        if (channel == 0) return false;
        send(client, DISCONNECT_REQUEST, cat(new byte[]{(byte) channel, 0}, hpai()));
        channel = 0;
        return true;
    }

    public static String formatGroupAddress(int ga) {
        return ((ga >> 11) & 0x1F) + "/" + ((ga >> 8) & 0x07) + "/" + (ga & 0xFF);
    }

    public static int parseGroupAddress(String text) {
        String[] p = text.trim().split("/");
        if (p.length == 3) return Integer.parseInt(p[0]) << 11 | Integer.parseInt(p[1]) << 8 | Integer.parseInt(p[2]);
        if (p.length == 2) return Integer.parseInt(p[0]) << 11 | Integer.parseInt(p[1]);
        return Integer.parseInt(p[0]);
    }

    // ------------------------------------------------------------------ server

    private void serve() {
        byte[] buf = new byte[1024];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                break; // closed
            }
            if (silent) continue;
            try {
                handle(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
            } catch (RuntimeException e) {
                System.err.println("KnxGatewayStub: error on " + hex(Arrays.copyOf(buf, p.getLength())) + ": " + e);
            }
        }
    }

    private synchronized void handle(byte[] f, SocketAddress from) {
        if (f.length < 6 || f[0] != 0x06 || f[1] != 0x10 || u16(f, 4) != f.length) {
            event("MALFORMED " + hex(f));
            return;
        }
        int service = u16(f, 2);
        switch (service) {
            case SEARCH_REQUEST:
                send(from, SEARCH_RESPONSE, cat(hpai(), deviceInfoDib(), serviceFamiliesDib()));
                break;
            case DESCRIPTION_REQUEST:
                send(from, DESCRIPTION_RESPONSE, cat(deviceInfoDib(), serviceFamiliesDib()));
                break;
            case CONNECT_REQUEST:
                // Any new CONNECT replaces the previous tunnel (one tunnel only). Channel ids are never 0.
                lastChannel = lastChannel % 255 + 1;
                channel = lastChannel;
                client = from;
                expectedSeq = 0;
                gatewaySeq = 0;
                send(from, CONNECT_RESPONSE, cat(new byte[]{(byte) channel, 0}, hpai(),
                        new byte[]{4, 4, (byte) (TUNNEL_ADDRESS >> 8), (byte) TUNNEL_ADDRESS}));
                break;
            case CONNECTIONSTATE_REQUEST:
                send(from, CONNECTIONSTATE_RESPONSE, new byte[]{f[6], (byte) (known(f[6]) ? 0 : E_CONNECTION_ID)});
                break;
            case DISCONNECT_REQUEST:
                send(from, DISCONNECT_RESPONSE, new byte[]{f[6], (byte) (known(f[6]) ? 0 : E_CONNECTION_ID)});
                if (known(f[6])) channel = 0;
                break;
            case DISCONNECT_RESPONSE:
                break; // answer to disconnectClient(); the tunnel is already closed
            case TUNNELLING_ACK:
                break; // the client's ACK for the gateway's own frame
            case TUNNELLING_REQUEST:
                tunnelling(f, from);
                break;
            default:
                System.err.println("KnxGatewayStub: ignored service 0x" + Integer.toHexString(service));
        }
    }

    private boolean known(byte ch) { return channel != 0 && (ch & 0xFF) == channel; }

    private void tunnelling(byte[] f, SocketAddress from) {
        int hdr = f[6] & 0xFF;                 // connection header length, 4
        if (f.length < 6 + hdr + 2 || !known(f[7])) return; // not our tunnel: drop, like a gateway
        int seq = f[8] & 0xFF;
        if (seq == ((expectedSeq - 1) & 0xFF)) { // repeated frame: ACK again, do not forward
            send(from, TUNNELLING_ACK, new byte[]{4, f[7], (byte) seq, 0});
            return;
        }
        if (seq != expectedSeq) {
            System.err.println("KnxGatewayStub: out-of-sequence tunnelling frame " + seq + " (expected " + expectedSeq + "), dropped");
            return;
        }
        expectedSeq = (expectedSeq + 1) & 0xFF;
        send(from, TUNNELLING_ACK, new byte[]{4, f[7], (byte) seq, 0});

        byte[] cemi = Arrays.copyOfRange(f, 6 + hdr, f.length);
        int b = 2 + (cemi[1] & 0xFF);          // start of ctrl1, after additional info
        if ((cemi[0] & 0xFF) != L_DATA_REQ || cemi.length < b + 9) return;
        int ga = u16(cemi, b + 4);
        boolean group = (cemi[b + 1] & 0x80) != 0;
        int len = cemi[b + 6] & 0xFF;
        if (cemi.length != b + 8 + len) {
            event("MALFORMED " + hex(f));
            return;
        }
        cemi[0] = (byte) L_DATA_CON;
        cemi[b + 2] = (byte) (TUNNEL_ADDRESS >> 8);  // the gateway fills in the tunnel's source address
        cemi[b + 3] = (byte) TUNNEL_ADDRESS;
        sendTunnel(from, cemi);
        if (!group) return;

        int apci = ((cemi[b + 7] & 0x03) << 8 | (cemi[b + 8] & 0xFF)) & 0x3C0;
        if (apci == APCI_WRITE) {
            boolean inApci = len == 1;
            byte[] v = inApci ? new byte[]{(byte) (cemi[b + 8] & 0x3F)} : Arrays.copyOfRange(cemi, b + 9, cemi.length);
            values.put(ga, v);
            shortForm.put(ga, inApci);
            event("WRITE " + formatGroupAddress(ga) + " " + hex(v));
        } else if (apci == APCI_READ) {
            event("READ " + formatGroupAddress(ga));
            byte[] v = values.get(ga);
            if (v == null) return;                         // no value for this address: no answer
            boolean inApci = shortForm.get(ga);
            ByteArrayOutputStream ind = new ByteArrayOutputStream();
            ind.write(L_DATA_IND);
            ind.write(0);                                  // no additional info
            ind.write(0xBC);                               // standard frame, low priority
            ind.write(0xE0);                               // group address, hop count 6
            ind.write(RESPONDER_ADDRESS >> 8);
            ind.write(RESPONDER_ADDRESS);
            ind.write(ga >> 8);
            ind.write(ga);
            ind.write(inApci ? 1 : 1 + v.length);
            ind.write(0);                                  // TPCI: unnumbered data
            ind.write(APCI_RESPONSE | (inApci ? v[0] & 0x3F : 0));
            if (!inApci) ind.write(v, 0, v.length);
            sendTunnel(from, ind.toByteArray());
        }
    }

    /** Sends a gateway->client TUNNELLING_REQUEST carrying the cEMI frame. */
    private void sendTunnel(SocketAddress to, byte[] cemi) {
        send(to, TUNNELLING_REQUEST, cat(new byte[]{4, (byte) channel, (byte) gatewaySeq, 0}, cemi));
        gatewaySeq = (gatewaySeq + 1) & 0xFF;
    }

    private void send(SocketAddress to, int service, byte[] body) {
        int n = 6 + body.length;
        byte[] f = cat(new byte[]{6, 0x10, (byte) (service >> 8), (byte) service, (byte) (n >> 8), (byte) n}, body);
        try {
            socket.send(new DatagramPacket(f, f.length, to));
        } catch (IOException e) {
            System.err.println("KnxGatewayStub: send failed: " + e);
        }
    }

    private void event(String line) {
        System.out.println(line);
        events.add(line);
    }

    // ------------------------------------------------------------------ frame pieces

    /** HPAI: 8 bytes, UDP, 127.0.0.1 and the bound port. */
    private byte[] hpai() {
        int p = port();
        return new byte[]{8, 1, 127, 0, 0, 1, (byte) (p >> 8), (byte) p};
    }

    /** Device information DIB, 54 bytes. */
    private static byte[] deviceInfoDib() {
        byte[] d = new byte[54];
        d[0] = 54;
        d[1] = 0x01;                                       // DEVICE_INFO
        d[2] = 0x02;                                       // medium TP1
        d[3] = 0x00;                                       // not in programming mode
        d[4] = (byte) (GATEWAY_ADDRESS >> 8);
        d[5] = (byte) GATEWAY_ADDRESS;
        // d[6..7] project/installation id 0; d[8..13] serial number:
        System.arraycopy(new byte[]{0x00, 0x00, 0x53, 0x54, 0x55, 0x42}, 0, d, 8, 6);
        System.arraycopy(new byte[]{(byte) 224, 0, 23, 12}, 0, d, 14, 4); // routing multicast
        System.arraycopy(new byte[]{0x02, 0x00, 0x00, 0x00, 0x00, 0x01}, 0, d, 18, 6); // MAC
        byte[] name = "KNX gateway stub".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(name, 0, d, 24, name.length);     // 30 bytes, zero padded
        return d;
    }

    /** Supported service families DIB: core, device management, tunnelling (version 1). */
    private static byte[] serviceFamiliesDib() {
        return new byte[]{8, 0x02, 0x02, 1, 0x03, 1, 0x04, 1};
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF); }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }
}
