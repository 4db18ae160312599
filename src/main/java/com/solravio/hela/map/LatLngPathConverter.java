/*
 * Converts a list of map coordinates into the tracking SDK's point model, copying latitude and
 * longitude, marking each point as tracking and storing the distance from the point before it as
 * computed by AppUtils.calcDistance. The output keeps the input order, one model per coordinate.
 */
package com.solravio.hela.map;

import com.amap.api.maps.model.LatLng;
import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.model.ClingAddressModel;
import com.tortavia.clingsdk.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class LatLngPathConverter {
    private static final String TAG = "a";

    private LatLngPathConverter() {
        LogUtil.enableTag(TAG);
    }

    /**
     * Builds a new list each call, so the caller owns it and the input list is only read.
     */
    public static ArrayList<ClingAddressModel> toClingPoints(List<LatLng> latLngs) {
        ArrayList<ClingAddressModel> arrayList = null;

        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (latLngs != null && latLngs.size() > 0) {
            arrayList = new ArrayList<>();
            ClingAddressModel clingPoint;
            ClingAddressModel preClingPoint = null;
            for (LatLng latLng : latLngs) {
                clingPoint = new ClingAddressModel();
                clingPoint.longitude = latLng.longitude;
                clingPoint.latitude = latLng.latitude;

                // Distance from the previous point; the first point starts at 0.
                clingPoint.distance = preClingPoint != null ? AppUtils.calcDistance(preClingPoint.latitude, preClingPoint.longitude, clingPoint.latitude, clingPoint.longitude) : 0;
                clingPoint.isTracking = true;
                arrayList.add(clingPoint);
                preClingPoint = clingPoint;
            }
        }

        return arrayList;
    }
}
