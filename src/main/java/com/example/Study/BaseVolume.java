package com.example.Study;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hex and frame helpers of the cloud link and the screens.
 */
public class BaseVolume {

	/** The text's characters as hex, two digits each ("gicisky" gives 67696369736b79). */
	public static String toHexString(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// A character above 0xFF gives more than two digits; '中' (U+4E2D) gives "4e2d", so the
			// output no longer splits into bytes.
			sb.append(String.format("%02x", (int) s.charAt(i)));
		}
		return sb.toString();
	}

	/** The hex strings, joined, as bytes. */
	public static byte[] hexStringToBytes(String... hexStrings) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String hex : hexStrings) {
			// A trailing odd digit is dropped, so "abc" gives the single byte 0xab. A non-hex pair
			// throws NumberFormatException.
			for (int i = 0; i + 1 < hex.length(); i += 2) {
				out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
			}
		}
		return out.toByteArray();
	}

	/** The bytes as lower-case hex, no spaces. */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking makes a byte print as its unsigned value, so -1 gives "ff".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** The bytes as upper-case hex, each byte followed by a space. */
	public static String getHexBinString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X ", b & 0xff));
		}
		return sb.toString();
	}

	/** The check byte of a frame: the sum of its bytes, modulo 256, as two hex digits. */
	public static String getCheck(byte[] bytes) {
		int sum = 0;
		for (byte b : bytes) {
			// For example, 0xFF + 0x02 = 257, and 257 & 0xFF gives "01".
			sum += b & 0xff;
		}
		return String.format("%02x", sum & 0xff);
	}

	/** count bytes of src from begin. */
	public static byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		// Throws IndexOutOfBoundsException if begin + count runs past src.
		System.arraycopy(src, begin, bs, 0, count);
		return bs;
	}

	@SuppressLint("SimpleDateFormat")
	public static String getTime() {
		// 24-hour clock in the device's time zone, e.g. "14:05:09".
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}
}
