/*
 * Turns a GATT connection status code into a short readable label for logs, keeping the number in
 * every result.
 */
package com.tortavia.clingsdk.bleservice;

/**
 * Names of the GATT status codes reported with a connection state change.
 */
public final class DisconnectReasons {
	private DisconnectReasons() {
	}

	public static String describe(int status) {
		// Codes that are not listed still come back with their number, such as "unknown (147)".
		switch (status) {
			case 0: return "success (0)";
			case 8: return "connection timeout (8)";
			case 19: return "terminated by peer (19)";
			case 22: return "terminated by local host (22)";
			case 34: return "LMP response timeout (34)";
			case 62: return "failed to establish connection (62)";
			case 133: return "GATT error (133)";
			case 256: return "connection cancelled (256)";
			case 257: return "GATT failure (257)";
			default: return "unknown (" + status + ")";
		}
	}
}
