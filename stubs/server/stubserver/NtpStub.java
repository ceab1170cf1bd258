/*
 * Stand-in NTP server for the time server the app asks after an SSL failure (R.string.default_ntp_server,
 * which stubs/hosts points at this machine). It answers each SNTP client request on UDP 127.0.0.1:123
 * (or the given port) with this machine's clock plus a chosen offset, and counts the requests it got.
 */
package stubserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;

public class NtpStub implements Runnable {
	private static final long SECONDS_1900_TO_1970 = 2208988800L;

	private final DatagramSocket mSocket;
	private final long mOffsetMs;
	private final AtomicInteger mRequests = new AtomicInteger();

	private NtpStub(int port, long offsetMs) throws IOException {
		mOffsetMs = offsetMs;
		mSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		Thread thread = new Thread(this, "NtpStub");
		thread.setDaemon(true);
		thread.start();
	}

	/** Port 123, where the app's SNTP client sends; the answers carry the clock plus offsetMs. */
	public static NtpStub start(long offsetMs) throws IOException {
		return new NtpStub(123, offsetMs);
	}

	public int requests() {
		return mRequests.get();
	}

	public void stop() {
		mSocket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[48];
		while (!mSocket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				mSocket.receive(packet);
				if (packet.getLength() < 48 || (buf[0] & 0x7) != 3) {
					continue; // not a client request
				}
				mRequests.incrementAndGet();
				long now = System.currentTimeMillis() + mOffsetMs;
				// originate = the client's transmit time; receive = transmit = our clock
				System.arraycopy(buf, 40, buf, 24, 8);
				writeTimestamp(buf, 32, now);
				writeTimestamp(buf, 40, now);
				buf[0] = (byte) ((buf[0] & 0x38) | 4); // same version, server mode
				buf[1] = 1; // stratum 1
				mSocket.send(new DatagramPacket(buf, 48, packet.getSocketAddress()));
			} catch (SocketException e) {
				return; // closed
			} catch (IOException e) {
				// drop this request
			}
		}
	}

	private static void writeTimestamp(byte[] buf, int offset, long timeMs) {
		long raw = ((timeMs / 1000 + SECONDS_1900_TO_1970) << 32) | (((timeMs % 1000) << 32) / 1000);
		for (int i = 7; i >= 0; i--) {
			buf[offset + i] = (byte) (raw >>> (8 * (7 - i)));
		}
	}
}
