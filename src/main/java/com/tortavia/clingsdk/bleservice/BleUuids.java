/*
 * Holds the band's GATT identifiers as lower-case strings, plus the short ids that tag outgoing
 * packets. The class has only constants and cannot be instantiated.
 */
package com.tortavia.clingsdk.bleservice;

/**
 * GATT layout of the band. All UUIDs share one vendor base and differ in the 16-bit id at the
 * front: the service is FFE0, Tx0-Tx3 (phone to band) are FFD1-FFD4 and Rx0-Rx3 (band to phone)
 * FFE1-FFE4. An outgoing packet starts with its Tx id (CHAR_ID_n); incoming data is tagged with
 * FF and the low byte of its Rx id (E1-E4).
 */
public final class BleUuids {
	public static final String CLING_SERVICE_UUID = "6a4effe0-8d3c-4f2b-b1e7-2c5d9a0f4e31";

	public static final String TX0_UUID = "6a4effd1-8d3c-4f2b-b1e7-2c5d9a0f4e31";
	public static final String TX1_UUID = "6a4effd2-8d3c-4f2b-b1e7-2c5d9a0f4e31";
	public static final String TX2_UUID = "6a4effd3-8d3c-4f2b-b1e7-2c5d9a0f4e31";
	public static final String TX3_UUID = "6a4effd4-8d3c-4f2b-b1e7-2c5d9a0f4e31";

	public static final String RX0_UUID = "6a4effe1-8d3c-4f2b-b1e7-2c5d9a0f4e31";
	public static final String RX1_UUID = "6a4effe2-8d3c-4f2b-b1e7-2c5d9a0f4e31";
	public static final String RX2_UUID = "6a4effe3-8d3c-4f2b-b1e7-2c5d9a0f4e31";
	public static final String RX3_UUID = "6a4effe4-8d3c-4f2b-b1e7-2c5d9a0f4e31";

	// the notifying Rx characteristics by what they carry
	public static final String UUID_MINUTE_DATA = RX0_UUID;
	/**
	 * These aliases hold the same String values as RX1-RX3, so a characteristic matches either
	 * name with equals.
	 */
	public static final String UUID_RAW_SENSOR_DATA = RX1_UUID;
	public static final String UUID_FILE_DOWNLOAD = RX2_UUID;
	public static final String UUID_FILE_UPLOAD = RX3_UUID;

	// first two bytes of an outgoing packet, as "%02X%02X", select Tx0-Tx3
	public static final String CHAR_ID_0 = "FFD1";
	/**
	 * Upper-case hex, as "%02X" produces it: a packet starting 0xFF 0xD3 formats to "FFD3", which
	 * equals CHAR_ID_2, so it goes out on Tx2.
	 */
	public static final String CHAR_ID_1 = "FFD2";
	public static final String CHAR_ID_2 = "FFD3";
	public static final String CHAR_ID_3 = "FFD4";

	// standard Client Characteristic Configuration descriptor
	public static final String CLIENT_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

	private BleUuids() {
	}
}
