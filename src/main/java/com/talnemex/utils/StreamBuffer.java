/*
 * Byte buffer that reads a whole stream or appends ASCII strings, growing its array directly;
 * getBuffer exposes that array, whose valid bytes are the first size().
 */
package com.talnemex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamBuffer extends ByteArrayOutputStream {
	private static final int CB_CHUNK    = 4096;
	private static final int CB_MAXALLOC = 262144;

	public StreamBuffer(final int cbInitial) {
		super(cbInitial <= 0? CB_CHUNK: cbInitial);
	}

	public int read(final InputStream stream) throws IOException {
		int cbRead, cbReadTotal = 0;

		do {
			// Guarantees room for at least one byte so read is never asked for zero bytes; the
			// loop stops when read returns -1.
			checkBufferSpace(1);
			cbRead = stream.read(buf, count, buf.length - count);
			cbReadTotal += cbRead > 0? cbRead: 0;
			count += cbRead > 0? cbRead: 0;
		} while (cbRead >= 0);
		return cbReadTotal;
	}

	public void writeASCII(final String src) throws IOException {
		final int cbSrc = src.length();

		checkBufferSpace(cbSrc);
		src.getBytes(0, cbSrc, buf, count);
		count += cbSrc;
	}

	public byte[] getBuffer() {
		return buf;
	}

	private void checkBufferSpace(final int cbRequired) {
		int cbExtra = buf.length - count - cbRequired;

		if (cbExtra < 0) {
			cbExtra = -cbExtra;

			// Growth is the current length clamped to 4096..262144, or the shortfall if larger:
			// 1000 grows by 4096, 8192 doubles, and 1000000 grows by 262144.
			final int cbAdd = buf.length < CB_CHUNK?
					CB_CHUNK: buf.length > CB_MAXALLOC? CB_MAXALLOC: buf.length;
			final byte newData[] = new byte[buf.length + (cbAdd < cbExtra? cbExtra: cbAdd)];

			System.arraycopy(buf, 0, newData, 0, buf.length);
			buf = newData;
		}
	}
}
