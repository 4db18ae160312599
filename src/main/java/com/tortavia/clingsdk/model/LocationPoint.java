/*
 * Fills a location sample whose fields are inherited from ClingAddressModel, using a map with
 * short keys such as t, lng, lat and tr.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import java.util.Map;

public class LocationPoint
  extends ClingAddressModel
  implements Comparable<Object>
{
  public LocationPoint() {}
  
  public LocationPoint(Map<String, Object> map)
  {
    parseFromMap(map);
  }
  
  public void parseFromMap(Map<String, Object> map)
  {
    this.timestamp = AppUtils.getLong(map, "t");
    this.longitude = AppUtils.getFloat(map, "lng").floatValue();
    this.latitude = AppUtils.getFloat(map, "lat").floatValue();
    this.distance = AppUtils.getFloat(map, "dis");
    // Any tr value above 0 sets tracking: 2 gives true, while 0 or -1 gives false.
    this.isTracking = AppUtils.getInteger(map, "tr").intValue() > 0;
    this.gpsType = AppUtils.getInteger(map, "tp");
    this.heartRate = AppUtils.getInteger(map, "hr");
  }
  
  @Override
  public int compareTo(Object another)
  {
    // Every point compares equal to every other, so a stable sort keeps the list's existing order.
    return 0;
  }
  
  @Override
  public String toString()
  {
    // heartRate is parsed but not printed.
    String timestampPart = "timestamp: " + this.timestamp;
    String longitudePart = String.format(", lng:%f, ", this.longitude);
    String latitudePart = String.format("lat:%f, ", this.latitude);
    String distancePart = String.format("dis:%.2f, ", this.distance);
    String trackingPart = "isTracking: " + this.isTracking;
    String gpsTypePart = ", gpstype: " + this.gpsType;
    return timestampPart + longitudePart + latitudePart + distancePart + trackingPart + gpsTypePart;
  }
}
