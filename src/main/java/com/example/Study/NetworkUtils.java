package com.example.Study;

/**
 * Conversions of the hex text the devices send.
 */
public class NetworkUtils {

	/** "4142" -> "AB": each pair of hex digits is one character. */
	public static String convertHexToString(String hex) {
		StringBuilder sb = new StringBuilder();
		// A trailing odd digit is dropped, and a non-hex pair throws NumberFormatException.
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		return sb.toString();
	}
}
