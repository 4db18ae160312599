/*
 * Holds a fixed table of boolean flags, with one row per numbered device type and 22 flags per
 * row, and answers whether a given flag is set for the type returned by
 * AppUtils.getCapabilityIndex(). One shared instance is created lazily through a holder class, and
 * its private constructor fills the whole table once. Only initCapabilities writes to the private
 * table, so it does not change after construction. Rows exist for types 1 to 11 and 17 to 19,
 * while row 0 and rows 12 to 16 stay null; isSupported filters those indices out before it reads.
 * Callers need no setup: getInstance() followed by isSupported(n) is the whole path.
 */
package com.tortavia.clingsdk.util;

import com.tortavia.clingsdk.model.DeviceCapabilities;

public class CapabilityMatrix {
    /**
     * Holds the simple name of this class, "CapabilityMatrix".
     */
    private final String tag = CapabilityMatrix.class.getSimpleName();
    /**
     * Row table indexed by device type number. It is null until initCapabilities allocates it, and
     * slots 0 and 12 to 16 stay null even after that.
     */
    private DeviceCapabilities[] caps = null;

    /**
     * Holder idiom: the JVM initializes this nested class, and so runs the constructor, only on
     * the first getInstance() call. Class initialization runs once even when several threads make
     * that first call together.
     */
    static class InstanceHolder {
        static CapabilityMatrix instance = new CapabilityMatrix();
        static CapabilityMatrix getInstance() { return instance; }
    }

    /**
     * Returns the same instance on every call. The first call builds the entire table before it
     * returns, so callers never see a partly filled matrix.
     */
    public static CapabilityMatrix getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Private, so only the holder creates an instance, and the table is built exactly once for the
     * shared object.
     */
    private CapabilityMatrix() {
        initCapabilities();
    }

    /**
     * Fills the table row by row. Each row is a new DeviceCapabilities whose 22 flags, indices 0
     * to 21, are all written explicitly. No row therefore relies on the default values of that
     * class, and isSupported's upper bound of 22 matches the columns set here.
     */
    private void initCapabilities() {
        // Allocates only when caps is still null. On the constructor's single call it always is;
        // if the method were ever run again, the existing array would be reused and its rows
        // replaced.
        if (null == caps) {
            // Twenty slots give valid type indices 0 to 19. This is why isSupported rejects any
            // type index of 20 or more before reading the array.
            final int typeCount = 20;
            caps = new DeviceCapabilities[typeCount];
        }

        // Type 1 sets only flags 0, 1, 9, 11 and 12; the other 17 are false.
        DeviceCapabilities capsForType1 = new DeviceCapabilities();
        capsForType1.capabilities[0] = true;
        capsForType1.capabilities[1] = true;
        capsForType1.capabilities[2] = false;
        capsForType1.capabilities[3] = false;
        capsForType1.capabilities[4] = false;
        capsForType1.capabilities[5] = false;
        capsForType1.capabilities[6] = false;
        capsForType1.capabilities[7] = false;
        capsForType1.capabilities[8] = false;
        capsForType1.capabilities[9] = true;
        capsForType1.capabilities[10] = false;
        capsForType1.capabilities[11] = true;
        capsForType1.capabilities[12] = true;
        capsForType1.capabilities[13] = false;
        capsForType1.capabilities[14] = false;
        capsForType1.capabilities[15] = false;
        capsForType1.capabilities[16] = false;
        capsForType1.capabilities[17] = false;
        capsForType1.capabilities[18] = false;
        capsForType1.capabilities[19] = false;
        capsForType1.capabilities[20] = false;
        capsForType1.capabilities[21] = false;
        // Slot 0 is never filled, so its null is guarded by the capIdx > 0 check in isSupported.
        caps[1] = capsForType1;

        // Type 2 sets flags 0 to 9, 11 to 14, 16 and 17. Flags 10, 15 and 18 to 21 are false.
        DeviceCapabilities capsForType2 = new DeviceCapabilities();
        capsForType2.capabilities[0] = true;
        capsForType2.capabilities[1] = true;
        capsForType2.capabilities[2] = true;
        capsForType2.capabilities[3] = true;
        capsForType2.capabilities[4] = true;
        capsForType2.capabilities[5] = true;
        capsForType2.capabilities[6] = true;
        capsForType2.capabilities[7] = true;
        capsForType2.capabilities[8] = true;
        capsForType2.capabilities[9] = true;
        capsForType2.capabilities[10] = false;
        capsForType2.capabilities[11] = true;
        capsForType2.capabilities[12] = true;
        capsForType2.capabilities[13] = true;
        capsForType2.capabilities[14] = true;
        capsForType2.capabilities[15] = false;
        capsForType2.capabilities[16] = true;
        capsForType2.capabilities[17] = true;
        capsForType2.capabilities[18] = false;
        capsForType2.capabilities[19] = false;
        capsForType2.capabilities[20] = false;
        capsForType2.capabilities[21] = false;
        caps[2] = capsForType2;

        // Type 3 matches type 2 except flag 14, which is false here.
        DeviceCapabilities capsForType3 = new DeviceCapabilities();
        capsForType3.capabilities[0] = true;
        capsForType3.capabilities[1] = true;
        capsForType3.capabilities[2] = true;
        capsForType3.capabilities[3] = true;
        capsForType3.capabilities[4] = true;
        capsForType3.capabilities[5] = true;
        capsForType3.capabilities[6] = true;
        capsForType3.capabilities[7] = true;
        capsForType3.capabilities[8] = true;
        capsForType3.capabilities[9] = true;
        capsForType3.capabilities[10] = false;
        capsForType3.capabilities[11] = true;
        capsForType3.capabilities[12] = true;
        capsForType3.capabilities[13] = true;
        capsForType3.capabilities[14] = false;
        capsForType3.capabilities[15] = false;
        capsForType3.capabilities[16] = true;
        capsForType3.capabilities[17] = true;
        capsForType3.capabilities[18] = false;
        capsForType3.capabilities[19] = false;
        capsForType3.capabilities[20] = false;
        capsForType3.capabilities[21] = false;
        caps[3] = capsForType3;

        // Type 4 sets flags 0 to 9, 11, 12 and 15, and clears 10, 13, 14 and 16 to 21.
        DeviceCapabilities capsForType4 = new DeviceCapabilities();
        capsForType4.capabilities[0] = true;
        capsForType4.capabilities[1] = true;
        capsForType4.capabilities[2] = true;
        capsForType4.capabilities[3] = true;
        capsForType4.capabilities[4] = true;
        capsForType4.capabilities[5] = true;
        capsForType4.capabilities[6] = true;
        capsForType4.capabilities[7] = true;
        capsForType4.capabilities[8] = true;
        capsForType4.capabilities[9] = true;
        capsForType4.capabilities[10] = false;
        capsForType4.capabilities[11] = true;
        capsForType4.capabilities[12] = true;
        capsForType4.capabilities[13] = false;
        capsForType4.capabilities[14] = false;
        capsForType4.capabilities[15] = true;
        capsForType4.capabilities[16] = false;
        capsForType4.capabilities[17] = false;
        capsForType4.capabilities[18] = false;
        capsForType4.capabilities[19] = false;
        capsForType4.capabilities[20] = false;
        capsForType4.capabilities[21] = false;
        caps[4] = capsForType4;

        // Type 5 sets only flags 0 to 4.
        DeviceCapabilities capsForType5 = new DeviceCapabilities();
        capsForType5.capabilities[0] = true;
        capsForType5.capabilities[1] = true;
        capsForType5.capabilities[2] = true;
        capsForType5.capabilities[3] = true;
        capsForType5.capabilities[4] = true;
        capsForType5.capabilities[5] = false;
        capsForType5.capabilities[6] = false;
        capsForType5.capabilities[7] = false;
        capsForType5.capabilities[8] = false;
        capsForType5.capabilities[9] = false;
        capsForType5.capabilities[10] = false;
        capsForType5.capabilities[11] = false;
        capsForType5.capabilities[12] = false;
        capsForType5.capabilities[13] = false;
        capsForType5.capabilities[14] = false;
        capsForType5.capabilities[15] = false;
        capsForType5.capabilities[16] = false;
        capsForType5.capabilities[17] = false;
        capsForType5.capabilities[18] = false;
        capsForType5.capabilities[19] = false;
        capsForType5.capabilities[20] = false;
        capsForType5.capabilities[21] = false;
        caps[5] = capsForType5;

        // Type 6 is the only row with flag 0 false and the only row with flag 10 true; every other
        // flag is false.
        DeviceCapabilities capsForType6 = new DeviceCapabilities();
        capsForType6.capabilities[0] = false;
        capsForType6.capabilities[1] = false;
        capsForType6.capabilities[2] = false;
        capsForType6.capabilities[3] = false;
        capsForType6.capabilities[4] = false;
        capsForType6.capabilities[5] = false;
        capsForType6.capabilities[6] = false;
        capsForType6.capabilities[7] = false;
        capsForType6.capabilities[8] = false;
        capsForType6.capabilities[9] = false;
        capsForType6.capabilities[10] = true;
        capsForType6.capabilities[11] = false;
        capsForType6.capabilities[12] = false;
        capsForType6.capabilities[13] = false;
        capsForType6.capabilities[14] = false;
        capsForType6.capabilities[15] = false;
        capsForType6.capabilities[16] = false;
        capsForType6.capabilities[17] = false;
        capsForType6.capabilities[18] = false;
        capsForType6.capabilities[19] = false;
        capsForType6.capabilities[20] = false;
        capsForType6.capabilities[21] = false;
        caps[6] = capsForType6;

        // Type 7 sets flags 0 to 5, 8, 12, 13, 16 and 17. Flags 6, 7, 9, 10, 11, 14, 15 and 18 to
        // 21 are false.
        DeviceCapabilities capsForType7 = new DeviceCapabilities();
        capsForType7.capabilities[0] = true;
        capsForType7.capabilities[1] = true;
        capsForType7.capabilities[2] = true;
        capsForType7.capabilities[3] = true;
        capsForType7.capabilities[4] = true;
        capsForType7.capabilities[5] = true;
        capsForType7.capabilities[6] = false;
        capsForType7.capabilities[7] = false;
        capsForType7.capabilities[8] = true;
        capsForType7.capabilities[9] = false;
        capsForType7.capabilities[10] = false;
        capsForType7.capabilities[11] = false;
        capsForType7.capabilities[12] = true;
        capsForType7.capabilities[13] = true;
        capsForType7.capabilities[14] = false;
        capsForType7.capabilities[15] = false;
        capsForType7.capabilities[16] = true;
        capsForType7.capabilities[17] = true;
        capsForType7.capabilities[18] = false;
        capsForType7.capabilities[19] = false;
        capsForType7.capabilities[20] = false;
        capsForType7.capabilities[21] = false;
        caps[7] = capsForType7;

        // Type 8 matches type 7 except flag 9, which is true here.
        DeviceCapabilities capsForType8 = new DeviceCapabilities();
        capsForType8.capabilities[0] = true;
        capsForType8.capabilities[1] = true;
        capsForType8.capabilities[2] = true;
        capsForType8.capabilities[3] = true;
        capsForType8.capabilities[4] = true;
        capsForType8.capabilities[5] = true;
        capsForType8.capabilities[6] = false;
        capsForType8.capabilities[7] = false;
        capsForType8.capabilities[8] = true;
        capsForType8.capabilities[9] = true;
        capsForType8.capabilities[10] = false;
        capsForType8.capabilities[11] = false;
        capsForType8.capabilities[12] = true;
        capsForType8.capabilities[13] = true;
        capsForType8.capabilities[14] = false;
        capsForType8.capabilities[15] = false;
        capsForType8.capabilities[16] = true;
        capsForType8.capabilities[17] = true;
        capsForType8.capabilities[18] = false;
        capsForType8.capabilities[19] = false;
        capsForType8.capabilities[20] = false;
        capsForType8.capabilities[21] = false;
        caps[8] = capsForType8;

        // This first row for type 9 has the same flags as type 7. It is overwritten later in this
        // method, so isSupported only ever reads the replacement row for type 9.
        DeviceCapabilities capsForType9 = new DeviceCapabilities();
        capsForType9.capabilities[0] = true;
        capsForType9.capabilities[1] = true;
        capsForType9.capabilities[2] = true;
        capsForType9.capabilities[3] = true;
        capsForType9.capabilities[4] = true;
        capsForType9.capabilities[5] = true;
        capsForType9.capabilities[6] = false;
        capsForType9.capabilities[7] = false;
        capsForType9.capabilities[8] = true;
        capsForType9.capabilities[9] = false;
        capsForType9.capabilities[10] = false;
        capsForType9.capabilities[11] = false;
        capsForType9.capabilities[12] = true;
        capsForType9.capabilities[13] = true;
        capsForType9.capabilities[14] = false;
        capsForType9.capabilities[15] = false;
        capsForType9.capabilities[16] = true;
        capsForType9.capabilities[17] = true;
        capsForType9.capabilities[18] = false;
        capsForType9.capabilities[19] = false;
        capsForType9.capabilities[20] = false;
        capsForType9.capabilities[21] = false;
        caps[9] = capsForType9;

        // Type 10 sets flags 0 to 8, 12, 17 and 18. Flags 9 to 11, 13 to 16 and 19 to 21 are
        // false.
        DeviceCapabilities capsForType10 = new DeviceCapabilities();
        capsForType10.capabilities[0] = true;
        capsForType10.capabilities[1] = true;
        capsForType10.capabilities[2] = true;
        capsForType10.capabilities[3] = true;
        capsForType10.capabilities[4] = true;
        capsForType10.capabilities[5] = true;
        capsForType10.capabilities[6] = true;
        capsForType10.capabilities[7] = true;
        capsForType10.capabilities[8] = true;
        capsForType10.capabilities[9] = false;
        capsForType10.capabilities[10] = false;
        capsForType10.capabilities[11] = false;
        capsForType10.capabilities[12] = true;
        capsForType10.capabilities[13] = false;
        capsForType10.capabilities[14] = false;
        capsForType10.capabilities[15] = false;
        capsForType10.capabilities[16] = false;
        capsForType10.capabilities[17] = true;
        capsForType10.capabilities[18] = true;
        capsForType10.capabilities[19] = false;
        capsForType10.capabilities[20] = false;
        capsForType10.capabilities[21] = false;
        caps[10] = capsForType10;

        // Type 11 sets flags 0 to 4, 6, 8, 12, 13, 16 and 17; flags 5 and 7 are false.
        DeviceCapabilities capsForType11 = new DeviceCapabilities();
        capsForType11.capabilities[0] = true;
        capsForType11.capabilities[1] = true;
        capsForType11.capabilities[2] = true;
        capsForType11.capabilities[3] = true;
        capsForType11.capabilities[4] = true;
        capsForType11.capabilities[5] = false;
        capsForType11.capabilities[6] = true;
        capsForType11.capabilities[7] = false;
        capsForType11.capabilities[8] = true;
        capsForType11.capabilities[9] = false;
        capsForType11.capabilities[10] = false;
        capsForType11.capabilities[11] = false;
        capsForType11.capabilities[12] = true;
        capsForType11.capabilities[13] = true;
        capsForType11.capabilities[14] = false;
        capsForType11.capabilities[15] = false;
        capsForType11.capabilities[16] = true;
        capsForType11.capabilities[17] = true;
        capsForType11.capabilities[18] = false;
        capsForType11.capabilities[19] = false;
        capsForType11.capabilities[20] = false;
        capsForType11.capabilities[21] = false;
        caps[11] = capsForType11;

        // The replacement row for type 9 differs from the first one only at flags 6 and 18, which
        // are both true here. It must be assigned after the first row, because whichever
        // assignment to caps[9] runs last is the one that stays.
        DeviceCapabilities revisedCapsForType9 = new DeviceCapabilities();
        revisedCapsForType9.capabilities[0] = true;
        revisedCapsForType9.capabilities[1] = true;
        revisedCapsForType9.capabilities[2] = true;
        revisedCapsForType9.capabilities[3] = true;
        revisedCapsForType9.capabilities[4] = true;
        revisedCapsForType9.capabilities[5] = true;
        revisedCapsForType9.capabilities[6] = true;
        revisedCapsForType9.capabilities[7] = false;
        revisedCapsForType9.capabilities[8] = true;
        revisedCapsForType9.capabilities[9] = false;
        revisedCapsForType9.capabilities[10] = false;
        revisedCapsForType9.capabilities[11] = false;
        revisedCapsForType9.capabilities[12] = true;
        revisedCapsForType9.capabilities[13] = true;
        revisedCapsForType9.capabilities[14] = false;
        revisedCapsForType9.capabilities[15] = false;
        revisedCapsForType9.capabilities[16] = true;
        revisedCapsForType9.capabilities[17] = true;
        revisedCapsForType9.capabilities[18] = true;
        revisedCapsForType9.capabilities[19] = false;
        revisedCapsForType9.capabilities[20] = false;
        revisedCapsForType9.capabilities[21] = false;
        // replaces the earlier entry for type 9
        caps[9] = revisedCapsForType9;

        // Type 17 sets flags 0 to 6, 8, 9, 12, 13 and 17 to 21. It is the only row where flags 19,
        // 20 and 21 are true.
        DeviceCapabilities capsForType17 = new DeviceCapabilities();
        capsForType17.capabilities[0] = true;
        capsForType17.capabilities[1] = true;
        capsForType17.capabilities[2] = true;
        capsForType17.capabilities[3] = true;
        capsForType17.capabilities[4] = true;
        capsForType17.capabilities[5] = true;
        capsForType17.capabilities[6] = true;
        capsForType17.capabilities[7] = false;
        capsForType17.capabilities[8] = true;
        capsForType17.capabilities[9] = true;
        capsForType17.capabilities[10] = false;
        capsForType17.capabilities[11] = false;
        capsForType17.capabilities[12] = true;
        capsForType17.capabilities[13] = true;
        capsForType17.capabilities[14] = false;
        capsForType17.capabilities[15] = false;
        capsForType17.capabilities[16] = false;
        capsForType17.capabilities[17] = true;
        capsForType17.capabilities[18] = true;
        capsForType17.capabilities[19] = true;
        capsForType17.capabilities[20] = true;
        capsForType17.capabilities[21] = true;
        caps[17] = capsForType17;

        // Type 18 sets flags 0 to 6, 8, 11, 13, 16 and 17. Flag 12 is false here, unlike most
        // other rows.
        DeviceCapabilities capsForType18 = new DeviceCapabilities();
        capsForType18.capabilities[0] = true;
        capsForType18.capabilities[1] = true;
        capsForType18.capabilities[2] = true;
        capsForType18.capabilities[3] = true;
        capsForType18.capabilities[4] = true;
        capsForType18.capabilities[5] = true;
        capsForType18.capabilities[6] = true;
        capsForType18.capabilities[7] = false;
        capsForType18.capabilities[8] = true;
        capsForType18.capabilities[9] = false;
        capsForType18.capabilities[10] = false;
        capsForType18.capabilities[11] = true;
        capsForType18.capabilities[12] = false;
        capsForType18.capabilities[13] = true;
        capsForType18.capabilities[14] = false;
        capsForType18.capabilities[15] = false;
        capsForType18.capabilities[16] = true;
        capsForType18.capabilities[17] = true;
        capsForType18.capabilities[18] = false;
        capsForType18.capabilities[19] = false;
        capsForType18.capabilities[20] = false;
        capsForType18.capabilities[21] = false;
        caps[18] = capsForType18;

        // Type 19 has exactly the same flags as type 18.
        DeviceCapabilities capsForType19 = new DeviceCapabilities();
        capsForType19.capabilities[0] = true;
        capsForType19.capabilities[1] = true;
        capsForType19.capabilities[2] = true;
        capsForType19.capabilities[3] = true;
        capsForType19.capabilities[4] = true;
        capsForType19.capabilities[5] = true;
        capsForType19.capabilities[6] = true;
        capsForType19.capabilities[7] = false;
        capsForType19.capabilities[8] = true;
        capsForType19.capabilities[9] = false;
        capsForType19.capabilities[10] = false;
        capsForType19.capabilities[11] = true;
        capsForType19.capabilities[12] = false;
        capsForType19.capabilities[13] = true;
        capsForType19.capabilities[14] = false;
        capsForType19.capabilities[15] = false;
        capsForType19.capabilities[16] = true;
        capsForType19.capabilities[17] = true;
        capsForType19.capabilities[18] = false;
        capsForType19.capabilities[19] = false;
        capsForType19.capabilities[20] = false;
        capsForType19.capabilities[21] = false;
        caps[19] = capsForType19;
    }

    /**
     * Returns the flag at capIndex for the current device type, or false when either index falls
     * outside the table or the type has no row. Example: if AppUtils.getCapabilityIndex() returns
     * 6, isSupported(10) gives true and isSupported(0) gives false. If it returns 2,
     * isSupported(10) gives false.
     */
    public boolean isSupported(int capIndex) {
        // The flag index is checked first. An index below 0 or above 21 returns false without
        // calling AppUtils.
        if (capIndex >= 0 && capIndex < 22) {
            // The type index is read again on every call and not cached, so lookups follow
            // whatever AppUtils.getCapabilityIndex() returns at that moment. The guard below only
            // lets through indices whose slot holds a row: 1 to 11 and 17 to 19. This keeps the
            // dereference of caps[capIdx] from reaching a null slot or going past the end of the
            // array.
            int capIdx = AppUtils.getCapabilityIndex();
            // types 12 to 16 have no entry in the matrix
            if (capIdx > 0 && capIdx < 20 && capIdx != 12 && capIdx != 13 && capIdx != 14
                    && capIdx != 15 && capIdx != 16) {
                // Both indices are in range and the row exists here. Example: a type index of 9
                // with capIndex 18 reads the replacement row and returns true. The first type 9
                // row would have given false.
                return caps[capIdx].capabilities[capIndex];
            }
        }
        // Reached for a flag index outside 0 to 21, or a type index of 0 or less, 12 to 16, or 20
        // and above. Each of these reports the flag as not supported.
        return false;
    }

}
