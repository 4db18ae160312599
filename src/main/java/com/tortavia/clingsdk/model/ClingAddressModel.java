package com.tortavia.clingsdk.model;

import java.util.Comparator;

/**
 * This class is defined for cling address cell in cling GPS data.
 *
 */

public class ClingAddressModel {
    // Timestamp
    public long timestamp = 0;
    // Longitude
    public double longitude = 0.0;
    // Latitude
    public double latitude = 0.0;
    // Distance
    public float distance = 0.0f;
    // address name
    public String address = null;
    // connected or not;
    public boolean connected;
    // time length
    public long duration;

    // time length from server
    public long durationServer;
    // current pace
    public long pace = 2400;
    // delta pace
    public long deltaPace;
    // delta speed
    public double deltaSpeed;
    // whether this point has been uploaded
    public boolean uploaded = false;
    // whether tracking is active
    public boolean isTracking;
    // Type of GPS
    public int gpsType = 0;
    // Distance from start point
    public float distanceFromStart = 0.0f;
    // milestone num
    public int milestoneNum = 0;
    // heart rate
    public int heartRate = 0;
    // second index
    public int secondIndex = 0;

    /**
     * Printed labels differ from the field names. For example, timestamp appears as mlTimeStamp
     * and address as mstrAddress.
     */
    @Override
    public String toString() {
        return "ClingAddressModel{" +
                "mlTimeStamp=" + timestamp +
                ", mdLng=" + longitude +
                ", mdLat=" + latitude +
                ", mfDis=" + distance +
                ", mstrAddress='" + address + '\'' +
                ", mbConnected=" + connected +
                ", mlDuration=" + duration +
                ", mlDurationServer=" + durationServer +
                ", mPace=" + pace +
                ", mDeltaPace=" + deltaPace +
                ", mDeltaSpeed=" + deltaSpeed +
                ", mbUploaded=" + uploaded +
                ", mbIsTracking=" + isTracking +
                ", mnGpsType=" + gpsType +
                ", mfDisFromStart=" + distanceFromStart +
                ", mnMilestoneNum=" + milestoneNum +
                ", mnHeartRate=" + heartRate +
                ", mnSecondIndex=" + secondIndex +
                '}';
    }

    /**
     * Sort comparator by time stamp
     */
    public static class TimestampComparator implements Comparator {

        /**
         * Ascending by timestamp: the result is negative when mdX is earlier. The result is
         * -1, 0 or 1.
         */
        public int compareTimestamp(ClingAddressModel mdX, ClingAddressModel mdY) {
            return mdX.timestamp < mdY.timestamp ? -1 : (mdX.timestamp == mdY.timestamp ? 0 : 1);
        }

        /**
         * Both arguments must be ClingAddressModel. Another type throws ClassCastException, and a
         * null throws NullPointerException.
         */
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTimestamp((ClingAddressModel) lhs, (ClingAddressModel) rhs);
        }
    }
}
