package com.tortavia.clingsdk.model;

/**
 * Adds annotation fields to a tracked address point. All start as null or 0. It has no comparator
 * of its own; the parent's TimestampComparator applies.
 */
public class ClingAddressExtendedModel extends ClingAddressModel {

    // Event label
    public String label;
    // Remark
    public String remark = null;
    // Status
    public String status = null;
    // Start offset
    public long startOffset = 0;
    // End offset
    public long endOffset = 0;
    // Type code
    public int typeCode = 0;
    // Misc flags
    public int flags = 0;
}
