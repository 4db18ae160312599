/*
 * Walks raw Bluetooth LE advertisement bytes as a run of length-type-data structures, gathering
 * the advertised service UUIDs and the complete local name into a ParsedAdvertisement. One
 * little-endian buffer is read strictly forward, so each case must consume exactly its structure's
 * data to leave the position on the next length byte.
 */
package com.tortavia.clingsdk.bleservice;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdvertisingParser {
    private static final String sourceTag = "a";
    public static class ParsedAdvertisement {
        private List<UUID> uuids;
        private String name;
        public ParsedAdvertisement(List<UUID> uuids, String name) {
            this.uuids = uuids;
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Null input gives an empty list and a null name. A zero length, or a length longer than the
     * bytes left, ends parsing and keeps whatever was gathered so far.
     */
    public static ParsedAdvertisement parseAdvertisement(byte[] advData) {

        int ad_size;
        byte ad_type;
        List<UUID> output = new ArrayList<UUID>();
        String name = null;

        if (advData == null) {
            return new ParsedAdvertisement(output, null);
        }

        ByteBuffer buffer = ByteBuffer.wrap(advData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            // Masking turns the signed byte into 0..255; the length counts the type byte plus the
            // data.
            ad_size = buffer.get() & 0xFF;
            if (ad_size == 0)
                break;
            if (ad_size > buffer.remaining())
                break;

            ad_type = buffer.get();
            switch (ad_type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // Each pass consumes two data bytes: a length of 5 gives two UUIDs (5, then 3)
                    // and stops at 1, the type byte.
                    while (ad_size > 2) {
                        // Little-endian bytes 0D 18 give 0000180d-0000-1000-8000-00805f9b34fb,
                        // with the short inserted into the Bluetooth base UUID.
                        output.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        ad_size -= 2;
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (ad_size > 16) {
                        // The low half comes first in the data, hence it is read before the high
                        // half.
                        long leastSigBits = buffer.getLong();
                        long mostSigBits = buffer.getLong();
                        output.add(new UUID(mostSigBits, leastSigBits));
                        ad_size -= 16;
                    }
                    break;
                case 0x09: // Complete local name
                    byte[] str = new byte[ad_size - 1];
                    buffer.get(str);
                    try {
                        name = new String(str, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                default: // skip
                    ((Buffer) buffer).position(buffer.position() + ad_size - 1);
                    break;
            }
        }

        return new ParsedAdvertisement(output, name);
    }
}
