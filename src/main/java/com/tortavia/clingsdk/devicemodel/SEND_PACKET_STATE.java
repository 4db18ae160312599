/*
 * Plain mutable record; nothing here checks the length of data.
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * The packet in flight: its 22 bytes, when it was written, and whether the write was confirmed.
 */
public class SEND_PACKET_STATE {
    public byte[] data;
    public long sendTime;
    public boolean sent;
}
