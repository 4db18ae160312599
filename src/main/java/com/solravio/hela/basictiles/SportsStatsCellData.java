/*
 * Plain data for one list row, either a week header or day.
 */
package com.solravio.hela.basictiles;

public class SportsStatsCellData {
    public boolean isHeader;
    public long dayTimestamp;
    public int dataType;
    public double value;
    public int viewMode;
}
