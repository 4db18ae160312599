/*
 * Plain holder for one reading with a timestamp, bpValue, bpHr and level; toString prints all four
 * on one line.
 */
package com.solravio.hela.model;

public class BpDataModel {
    public long timestamp;
    public int bpValue;
    public int bpHr;
    public int level;

    @Override
    public String toString() {

        return "BPDataModel{" + "timestamp=" + timestamp + ", bpvalue=" + bpValue + ", bphr="
            + bpHr + ", level=" + level + "}";

    }
}
