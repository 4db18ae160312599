/*
 * A count plus an array; nothing here ties nSize to the array's length.
 */
package com.tortavia.clingsdk.devicemodel;

import java.util.Arrays;

/**
 * Pill confirmations from the device; only the first nSize entries are valid.
 */
public class PERIPHERAL_STREAMING_PILL_DATA {
    public int nSize;
    public PERIPHERAL_STREAMING_PILL_ENTRY_DATA[] pillData;

    public String toString() {
        // Prints every slot, including any past nSize; a null array prints as "null".
        return "nSize=" + nSize + ", pillData=" + Arrays.toString(pillData);
    }
}
