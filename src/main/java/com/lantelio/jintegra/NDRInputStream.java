/*
 * Decodes NDR-encoded values from an underlying InputStream, in the byte order chosen at
 * construction. Each primitive reader pulls bytes, adds them to the inherited count and reports
 * the value through fieldOut. align computes padding from that count, so every byte taken from the
 * stream must be counted or later alignment drifts. When the inherited aligned flag is set, most
 * fixed-size readers pad before reading, and readNDRHyper always pads to 8. Composite readers such
 * as readBSTR and readDecimal are built from these primitives.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

final class NDRInputStream extends NDRStream {
	private InputStream in;
	/**
	 * Set only by the four-argument constructor; newNis does not pass it on.
	 */
	String host;

	NDRInputStream(boolean littleEndian, InputStream in, PrintStream debugOut) {
		super(littleEndian, debugOut);
		this.in = in;
		this.littleEndian = littleEndian;
	}

	NDRInputStream(boolean littleEndian, InputStream in, PrintStream debugOut, String host) {
		super(littleEndian, debugOut);
		this.in = in;
		this.littleEndian = littleEndian;
		this.host = host;
	}

	final void align(int needed) throws IOException {
		// Pads by discarding bytes until count is a multiple of needed: with count 13 and needed
		// 8, 13 % 8 is 5, so 3 bytes are read and counted by readFully.
		int align = this.count % needed;
		if (align != 0) {
			align = needed - align;
			if (align != 0) {
				readFully(new byte[align], "<alignment padding>");
			}
		}
	}

	final int available() throws IOException {
		return in.available();
	}

	/**
	 * Works on a byte array rather than the stream and leaves count alone; masking with 0xFF stops
	 * sign extension, so little-endian bytes 01 02 03 04 give 0x04030201 and values above 2^31
	 * stay positive in the long.
	 */
	static long extractNDRUnsignedLong(boolean littleEndian, byte[] b, int offset) {
		long v;

		long ll,
			lh,
			hl,
			hh;
		ll = b[offset + 0] & 0xFF;
		lh = b[offset + 1] & 0xFF;
		hl = b[offset + 2] & 0xFF;
		hh = b[offset + 3] & 0xFF;

		if (littleEndian)
			v = (hh << 24 | hl << 16 | lh << 8 | ll);
		else
			v = (ll << 24 | lh << 16 | hl << 8 | hh);

		return v;
	}

	String getHost() {
		return host;
	}

	/**
	 * The new stream decodes a separate buffer with the same byte order, debug output and shared
	 * names.
	 */
	NDRInputStream newNis(byte[] secondStage) {
		ByteArrayInputStream bs = new ByteArrayInputStream(secondStage);
		NDRInputStream nis = new NDRInputStream(littleEndian, bs, debugOut);
		nis.names = names;
		return nis;
	}

	String readBSTR(String method) throws IOException {
		begin("BSTR");

		StringBuffer result = new StringBuffer();
		// The first 32-bit value is the number of 16-bit characters; the next two are read and
		// discarded. Each character goes through readNDRUnsignedShort, so 2-byte alignment applies
		// when aligned.
		long length = readNDRUnsignedLong("u_int32", "bstr len");
		readNDRUnsignedLong("u_int32", "offset");
		readNDRUnsignedLong("u_int32", "bstr len");
		for (long i = 0; i < length; i++)
			result.append((char) readNDRUnsignedShort(null, null));
		fieldOut("BSTR", method, result.toString());

		end();
		return result.toString();
	}

	String readChars(int length, String method) throws IOException {
		if (length < 0)
			throw new IOException("Invalid length: " + length);
		// The chunk is at most 8192 bytes, so a large claimed length is not allocated up front; a
		// length of 0 skips the loop and yields an empty string.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			readFully(chunk, 0, n, null);
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		// Decodes with the platform default charset.
		String s = new String(bos.toByteArray());
		if (debug)
			fieldOut("byte[]", method, s);
		return s;
	}

	final Date readDate(String method) throws IOException {
		// The 64-bit value is a COM date, converted by comDateToJavaDate.
		Date date = comDateToJavaDate(readDouble(null, null));
		fieldOut("Date", method, date.toString());
		return date;
	}

	BigDecimal readDecimal(String method) throws IOException {
		begin("DECIMAL " + method);
		if (this.aligned)
			align(8);
		// The layout is 2 reserved bytes, scale, sign and a 32-bit high part, 8 bytes in all, so
		// the 64-bit low part that follows starts on an 8-byte boundary.
		short wReserved = readNDRShort("USHORT", "wReserved");
		int scale = readNDRSmall("byte", "Scale");
		int sign = readNDRSmall("byte", "sign");
		long hi32 = readNDRUnsignedLong("ULONG", "Hi32");
		long lo64 = readNDRHyper("ULONGLONG", "Lo64");
		Log.log(3, "wReserved = " + wReserved);
		Log.log(3, "scale = " + scale);
		Log.log(3, "sign = " + sign);
		Log.log(3, "hi32 = " + hi32);
		Log.log(3, "lo64 = " + lo64);
		end();
		return toBigDecimal(scale, sign, hi32, lo64);
	}

	final double readDouble(String type, String name) throws IOException {
		// Reinterprets the 8-byte-aligned hyper's bits as an IEEE double.
		double result = Double.longBitsToDouble(readNDRHyper(null, null));
		fieldOut(type, name, String.valueOf(result));
		return result;
	}

	/**
	 * @param buffer the buffer being filled.
	 * @param offset the offset of the data to be read.
	 * @param length the length of the data to be read.
	 * @param method the method for debugging purposes.
	 */
	final void readFully(byte[] buffer, int offset, int length, String method)
		throws IOException {
		InputStream inx = in;
		// read may return fewer bytes than asked, so it loops until length bytes have arrived; -1
		// becomes EOFException and count is only advanced after all bytes are in.
		for (int pos = 0; pos < length;) {
			int n = inx.read(buffer, offset + pos, length - pos);
			if (n < 0)
				throw new EOFException();
			pos += n;
		}
		count += length;
		if (debug && method != null) {
			byte[] b = new byte[length];
			System.arraycopy(buffer, offset, b, 0, length);
			fieldOut("byte", method, b);
		}
	}

	final void readFully(byte[] buffer, String method) throws IOException {
		readFully(buffer, 0, buffer.length, method);
	}

	/**
	 * Reads a zero-terminated byte string, eg an LPSTR.
	 **/
	String readLPSTR(String method) throws IOException {
		begin("LPBSTR");
		StringBuffer result = new StringBuffer();
		int ch;

		// Reads straight from the stream with no alignment, mapping each byte to the char of the
		// same value.
		for (ch = in.read(); ch != 0; ch = in.read()) {
			if (ch < 0)
				throw new EOFException();
			result.append((char) ch);
		}
		// Adds one for the terminating zero, so "ab" plus terminator advances count by 3.
		count += result.length() + 1;
		fieldOut("LPSTR", method, result.toString());
		end();
		return result.toString();
	}

	final boolean readNDRBoolean() throws IOException {
		if (aligned)
			align(2);
		int ch = in.read();
		if (ch < 0)
			throw new EOFException();
		count++;
		return (ch != 0);
	}

	long readNDRHyper(String type, String method) throws IOException {
		align(8);
		return readUnalignedNDRHyper(type, method);
	}

	final int readNDRLong(String type, String method) throws IOException {
		if (aligned)
			align(4);
		InputStream inx = in;
		int ch1 = inx.read();
		int ch2 = inx.read();
		int ch3 = inx.read();
		int ch4 = inx.read();
		// The OR is negative only if some read returned -1.
		if ((ch1 | ch2 | ch3 | ch4) < 0)
			throw new EOFException();
		// Little-endian bytes 78 56 34 12 give 0x12345678.
		int result = littleEndian
				? ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + ch1)
				: ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4);
		count += 4;
		fieldOut(type, method, result);
		return result;
	}

	final short readNDRShort(String type, String method) throws IOException {
		if (aligned)
			align(2);
		InputStream inx = in;
		int ch1 = inx.read();
		int ch2 = inx.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		// The cast makes the result signed: bytes FF FF give -1.
		short result = (short) (littleEndian
				? ((ch2 << 8) + ch1)
				: ((ch1 << 8) + ch2));
		count += 2;
		fieldOut(type, method, result);
		return result;
	}

	final float readNDRSingle() throws IOException {
		return Float.intBitsToFloat(readNDRLong(null, null));
	}

	final int readNDRSmall(String type, String method) throws IOException {
		int ch = in.read();
		if (ch < 0)
			throw new EOFException();

		count++;
		fieldOut(type, method, ch);
		// Sign-extends, so 0xFF gives -1, whereas readNDRUnsignedSmall returns 255; neither pads.
		return (byte) ch;
	}

	final String readNDRUTF(DataInput din) throws IOException {
		int y;

		// Reads from the given DataInput, not from in; this local shadows the field, so the
		// stream's count is not advanced.
		int count = 0;
		char str[];

		// utflen counts encoded bytes, chararr_count decoded chars; one-byte characters make them
		// equal.
		int utflen = din.readUnsignedShort();
		str = new char[utflen];
		int chararr_count = 0;

		while (count < utflen) {
			y = din.readUnsignedByte();

			switch (y >> 4) {
			case 0 :
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
			case 6 :
			case 7 :
				/* 0xxxxxxx*/
				count++;
				str[chararr_count++] = (char) y;
				break;

			case 12 :
			case 13 :
				/* 110xxxxx   10xxxxxx*/
				count += 2;
				// Checked before reading continuation bytes so a sequence cannot run past the
				// declared length.
				if (count > utflen)
					throw new UTFDataFormatException();
				int x2 = din.readUnsignedByte();
				if ((x2 & 0xC0) != 0x80)
					throw new UTFDataFormatException();
				str[chararr_count++] = (char) (((y & 0x1F) << 6)
						| (x2 & 0x3F));
				break;

			case 14 :
				/* 1110xxxx 10xxxxxx 10xxxxxx*/
				count += 3;
				if (count > utflen)
					throw new UTFDataFormatException();
				x2 = din.readUnsignedByte();
				int x3 = din.readUnsignedByte();
				if (((x2 & 0xC0) != 0x80) || ((x3 & 0xC0) != 0x80))
					throw new UTFDataFormatException();

				str[chararr_count++] = (char) (((y & 0x0F) << 12)
						| ((x2 & 0x3F) << 6) | ((x3 & 0x3F)));
				break;

			// Four-byte lead bytes and stray continuation bytes are rejected.
			default :
				/* 10xxxxxx,   1111xxxx*/
				throw new UTFDataFormatException();
			}
		}

		return new String(str, 0, chararr_count);
	}

	final char readNDRUnicodeChar() throws IOException {
		// Unlike the other 16-bit readers it never pads.
		InputStream inx = in;
		int ch1 = inx.read();
		int ch2 = inx.read();
		if ((ch1 | ch2) < 0)
			throw new EOFException();
		count += 2;
		return (char) (littleEndian
				? ((ch2 << 8) + ch1)
				: ((ch1 << 8) + ch2));
	}

	final long readNDRUnsignedLong(String type, String method)
		throws IOException {
		if (aligned)
			align(4);
		InputStream inx = in;
		// Holding each byte in a long keeps l4 << 24 from going negative, so bytes FF FF FF FF
		// give 4294967295.
		long l1 = inx.read();
		long l2 = inx.read();
		long l3 = inx.read();
		long l4 = inx.read();
		if ((l1 | l2 | l3 | l4) < 0)
			throw new EOFException();
		long result = (littleEndian
				? ((l4 << 24) + (l3 << 16) + (l2 << 8) + l1)
				: ((l1 << 24) + (l2 << 16) + (l3 << 8) + l4));
		count += 4;
		fieldOut(type, method, result);
		return result;
	}

	final int readNDRUnsignedShort(String type, String method)
		throws IOException {
		int l1,
			l2;

		if (aligned)
			align(2);
		InputStream inx = in;
		l1 = inx.read();
		l2 = inx.read();
		if ((l1 | l2) < 0)
			throw new EOFException();
		int result = (littleEndian
				? ((l2 << 8) + l1)
				: ((l1 << 8) + l2));
		count += 2;
		fieldOut(type, method, result);
		return result;
	}

	final int readNDRUnsignedSmall(String type, String method)
		throws IOException {
		int ch = in.read();
		if (ch < 0)
			throw new EOFException();

		count++;
		fieldOut(type, method, ch);
		return ch;
	}

	final float readSingle(String type, String method) throws IOException {
		float f = Float.intBitsToFloat(readNDRLong(null, null));
		fieldOut(type, method, String.valueOf(f));
		return f;
	}

	long readUnalignedNDRHyper(String type, String field) throws IOException {
		// Both halves go through readNDRUnsignedLong, which pads to 4 when aligned.
		long l0 = readNDRUnsignedLong(null, null);
		long l1 = readNDRUnsignedLong(null, null);
		long l = 0;
		if (littleEndian) {
			// In little-endian the first half is low: l0 = 1 and l1 = 2 give 0x0000000200000001.
			l = (l1 << 32) + (l0 & 0xFFFFFFFFL);
		} else {
			l = (l0 << 32) + (l1 & 0xFFFFFFFFL);
		}
		if (field != null && type != null)
			fieldOut(type, field, l);
		return l;
	}

	String readUnicodeChars(String method, int length) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++)
			sb.append((char) readNDRUnsignedShort(null, null));
		fieldOut("String", method, sb.toString());
		return sb.toString();
	}

	String readUnicodeString(String method) throws IOException {
		StringBuffer sb = new StringBuffer();
		// Reads 16-bit units up to a zero unit, which is consumed but not appended.
		for (int s = readNDRUnsignedShort(null, null); s != 0; s = readNDRUnsignedShort(null,
				null))
			sb.append((char) s);
		fieldOut("String", method, sb.toString());
		return sb.toString();
	}

	Uuid readUuid(String type, String method) throws IOException {
		if (aligned)
			align(4);
		// The Uuid constructor is given this stream to read from.
		Uuid uuid = new Uuid(this);
		if (debug)
			fieldOut(type, method, uuid.toString());
		return uuid;
	}

	final int skipBytes(int n) throws IOException {
		InputStream inx = in;
		int pos = 0;
		while (pos < n) {
			int skip = (int) inx.skip(n - pos);
			// skip may return 0 before the end, so the loop stops and the result can be less than
			// n; count grows only by bytes actually skipped.
			if (skip <= 0)
				break;
			pos += skip;
		}
		count += pos;
		return pos;
	}
}
