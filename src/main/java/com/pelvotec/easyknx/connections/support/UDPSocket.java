/*
 * Wraps a UDP datagram socket whose blocking work runs on newly started threads, while every
 * result goes back to the ISocket user through a Handler on the given Looper. open resolves the
 * remote host, probes it with a short connected receive, then swaps in a new unconnected socket
 * and keeps its thread inside receive until that socket throws. send uses the address and port
 * that open stored, so it needs a successful open first. close ends the receive loop by closing
 * the shared socket.
 */
package com.pelvotec.easyknx.connections.support;

import android.os.Handler;
import android.os.Looper;

import com.pelvotec.easyknx.helpers.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class UDPSocket {

    private static final String TAG = UDPSocket.class.getSimpleName();

    // Constants
    private static final int RECEIVE_PENDING_CONNECT_EXCEPTION_TIMEOUT_MILLISECONDS = 100;
    /**
     * Both openResult and closeResult are posted this many milliseconds late, so the receive loop
     * has time to start after open or to stop after close before the user hears of it.
     */
    private static final long MILLISECONDS_TO_ENSURE_START_AND_END_RECEIVE = 100;
    /**
     * DatagramSocket.receive cuts longer datagrams to the buffer size, so only the first 576 bytes
     * of a packet reach the user.
     */
    private static final int BUFFER_BYTE_LENGTH = 576;

    private final ISocket user;

    /**
     * Shared by the open, send, close and receive threads; it is null after a failed open or after
     * close.
     */
    private DatagramSocket socket;

    /**
     * Set by open and read by send to address every outgoing packet.
     */
    private InetAddress remoteInetAddress;
    private int remotePort;


    // Buffer for receiving UDP packets
    private final byte[] receiveBuffer = new byte[BUFFER_BYTE_LENGTH];
    // Packet used to receive an UDP packet
    private final DatagramPacket datagramPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

    /**
     * Bound to the constructor's Looper, so user callbacks run on that Looper's thread instead of
     * the worker threads.
     */
    private final Handler handler;

    public UDPSocket(ISocket user, Looper looper) {
        this.user = user;
        this.handler = new Handler(looper);
    }

    public void open(final String remoteHost, final int remoteHostPort) {

        Logger.getInstance().logToFile(TAG, "\u24c2\ufe0f open");

        Runnable runnable = () -> {
            String localHost;
            try {

                remotePort = remoteHostPort;

                remoteInetAddress = InetAddress.getByName(remoteHost);
                socket = new DatagramSocket();
                // This timeout only bounds the probe in isNotPendingConnectException; without it
                // the probe would block until a packet arrived.
                socket.setSoTimeout(RECEIVE_PENDING_CONNECT_EXCEPTION_TIMEOUT_MILLISECONDS);
                // Connecting lets the system pick the local interface toward the host and lets a
                // port-unreachable error surface on the next receive.
                socket.connect(remoteInetAddress, remoteHostPort);

                if (socket.isConnected() && isNotPendingConnectException()) {

                    // Read from the connected socket, because an unconnected socket reports the
                    // wildcard address instead of the interface address.
                    localHost = socket.getLocalAddress().getHostAddress();

                    // Close the connection socket
                    socket.disconnect();
                    socket.close();
                    // The replacement is unconnected, bound to a new ephemeral port and has no
                    // timeout, so it accepts any sender and its receive blocks until a packet
                    // arrives or the socket closes; the reported localPort belongs to this socket.
                    socket = new DatagramSocket();

                    final int localPort = socket.getLocalPort();

                    Logger.getInstance().logToFile(TAG, "\u24c2\ufe0f open ok");

                    handler.postDelayed(() -> user.openResult(true, localHost, localPort), MILLISECONDS_TO_ENSURE_START_AND_END_RECEIVE);

                    // Keep receiving on this thread
                    this.receive();

                } else {
                    Logger.getInstance().logToFile(TAG, "\u26a0\ufe0f open can not connect");
                    socket.close();
                    socket = null;
                    handler.post(() -> user.openResult(false, "", 0));
                }

            } catch (Exception e) {
                // Reached when host resolution, socket creation or connect throws; the user gets
                // the same failure result as an unreachable host.
                socket = null;
                Logger.getInstance().logToFile(TAG, "\u26a0\ufe0f open error:", e.toString());
                handler.post(() -> user.openResult(false, "", 0));
            }
        };

        new Thread(runnable).start();
    }

    public void send(final String HPAIPacket) {

        Runnable runnable = () -> {

            try {
                // A conversion error, or a null socket before open succeeds, lands in the catch
                // and is reported as sendResult(false).
                byte[] buffer = Convert.getInstance().hexStringToByteArray(HPAIPacket);
                // A local packet, so the shared receive buffer is not touched by sending.
                final DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length, remoteInetAddress, remotePort);

                socket.send(datagramPacket);

                Logger.getInstance().logToFile(TAG, "\u24c2\ufe0f send ok");

                handler.post(() -> user.sendResult(true));
            } catch (Exception e) {
                Logger.getInstance().logToFile(TAG, "\u26a0\ufe0f send error:", e.toString());
                handler.post(() -> user.sendResult(false));
            }
        };

        // Each send runs on its own thread, so two quick sends may go out in either order.
        new Thread(runnable).start();
    }

    public void close() {

        Logger.getInstance().logToFile(TAG, "\u24c2\ufe0f close");

        Runnable runnable = () -> {
            try {
                if (socket != null) {
                    // the socket must be closed to cancel the thread
                    socket.close();
                }
                socket = null;

                Logger.getInstance().logToFile(TAG, "\u24c2\ufe0f close ok");

            } catch (Exception e) {
                Logger.getInstance().logToFile(TAG, "\u26a0\ufe0f close error:", e.toString());
                socket = null;
            }
            // Posted even when no socket was open, so the user always gets closeResult.
            handler.postDelayed(user::closeResult, MILLISECONDS_TO_ENSURE_START_AND_END_RECEIVE);
        };

        new Thread(runnable).start();
    }

    private void receive() {

        Logger.getInstance().logToFile(TAG, "\u24c2\ufe0f receive start");

        // The loop leaves only through an exception, such as the one receive throws once close has
        // closed the socket.
        while (true) {
            try {
                // The packet and buffer are this instance's own, so another UDPSocket receiving at
                // the same time does not overwrite them.
                socket.receive(datagramPacket);

                final int length = datagramPacket.getLength();

                if (length != 0) {
                    // receive packet
                    final String ip = datagramPacket.getAddress().getHostAddress();
                    final int port = datagramPacket.getPort();
                    // Copying just length bytes matters because the buffer is reused: a 10-byte
                    // packet after a 40-byte one would otherwise carry 30 stale bytes.
                    final String data = Convert.getInstance().byteArrayToHexString(Arrays.copyOf(datagramPacket.getData(), length));

                    Logger.getInstance().logToFile(TAG, "\u24c2\ufe0f receive ok");
                    // Values are copied into finals first, since the next receive overwrites the
                    // shared packet before the posted callback runs.
                    handler.post(() -> user.receivePacket(data, ip, port));
                } else {
                    // empty packet, ignored
                    Logger.getInstance().logToFile(TAG, "\u26a0\ufe0f receive length zero");
                }

            } catch (Exception e) {
                Logger.getInstance().logToFile(TAG, "\u26a0\ufe0f receive error:", e.toString());
                break;
            }
        }

        Logger.getInstance().logToFile(TAG, "\u24c2\ufe0f receive end");
    }

    /**
     * Checks that the connected socket has no pending connect error (on datagram sockets called ICMP Port Unavailable)
     *
     * @return {@code true} if a packet was received or a {@link SocketTimeoutException} occurred, else {@code false}
     */
    private boolean isNotPendingConnectException() {
        try {
            // Uses the loop's packet, so a datagram that arrives during the probe is consumed and
            // never reaches the user.
            socket.receive(datagramPacket);
            return true;
        } catch (SocketTimeoutException e) {
            // ignored, this is what you want to happen
            return true;
        } catch (Exception e) {
            // read error
            return false;
        }
    }
}
