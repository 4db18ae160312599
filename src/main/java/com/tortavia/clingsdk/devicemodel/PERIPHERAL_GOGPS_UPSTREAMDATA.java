/*
 * Plain holder for one streamed sample: a timestamp, sport type, motion values, position, heart
 * and stamina readings, calories and cadence. Fields are public and callers set them directly; the
 * only behaviour is toString, which renders them for logging.
 */
package com.tortavia.clingsdk.devicemodel;

import com.tortavia.clingsdk.util.DateUtil;

public class PERIPHERAL_GOGPS_UPSTREAMDATA {

    public long timestamp;
    public int   mSport_type;

    public float deltadis;
    public float speed;
	public int   secondindex;
    public double longitude;
    public double latitude;
    public double altitude;
	public  int distance_km;
    public  int distance_km_max;
    public short heartrate;
    public short stamina;

    public short stamina_aerobic;
    public short stamina_anerobic;
    public int   kcal;
    public int   kcal_max;
    public short cadance;
    

    /**
     * Appends each field as name:value. The timestamp is also shown through
     * DateUtil.formatDateTimeSeconds, speed gets one decimal, the coordinates and deltadis get
     * six, and int and short fields use %d; mSport_type is printed under the key sporttype.
     */
    public String toString() {
        StringBuilder mSB = new StringBuilder();
        
        mSB.append(String.format("sporttype:%d, ",mSport_type));
        mSB.append(String.format("timestamp:%d(%s), ",timestamp,DateUtil.formatDateTimeSeconds(timestamp)));

        mSB.append(String.format(", secondindex:%d, ",secondindex));
        mSB.append(String.format("speed:%.1f, ",speed));
        mSB.append(String.format("longitude:%f, ",longitude));
        mSB.append(String.format("latitude:%f, ",latitude));
        mSB.append(String.format("altitude:%f, ",altitude));
        mSB.append(String.format(", distance_km:%d, ",distance_km));
        mSB.append(String.format(", distance_km_max:%d, ",distance_km_max));

        mSB.append(String.format(", heartrate:%d, ",heartrate));
        mSB.append(String.format(", stamina:%d, ",stamina));
        mSB.append(String.format(", stamina_aerobic:%d, ",stamina_aerobic));
        mSB.append(String.format(", stamina_anerobic:%d, ",stamina_anerobic));
        mSB.append(String.format(", kcal:%d, ",kcal));
        mSB.append(String.format(", kcal_max:%d, ",kcal_max));

        mSB.append(String.format(", cadance:%d ",cadance));
        mSB.append(String.format(", deltadis:%f ",deltadis));
        return mSB.toString();
    }
}
