package com.talnemex.utils;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Asks an NTP server for the time with one SNTP (RFC 4330) request over UDP.
 */
public class SntpClient {
    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    private static final int ORIGINATE_OFFSET = 24;
    private static final int RECEIVE_OFFSET = 32;
    private static final int TRANSMIT_OFFSET = 40;
    /**
     * Leap indicator 0, version 3, mode 3 (client).
     */
    private static final byte CLIENT_HEADER = (3 << 3) | 3;
    private static final int MODE_SERVER = 4;
    /**
     * Seconds from 1900-01-01 (NTP era start) to 1970-01-01.
     */
    private static final long SECONDS_1900_TO_1970 = 2208988800L;

    private long mNtpTime;
    private long mNtpTimeReference;

    /**
     * @return true when a valid answer came within the timeout; the results are then available
     * through {@link #getNtpTime()} and {@link #getNtpTimeReference()}
     */
    public boolean requestTime(String host, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            final InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            final byte[] buffer = new byte[PACKET_SIZE];
            buffer[0] = CLIENT_HEADER;
            final long requestTime = System.currentTimeMillis();
            final long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, TRANSMIT_OFFSET, requestTime);
            final byte[] sent = new byte[8];
            System.arraycopy(buffer, TRANSMIT_OFFSET, sent, 0, 8);
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));

            final DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            final long responseTicks = SystemClock.elapsedRealtime();
            final long responseTime = requestTime + (responseTicks - requestTicks);

            // The server must answer in server mode, echo our transmit time as its originate time,
            // and give a transmit time of its own.
            final int mode = buffer[0] & 0x7;
            final int stratum = buffer[1] & 0xff;
            if (response.getLength() < PACKET_SIZE || mode != MODE_SERVER || stratum == 0
                    || !sameBytes(buffer, ORIGINATE_OFFSET, sent) || readRaw(buffer, TRANSMIT_OFFSET) == 0) {
                return false;
            }
            final long receiveTime = readTimestamp(buffer, RECEIVE_OFFSET);
            final long transmitTime = readTimestamp(buffer, TRANSMIT_OFFSET);
            // Offset of the server clock from ours, assuming the network delay is the same both ways.
            final long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            mNtpTime = responseTime + clockOffset;
            mNtpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            LogTv.w(this, "SNTP request failed: ", e);
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Server time in ms since 1970, as it was at {@link #getNtpTimeReference()}.
     */
    public long getNtpTime() {
        return mNtpTime;
    }

    /**
     * SystemClock.elapsedRealtime() at the moment the answer arrived.
     */
    public long getNtpTimeReference() {
        return mNtpTimeReference;
    }

    private static boolean sameBytes(byte[] buffer, int offset, byte[] expected) {
        for (int i = 0; i < expected.length; i++) {
            if (buffer[offset + i] != expected[i]) {
                return false;
            }
        }
        return true;
    }

    private static long readRaw(byte[] buffer, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (buffer[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * Reads a 64-bit NTP timestamp (seconds since 1900, then a 32-bit fraction) as ms since 1970.
     */
    private static long readTimestamp(byte[] buffer, int offset) {
        final long raw = readRaw(buffer, offset);
        final long seconds = raw >>> 32;
        final long fraction = raw & 0xffffffffL;
        return (seconds - SECONDS_1900_TO_1970) * 1000 + (fraction * 1000 >>> 32);
    }

    private static void writeTimestamp(byte[] buffer, int offset, long timeMs) {
        final long seconds = timeMs / 1000 + SECONDS_1900_TO_1970;
        final long fraction = ((timeMs % 1000) << 32) / 1000;
        final long raw = (seconds << 32) | fraction;
        for (int i = 7; i >= 0; i--) {
            buffer[offset + i] = (byte) (raw >>> (8 * (7 - i)));
        }
    }
}
