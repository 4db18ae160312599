/*
 * Hosts either a Google map or an AMap view and draws recorded tracks, markers and a dark mask on
 * it. Each map-facing method picks its engine from HelaCommonUtil.refreshNotifyEnabled(): true
 * selects the Google objects, false the AMap ones. onCreate calls the subclass's initMapLayers,
 * shows the chosen view and forwards lifecycle calls to it. onMapSetupComplete runs once the map
 * and the location service are both ready. Track points go through processTrackPoints, optional
 * AMap trace correction and the subclass's onTracePointsReady, then drawTrackRoute splits them
 * into moving and stationary polylines. Markers from the marker helpers go into a shared list that
 * zoom-based thinning walks over.
 */
package com.solravio.hela.util.baseactivity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.trace.LBSTraceClient;
import com.amap.api.trace.TraceListener;
import com.amap.api.trace.TraceLocation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.solravio.hela.R;
import com.solravio.hela.map.HelaLocationService;
import com.solravio.hela.map.LatLngPathConverter;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.LogUtil;
import com.tortavia.clingsdk.model.ClingAddressModel;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must implement initMapLayers, which has to assign aMapView or googleMapView before
 * onCreate uses them, and onMapSetupComplete; they may override onTracePointsReady and
 * onMapSnapshot to receive processed points and snapshots.
 */
public abstract class HelaMapBaseActivity
        extends HelaContentCacheActivity
        implements OnMapReadyCallback {
    protected static final String paceTag = HelaMapBaseActivity.class.getSimpleName() + "pace";

    //=================================ZOOM LEVEL================================

    private final int      zoomLevel        = 12;
    private final int      zoomStep         = 10;

    //=================================MAP OBJECTS==============================

    protected AMap             aMap         = null;
    /**
     * googleMap is only assigned in onMapReady and aMap only in initAMapView, so both stay null
     * until their engine has finished its setup; the view fields are expected from the subclass's
     * initMapLayers.
     */
    protected GoogleMap        googleMap    = null;
    protected MapView          aMapView     = null;
    protected com.google.android.gms.maps.MapView googleMapView = null;

    //=================================TRACE================================

    protected LBSTraceClient traceClient;
    /**
     * Zoom used by every programmatic camera jump in this class: restoring the last saved position
     * and the first step of fitting bounds.
     */
    protected final int cameraZoom = 18;
    protected boolean   traceEnabled = false;
    /**
     * Stays 0 until onCreate sets it to 6dp, so routes drawn with this field before onCreate would
     * have zero width.
     */
    protected int lineWidth = 0;
    protected final int pointSpacing = 5;
    /**
     * Replaced in onCreate by 45dp converted to pixels; the 200 only holds before that.
     */
    protected int mapPadding = 200;



    //=======================CONSTANT==============================

    protected final int typeNone = 0;
    protected final int typeOne = 1;
    protected final int typeTwo = 2;
    protected final int typeThree = 3;
    protected final int typeFour = 4;

    //=======================OVERLAYS==============================
    private ArrayList<Object> overlays = null;

    //======================GRADIENT LINE============================

    private final int defaultUpper = 600;
    private final int defaultLower = 180;
    private final int defaultMid = 390;
    /**
     * Filled from color resources in onCreate; maxPaceColor is the single colour of Google moving
     * segments and the starting colour of AMap segments.
     */
    protected int minPaceColor;
    protected int medianPaceColor;
    protected int maxPaceColor;

    private int startColorMin = minPaceColor;
    private int startColorMax = maxPaceColor;

    //Upper bound of the pace color scale
    private int paceUpperBound = defaultUpper;
    //Lower bound of the pace color scale
    private int paceLowerBound = defaultLower;
    /**
     * Two points whose latitude and longitude each differ by less than this many degrees count as
     * the same position in drawTrackRoute.
     */
    private final double epsilon = 1e-6;

    /**
     * Set by onMapReady when the Google map arrives; onLocationReady checks it to decide whether
     * setup can complete.
     */
    private Boolean mapReady = false;
    /**
     * Becomes true once onMapSetupComplete has run on the Google path, so whichever of onMapReady
     * and onLocationReady comes second triggers setup and the other does nothing.
     */
    private Boolean mapReadyLock = false;

    /**
     * Guards onLocationReady so its setup runs once per ready event; onLocationLost clears it so a
     * later ready event runs the setup again.
     */
    private boolean callbackRegistered = false;

    /**
     * paceColor maps the clamped pace ratio onto hues from hueStart up to hueRange; see the worked
     * example there.
     */
    private final float hueStart = 7.2f;
    private final float hueRange = 144.0f;

    /**
     * Toggled on every paceColor call, so successive colours alternate between the base value and
     * the base value plus one.
     */
    private boolean alternateFlag = false;

    /**
     * Held so the two listeners below can dismiss it; each sets it back to null so a second click
     * does not dismiss twice.
     */
    AlertDialog locationDialog = null;

    /**
     * Closes the location dialog first, then opens the system location settings screen.
     */
    View.OnClickListener openLocationSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (locationDialog != null) {
                locationDialog.dismiss();
                locationDialog = null;
            }
            // The action string is the platform's location source settings action; the result
            // comes back to onActivityResult with request code 0.
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            startActivityForResult(intent, 0);
        }
    };

    View.OnClickListener closeLocationDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (locationDialog != null) {
                locationDialog.dismiss();
                locationDialog = null;
            }
        }
    };

    /**
     * correctTrace only sends points to the trace service while this is true; otherwise points
     * pass through unchanged.
     */
    private boolean traceCorrectionEnabled = false;

    //============================METHODS=================================

    private void applyVisibility(ArrayList<Object> src, boolean visible, boolean keepEnds) {
        // Step 0 makes applyVisibilityStep use the visible flag for every overlay it touches.
        applyVisibilityStep(src, visible, keepEnds, 0);
    }

    /**
     * With step above 1 the visible argument is ignored and visibility comes from the index alone.
     * For example, step 5 over 12 overlays with keepEnds shows indexes 5 and 10, hides 1–4 and
     * 6–9, and leaves 0 and 11 as they were.
     */
    private void applyVisibilityStep(ArrayList<Object> src, boolean visible, boolean keepEnds, int step) {
        if (src != null && src.size() > 0) {
            for (int i = 0; i < src.size(); ++i) {
                // keepEnds leaves the first and last overlays untouched, so they keep whatever
                // visibility they already had whether showing or hiding.
                if (keepEnds && (i == 0 || i == src.size() - 1)) {
                    continue;
                }
                boolean v = true;
                // Step 0 and step 1 both fall through to the plain visible flag.
                if (step > 1) {
                    v = i % step == 0;
                } else {
                    v = visible;
                }
                setOverlayVisible(src.get(i), v);
            }
        }
    }

    /**
     * Only markers made by addBitmapMarker and addViewMarker reach this list, so the visibility
     * helpers never touch polylines or ground overlays. The list is created lazily on the first
     * non-null overlay.
     */
    private void addOverlay(Object overlay) {
        if (overlay != null) {
            if (overlays == null) {
                overlays = new ArrayList<Object>();
            }
            // Additions and the visibility walks lock the same list, so a walk never sees an
            // overlay added halfway through.
            synchronized (overlays) {
                overlays.add(overlay);
            }
        }
    }

    /**
     * Calling clear() on a map removes everything drawn on it, including routes and the mask, not
     * just the tracked markers.
     */
    private void clearOverlay(Object map) {
        if (map != null) {
            if (map instanceof AMap) {
                ((AMap) AppUtils.convert(map)).clear();
            } else if (map instanceof GoogleMap) {
                ((GoogleMap) AppUtils.convert(map)).clear();
            }
        }
    }

    /**
     * Puts the translucent mask on whichever map is active; a null manufacturer string still gets
     * the mask.
     */
    protected void addMaskOverlay() {
        // Meizu devices skip the mask overlay.
        if (Build.MANUFACTURER == null || Build.MANUFACTURER.compareToIgnoreCase("Meizu") != 0) {
            addWorldOverlay(HelaCommonUtil.refreshNotifyEnabled() ? googleMap : aMap);
        }
    }

    /**
     * Clears both maps whether or not they exist (null is ignored), then empties the tracked
     * marker list so later visibility walks do not reach removed markers.
     */
    protected void clearOverlays() {
        clearOverlay(aMap);
        clearOverlay(googleMap);
        if (overlays != null) {
            overlays.clear();
        }
    }

    /**
     * Clamps the pace into the scale, interpolates a hue and returns a fully saturated colour.
     * With the default bounds 180 and 600, pace 390 gives ratio 210/420 = 0.5 and hue 0.5 × (144 −
     * 7.2) + 7.2 = 75.6. Pace 100 clamps to ratio 0 and hue 7.2, and pace 900 clamps to ratio 1
     * and hue 144.
     */
    protected int paceColor(long pace) {
        // The divisor is 420 with the default bounds; it stays non-zero only while the upper and
        // lower bounds differ.
        double alpha = (double) (pace - paceLowerBound) / (double) (paceUpperBound - paceLowerBound);
        if (alpha > 1)
            alpha = 1;
        if (alpha < 0)
            alpha = 0;

        // The hue spans hueStart to hueRange inclusive, because the ratio is first clamped to the
        // range 0 to 1.
        float hue = (float) ((alpha * (hueRange - hueStart)) + hueStart);
        int finalColor = Color.HSVToColor(new float[]{hue, 1.0f, 0.9f});
        // Alternate a one-unit color offset between calls.
        alternateFlag = !alternateFlag;
        // Adding one raises the low byte of the packed ARGB value, the blue channel, so
        // neighbouring vertices get colour values that differ by one.
        if (alternateFlag) {
            finalColor += 1;
        }
        return finalColor;
    }

    /**
     * Delegates to HelaCommonUtil.convertCoordinate with this activity as context;
     * processTrackPoints calls it only for points whose gpsType is 1.
     */
    protected LatLng convertLatLng(LatLng ll, int gpsType) {
        return HelaCommonUtil.convertCoordinate(this, ll, gpsType);
    }

    //Deal with bitmap markers
    protected Object addBitmapMarker(Object map, Bitmap bitmap, double lat, double lng, boolean isVisible) {
        // Returns the engine's marker object, or null when either argument is null or the map is
        // neither engine type. The result is recorded for visibility thinning.
        if (map != null && bitmap != null) {
            Object result = null;
            if (map instanceof AMap) {
                AMap aMap = (AMap) AppUtils.convert(map);
                Marker marker = null;
                final MarkerOptions markerOptions = new MarkerOptions();

                markerOptions.position(new LatLng(lat, lng));
                markerOptions.draggable(false);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                markerOptions.visible(isVisible);
                // Markers sit at z-index 3, above routes at 2 and the mask at 1.
                markerOptions.zIndex(3.0f);

                marker = aMap.addMarker(markerOptions);
                result = marker;
            } else if (map instanceof GoogleMap) {
                GoogleMap googleMap = (GoogleMap) AppUtils.convert(map);

                com.google.android.gms.maps.model.MarkerOptions option = new com.google.android.gms.maps.model.MarkerOptions();
                option.position(new com.google.android.gms.maps.model.LatLng(lat, lng));
                option.draggable(false);
                option.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap));
                option.visible(true);

                result = googleMap.addMarker(option);
            } else {
                return null;
            }
            // Recording happens here, so addViewMarker's Google branch, which delegates to this
            // method, is not recorded twice.
            addOverlay(result);
            return result;
        }
        return null;
    }

    //Deal with view markers
    protected Object addViewMarker(Object map, View view, double lat, double lng, boolean isVisible) {
        // AMap builds the icon straight from the view; the Google map renders the view to a bitmap
        // first and then reuses addBitmapMarker. Any failure, including running out of memory,
        // leaves the result null.
        if (map != null && view != null) {
            Object marker = null;

            try {
                if (map instanceof AMap) {
                    AMap aMap = (AMap) AppUtils.convert(map);

                    final MarkerOptions markerOptions = new MarkerOptions();

                    markerOptions.position(new LatLng(lat, lng));
                    markerOptions.draggable(false);
                    markerOptions.visible(isVisible);
                    markerOptions.zIndex(3.0f);

                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(view);
                    // Without an icon descriptor no marker is added and null is returned.
                    if (bitmapDescriptor == null) {
                        return marker;
                    }
                    markerOptions.icon(bitmapDescriptor);
                    marker = aMap.addMarker(markerOptions);
                    addOverlay(marker);
                } else if (map instanceof GoogleMap) {
                    // A null bitmap leaves the marker null and adds nothing.
                    Bitmap bitmap = HelaCommonUtil.getViewBitmap(view);
                    if (bitmap != null) {
                        marker = addBitmapMarker(map, bitmap, lat, lng, isVisible);
                    }
                }
            } catch (OutOfMemoryError error) {
                // The marker is skipped when its icon cannot be allocated.
            } catch (Exception e) {
                e.printStackTrace();
            }
            return marker;
        }
        return null;
    }

    protected Map<String, Object> getContentMap(int mapDateIndex, int mapPointsIndex) {
        // Returns null unless both indexes are positive; the cache key joins logTag with the
        // points index, matching putContentMap.
        return mapDateIndex > 0 && mapPointsIndex > 0 ? settings.loadContentMap(mapDateIndex, logTag + mapPointsIndex) : null;
    }

    /**
     * Moves instantly with no animation, zero tilt and zero bearing, on whichever map is active.
     * It does nothing when that map is not yet available.
     */
    protected void moveCamera(double lat, double lng, float zoomLevel) {
        if (HelaCommonUtil.refreshNotifyEnabled()) {
            if (googleMap != null) {
                googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new CameraPosition(new com.google.android.gms.maps.model.LatLng(lat, lng), zoomLevel, 0.0f, 0.0f)));
            }
        } else {
            if (aMap != null) {
                aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new com.amap.api.maps.model.CameraPosition(new LatLng(lat, lng), zoomLevel, 0.0f, 0.0f)));
            }
        }
    }

    //Cache the map contents
    protected void putContentMap(int mapDateIndex, int mapPointsIndex, Map<String, Object> contentMap) {
        // Writes only when both indexes are positive and the map holds at least one entry, so an
        // empty map never replaces a cached one.
        if (mapDateIndex > 0 && mapPointsIndex > 0 && contentMap != null && contentMap.size() > 0) {
            settings.saveContentMap(mapDateIndex, logTag + mapPointsIndex, contentMap);
        }
    }


    /**
     * Needs at least two points and two colours; with useGradient the line blends between the
     * colour given for each vertex, so colorValues is expected to line up with points.
     */
    protected void drawGradientRoute(AMap map, ArrayList<LatLng> points, ArrayList<Integer> colorValues, int lineWidth) {
        if (map != null && points != null && points.size() > 1 && colorValues != null && colorValues.size() > 1) {
            PolylineOptions options = new PolylineOptions();
            options.addAll(points);
            options.width(lineWidth);
            // drawTrackRoute builds points and colorValues in step, one colour per added vertex.
            options.colorValues(colorValues);
            options.useGradient(true);
            options.zIndex(2.0f);
            map.addPolyline(options);
        }
    }

    /**
     * Stationary segments use the gainsboro colour resource and the width set in onCreate.
     */
    protected void drawRoute(AMap map, List<LatLng> points) {
        drawDashedRoute(map, points, lineWidth, getResources().getColor(R.color.gainsboro));
    }

    /**
     * Draws a dotted AMap line of at least two points; unlike drawGradientRoute it does not check
     * the map for null.
     */
    protected void drawDashedRoute(AMap map, List<LatLng> points, int lineWidth, int lineColor) {
        if (points != null && points.size() > 1) {
            PolylineOptions options = new PolylineOptions();
            options.addAll(points);
            options.width(lineWidth);
            options.color(lineColor);
            options.setDottedLine(true);
            options.zIndex(2.0f);
            map.addPolyline(options);
        }
    }

    /**
     * Google moving segments get one flat colour; no per-vertex colours are used on this engine.
     */
    protected void drawGradientRouteGoogle(GoogleMap map, ArrayList<com.google.android.gms.maps.model.LatLng> latLngs, int color, int lineWidth) {
        if (map != null) {
            com.google.android.gms.maps.model.PolylineOptions options = new com.google.android.gms.maps.model.PolylineOptions();
            options.addAll(latLngs);
            options.width((float) lineWidth);
            options.color(color);
            options.zIndex(2.0f);
            map.addPolyline(options);
        }
    }

    protected void drawRouteGoogle(GoogleMap map, List<com.google.android.gms.maps.model.LatLng> points) {
        drawDashedRouteGoogle(map, points, lineWidth, getResources().getColor(R.color.gainsboro));
    }

    /**
     * Accepts a single point, unlike the AMap dashed route, and draws a solid line in the given
     * colour.
     */
    protected void drawDashedRouteGoogle(GoogleMap map, List<com.google.android.gms.maps.model.LatLng> latLngs, int lineWidth, int lineColor) {
        if (latLngs != null && latLngs.size() > 0) {
            com.google.android.gms.maps.model.PolylineOptions options = new com.google.android.gms.maps.model.PolylineOptions();
            options.addAll(latLngs);
            options.width((float) lineWidth);
            options.color(lineColor);
            options.zIndex(2.0f);
            map.addPolyline(options);
        }
    }

    /**
     * Only marker objects of either engine are handled; any other overlay is ignored. The AMap
     * branch skips the call when visibility already matches.
     */
    protected void setOverlayVisible(Object overlay, boolean visible) {
        if (overlay != null) {
            if (overlay instanceof Marker) {
                Marker marker = (Marker) AppUtils.convert(overlay);
                if (visible != marker.isVisible()) {
                    marker.setVisible(visible);
                }
            } else if (overlay instanceof com.google.android.gms.maps.model.Marker) {
                com.google.android.gms.maps.model.Marker marker = (com.google.android.gms.maps.model.Marker) AppUtils.convert(overlay);
                marker.setVisible(visible);
            }
        }
    }

    /**
     * Hook that receives the final track points, either corrected or as passed in; the base
     * version does nothing.
     */
    protected void onTracePointsReady(ArrayList<ClingAddressModel> points) {
    }

    /**
     * Smooths the window src[start, start + size) in place, one axis at a time. For example, start
     * 4 and size 5 use the five-point helper on models 4 to 8.
     */
    protected void smoothTrack(ArrayList<ClingAddressModel> src, int start, int size) {
        // A window that runs past the list, a negative start or an empty size returns without
        // change.
        if (src == null || size <= 0 || start < 0 || src.size() < start + size) {
            return;
        }
        double[] srcLat = new double[size];
        double[] srcLng = new double[size];
        double[] dstLat = new double[size];
        double[] dstLng = new double[size];
        ClingAddressModel model;
        for (int i = 0; i < size; ++i) {
            model = src.get(i + start);
            srcLat[i] = model.latitude;
            srcLng[i] = model.longitude;
        }
        // The helper is chosen by window length: up to 3, up to 5 or up to 7 points. Longer
        // windows are logged and left untouched.
        if (size <= 3) {
            HelaCommonUtil.smoothThreePoint(srcLat, dstLat, size);
            HelaCommonUtil.smoothThreePoint(srcLng, dstLng, size);
        } else if (size <= 5) {
            HelaCommonUtil.smoothFivePoint(srcLat, dstLat, size);
            HelaCommonUtil.smoothFivePoint(srcLng, dstLng, size);
        } else if (size <= 7) {
            HelaCommonUtil.smoothSevenPoint(srcLat, dstLat, size);
            HelaCommonUtil.smoothSevenPoint(srcLng, dstLng, size);
        } else {
            LogUtil.error(logTag, "size not supported");
            return;
        }

        // Results are written back into the same model objects, so callers holding these models
        // see the smoothed coordinates.
        for (int i = 0; i < size; ++i) {
            model = src.get(i + start);
            model.latitude = dstLat[i];
            model.longitude = dstLng[i];
        }
    }

    /**
     * Thins markers when zoomed out by showing only every step-th one. For example, zoom 7.0 falls
     * in the band below 8.0, so step is 50 and markers 0, 50, 100… show. From zoom 12 up every
     * middle marker shows, and hiding never changes the two end markers.
     */
    protected void applyZoomVisibility(boolean visible, float zoom) {
        if (visible) {
            int step = 0;
            if (zoom < 6.0f) {
                step = 200;
            } else if (zoom < 6.4f) {
                step = 100;
            } else if (zoom < 8.0f) {
                step = 50;
            } else if (zoom < 9.0f) {
                step = 20;
            } else if (zoom < 10.0f) {
                step = 10;
            } else if (zoom < 12.0f) {
                step = 5;
            } else {
                applyVisibilityAll(true, true);
                return;
            }
            applyVisibilityStepAll(true, step);
        } else {
            applyVisibilityAll(false, true);
        }
    }

    protected void applyVisibilityStepAll(boolean keepEnds, int step) {
        if (overlays != null) {
            synchronized (overlays) {
                applyVisibilityStep(overlays, true, keepEnds, step);
            }
        }
    }

    protected void applyVisibilityAll(boolean visible, boolean keepEnds) {
        if (overlays != null) {
            synchronized (overlays) {
                applyVisibility(overlays, visible, keepEnds);
            }
        }
    }

    /**
     * Jumps to the first point at once, then fits all points 500 ms later with per-side padding
     * from the Rect. With one point only the first jump happens.
     */
    protected void moveToBoundsAMap(final LatLng[] points, final Rect padding) {
        try {
            if (aMap != null && points != null && points.length > 0) {
                // moveCamera picks its map from refreshNotifyEnabled(), not from the array type.
                moveCamera(points[0].latitude, points[0].longitude, cameraZoom);
                if (points.length > 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The Handler is created inside the UI-thread runnable, so the delayed
                            // fit also runs on the main thread.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LatLngBounds.Builder boundsBuilder = new LatLngBounds
                                            .Builder();
                                    for (LatLng point: points) {
                                        boundsBuilder.include(point);
                                    }
                                    // The bounds are rebuilt at run time from the captured array,
                                    // so changing the array before the delay ends changes the fit.
                                    aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(boundsBuilder.build(), padding.left, padding.right, padding.top, padding.bottom));
                                }
                            }, 500);
                        }
                    });
                }
            }
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    protected void moveToBoundsGoogle(final com.google.android.gms.maps.model.LatLng[] points, final Rect padding) {
        try {
            if (googleMap != null && points != null && points.length > 0) {
                moveCamera(points[0].latitude, points[0].longitude, cameraZoom);
                if (points.length > 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    com.google.android.gms.maps.model.LatLngBounds.Builder boundsBuilder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
                                    for (com.google.android.gms.maps.model.LatLng point: points) {
                                        boundsBuilder.include(point);
                                    }
                                    // The Google call takes one padding value, so only padding.top
                                    // is used, on all sides.
                                    googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding.top));
                                }
                            }, 500);
                        }
                    });
                }
            }
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Dispatches by the array's runtime element type; any other array type does nothing.
     */
    protected void moveToBounds(Object[] points, Rect padding) {
        if (points instanceof LatLng[]) {
            moveToBoundsAMap((LatLng[]) points, padding);
        } else if (points instanceof com.google.android.gms.maps.model.LatLng[]) {
            moveToBoundsGoogle((com.google.android.gms.maps.model.LatLng[]) points, padding);
        }
    }

    protected boolean isValidLatitude(double latitude) {
        return latitude >= -90.0 && latitude <= 90.0;
    }

    /**
     * The request is made from an AsyncTask background thread; the engine callback passes the
     * bitmap to onMapSnapshot.
     */
    protected void takeMapSnapshot() {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] params) {
                if (HelaCommonUtil.refreshNotifyEnabled()) {
                    if (googleMap != null) {
                        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                // Google gives no status, so 0 is passed.
                                onMapSnapshot(bitmap, 0);
                            }
                        });
                    }
                } else {
                    if (aMap != null) {
                        aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
                            @Override
                            public void onMapScreenShot(Bitmap bitmap) {

                            }

                            // Only the overload with a status forwards the bitmap; the
                            // single-argument one does nothing.
                            @Override
                            public void onMapScreenShot(Bitmap bitmap, int status) {
                                LogUtil.debug(logTag, "amap snap shot done. " + status);
                                onMapSnapshot(bitmap, status);
                            }
                        });
                    }
                }
                return null;
            }
        }.execute();
    }

    protected void onMapSnapshot(Bitmap bitmap, int status) {

    }

    /**
     * Draws a screen-wide, 360dp-tall bitmap filled with black at alpha 102 of 255 and stretches
     * it over the globe as two ground overlays split at longitude 0. Both halves share one
     * descriptor and sit at z-index 1, below routes and markers.
     */
    protected void addWorldOverlay(Object map) {
        // The alpha 102 out of 255 makes the fill about 40% opaque.
        ColorDrawable drawable = new ColorDrawable(Color.argb(102, 0, 0, 0));
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, HelaCommonUtil.dpToPx(360.0f), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, screenWidth, HelaCommonUtil.dpToPx(360.0f));
        drawable.draw(canvas);
        if (map instanceof GoogleMap) {
            GoogleMap googleMap = (GoogleMap) AppUtils.convert(map);
            com.google.android.gms.maps.model.BitmapDescriptor desc = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bitmap);
            // The west half spans longitude −179 to 0 and latitude −90 to 90; the east half spans
            // 0 to 179.
            com.google.android.gms.maps.model.LatLng latLng = new com.google.android.gms.maps.model.LatLng(-90, -179);
            com.google.android.gms.maps.model.LatLng latLngB = new com.google.android.gms.maps.model.LatLng(90, 0);
            com.google.android.gms.maps.model.LatLngBounds bounds = new com.google.android.gms.maps.model.LatLngBounds.Builder().include(
                    latLngB).include(latLng).build();
            GroundOverlayOptions options = new GroundOverlayOptions();
            options.positionFromBounds(bounds);
            options.image(desc);
            options.zIndex(1.0f);
            googleMap.addGroundOverlay(options);
            com.google.android.gms.maps.model.LatLng latLngC = new com.google.android.gms.maps.model.LatLng(-90, 0);
            com.google.android.gms.maps.model.LatLng latLngD = new com.google.android.gms.maps.model.LatLng(90, 179);
            com.google.android.gms.maps.model.LatLngBounds boundsG = new com.google.android.gms.maps.model.LatLngBounds.Builder().include(
                    latLngD).include(latLngC).build();
            GroundOverlayOptions optionsG = new GroundOverlayOptions();
            optionsG.positionFromBounds(boundsG);
            optionsG.image(desc);
            optionsG.zIndex(1.0f);
            googleMap.addGroundOverlay(optionsG);
        } else {
            AMap aMap = (AMap) AppUtils.convert(map);
            // The AMap halves use latitude −89 to 89 instead of the full ±90.
            LatLng latLng = new LatLng(-89, -179);
            LatLng latLngB = new LatLng(89, 0);
            BitmapDescriptor desc = BitmapDescriptorFactory.fromBitmap(bitmap);
            LatLngBounds bounds = new LatLngBounds.Builder().include(latLngB).include(latLng).build();
            com.amap.api.maps.model.GroundOverlayOptions options = new com.amap.api.maps.model.GroundOverlayOptions();
            options.positionFromBounds(bounds);
            options.image(desc);
            options.zIndex(1.0f);
            aMap.addGroundOverlay(options);
            LatLng latLngD = new LatLng(-89, 0);
            LatLng latLngC = new LatLng(89, 179);
            LatLngBounds boundsG = new LatLngBounds.Builder().include(latLngC).include(latLngD).build();
            com.amap.api.maps.model.GroundOverlayOptions optionsG = new com.amap.api.maps.model.GroundOverlayOptions();
            optionsG.positionFromBounds(boundsG);
            optionsG.image(desc);
            optionsG.zIndex(1.0f);
            aMap.addGroundOverlay(optionsG);
        }
    }

    /**
     * Needs at least two points. Splits the track into runs with the same isTracking value and
     * draws moving runs as pace-coloured lines and stationary runs as dotted gainsboro lines.
     */
    protected void drawTrackRoute(ArrayList<? extends ClingAddressModel> data) {
        if (data == null || data.size()<=1) {
            return;
        }
        if (HelaCommonUtil.refreshNotifyEnabled()) {
            ArrayList<com.google.android.gms.maps.model.LatLng> points = new ArrayList<com.google.android.gms.maps.model.LatLng>();
            // The Google branch does no duplicate or pace filtering; it only drops near-zero
            // points and closes a run when isTracking flips or at the last point.
            boolean lastMovingRouteFlag = true;
            for (int i = 0; i < data.size(); i++) {
                ClingAddressModel addre = data.get(i);

                //Possibly corrupted trackpoint, discard.
                if (Math.abs(addre.longitude) <= 0.01 && Math.abs(addre.latitude) <= 0.01) {
                    // A near-zero last point is not added, but it still falls through so the final
                    // run is drawn.
                    if (i < data.size() - 1) {
                        continue;
                    }
                } else {
                    points.add(new com.google.android.gms.maps.model.LatLng(addre.latitude, addre.longitude));
                }

                // The point where isTracking flips is added before the run closes, so it ends the
                // old run.
                if (lastMovingRouteFlag != addre.isTracking || i == data.size() - 1) {

                    if (lastMovingRouteFlag) {
                        LogUtil.debug(logTag, "gradient route: size: " + points.size());
                        drawGradientRouteGoogle(googleMap, points, maxPaceColor, lineWidth);
                    } else {
                        LogUtil.debug(logTag, "dash route: size: " + points.size());
                        drawRouteGoogle(googleMap, points);
                    }

                    // New Google runs start empty, so neighbouring runs share no vertex.
                    points = new ArrayList<com.google.android.gms.maps.model.LatLng>();
                    lastMovingRouteFlag = addre.isTracking;
                }
            }
        } else {
            // For example, with A and B tracking, C not tracking and D the last point: A and B are
            // added, then C flips the flag, is added and closes a gradient A-B-C. The next list
            // starts as [C], and D adds itself and closes a dotted C-D.
            ArrayList<LatLng> points = new ArrayList<LatLng>();
            ArrayList<Integer> colors = new ArrayList<Integer>();

            int color = maxPaceColor;
            long pace;
            boolean lastMovingRouteFlag = true;
            ClingAddressModel lastAddre = null;
            LatLng lastLatLng = null;
            boolean sameFlag = false;
            boolean forceDisplay = false;



            for (int i = 0; i < data.size(); i++) {
                ClingAddressModel addre = data.get(i);

                forceDisplay = false;

                //Possibly corrupted trackpoint, discard.
                if (Math.abs(addre.longitude) <= 0.01 && Math.abs(addre.latitude) <= 0.01) {
                    if (i < data.size() - 1) {
                        continue;
                    }
                    // sameFlag keeps the near-zero last point out of the lists while forceDisplay
                    // still closes the run.
                    sameFlag = true;
                }

                // A segment closes when isTracking flips or at the last input point. The flag starts
                // as true, so the first segment is treated as moving until a stationary point
                // appears.
                if (lastMovingRouteFlag != addre.isTracking || i == data.size() - 1) {
                    forceDisplay = true;
                }

                if (lastAddre != null) {
                    // A tracking point is dropped if it is within epsilon of the last kept point
                    // or its pace is above 1800 or below 2. Stationary points are never dropped
                    // here.
                    if ((Math.abs(lastAddre.latitude - addre.latitude) < epsilon && Math.abs(lastAddre.longitude - addre.longitude) < epsilon) ||
                            (addre.pace > 1800 || addre.pace < 2)) {
                        if (addre.isTracking) {
                            // A skipped point also keeps the next point from being added.
                            sameFlag = true;
                            if (!forceDisplay) {
                                continue;
                            }
                        }
                    }
                }

                // Each added vertex gets its own paceColor call, so points and colors stay the
                // same length for drawGradientRoute.
                if (!sameFlag) {
                    lastLatLng = new LatLng(addre.latitude, addre.longitude);
                    points.add(lastLatLng);
                    pace = addre.pace;
                    color = paceColor(pace);
                    float distance = addre.distance;
                    colors.add(Integer.valueOf(color));
                    lastAddre = addre;
                }

                // A run of fewer than two points is passed on, but the draw helpers ignore it.
                if (forceDisplay) {
                    if (lastMovingRouteFlag) {
                        LogUtil.debug(logTag, "gradient route: size: " + points.size() + ", colors: " + colors.size());
                        drawGradientRoute(aMap, points, colors, lineWidth);
                    } else {
                        LogUtil.debug(logTag, "dash route: size: " + points.size());
                        drawRoute(aMap, points);
                    }
                    // Seeding the next run with the last kept point and its colour joins the runs
                    // with no gap.
                    points = new ArrayList<LatLng>();
                    colors = new ArrayList<Integer>();
                    points.add(lastLatLng);
                    colors.add(Integer.valueOf(color));
                    lastMovingRouteFlag = addre.isTracking;
                }

                sameFlag = false;
            }
        }
    }

    protected boolean isValidLongitude(double longitude) {
        return longitude >= -180.0 && longitude <= 180.0;
    }

    protected abstract void initMapLayers();


    /**
     * Out-of-range points are zeroed, which drawTrackRoute later discards as near-zero points;
     * points with gpsType 1 are converted in place. The list then goes to trace correction on AMap
     * or straight to onTracePointsReady on Google.
     */
    protected void processTrackPoints(ArrayList<ClingAddressModel> points) {
        if (points != null && points.size() > 0) {
            for (ClingAddressModel point : points) {
                if (!isValidLatitude(point.latitude) || !isValidLongitude(point.longitude)) {
                    point.longitude = 0.0;
                    point.latitude = 0.0;
                } else {
                    // After conversion the point keeps gpsType 1, which correctTrace reads to pick
                    // its mode.
                    if (point.gpsType == 1) {
                        LatLng latLng = convertLatLng(new LatLng(point.latitude, point.longitude), point.gpsType);
                        point.latitude = latLng.latitude;
                        point.longitude = latLng.longitude;
                    }
                }
            }
            if (!HelaCommonUtil.refreshNotifyEnabled()) {
                correctTrace(points);
            } else {
                onTracePointsReady(points);
            }
        }
    }

    @Override
    protected void onLocationLost() {
        // Only clears the guard; callbacks already set on the location service stay in place.
        if (callbackRegistered) {
            callbackRegistered = false;
        }
    }

    @Override
    protected void onLocationReady() {
        // Registers an empty map callback with the location service. On AMap it configures the
        // map, restores the last saved position and completes setup each time it runs. On Google
        // it completes setup only if onMapReady came first.
        if (!callbackRegistered) {
            callbackRegistered = true;
            if (locationService != null) {
                locationService.setMapCallBack(new HelaLocationService.MapCallback() {
                    @Override
                    public void startTracking() {
                    }

                    @Override
                    public void stopTracking() {
                    }
                });
            }
            if (!HelaCommonUtil.refreshNotifyEnabled()) {
                configureAMap();
                float lastLatitude = ClingSharedPreferenceUtil.getInstance().getLastLatitude();
                float lastLongitude = ClingSharedPreferenceUtil.getInstance().getLastLongitude();
                // Only upper limits are checked; the saved position is used when both values are
                // at most 180.
                if (lastLongitude <= 180.0f && lastLatitude <= 180.0f) {
                    moveCamera(lastLatitude, lastLongitude, cameraZoom);
                }
                onMapSetupComplete();
            } else {
                // Check-and-set inside the block so that this path and onMapReady together call
                // onMapSetupComplete at most once.
                synchronized (mapReadyLock) {
                    if (!mapReadyLock && mapReady) {
                        mapReadyLock = true;
                        onMapSetupComplete();
                    }
                }
            }
        }
    }

    /**
     * Incremented on every correction request so each query gets its own id.
     */
    private int traceRequestId = 0;

    /**
     * Needs traceClient, which this class only assigns in configureAMap. Each outcome reaches
     * onTracePointsReady once: the original points when disabled, short, offline or failed, and
     * points rebuilt from the corrected path on success.
     */
    protected void correctTrace(final ArrayList<ClingAddressModel> points) {
        if (traceCorrectionEnabled && points != null && points.size() > 1 && AppUtils.isNetworkAvailable()) {

            List<TraceLocation> tlList = new ArrayList<TraceLocation>();
            int mode = 1;

            for (ClingAddressModel model : points) {
                TraceLocation tr = new TraceLocation();
                tr.setLatitude(model.latitude);
                tr.setLongitude(model.longitude);
                // Timestamps are multiplied by 1000, turning seconds into the milliseconds the
                // trace API takes.
                tr.setTime(model.timestamp * 1000L);
                // Overwritten on every pass, so the last point's gpsType picks the mode: 2 for
                // type 1, otherwise 1.
                mode = model.gpsType == 1 ? 2 : 1;
                tlList.add(tr);
            }

            traceClient.queryProcessedTrace(traceRequestId++, tlList, mode, new TraceListener() {
                @Override
                public void onRequestFailed(int i, String s) {
                    LogUtil.debug(logTag, "trace correct failed: " + s);
                    // On failure the uncorrected input goes downstream, so the subclass still gets
                    // a track.
                    onTracePointsReady(points);
                }

                @Override
                public void onTraceProcessing(int i, int i1, List<LatLng> list) {

                }

                @Override
                public void onFinished(int i, List<LatLng> list, int i1, int i2) {
                    LogUtil.debug(logTag, "trace correct succeeded.");
                    // The corrected path arrives as plain coordinates, so the models are rebuilt
                    // from it and fields of the original points are not carried over.
                    ArrayList<ClingAddressModel> newPoints = LatLngPathConverter.toClingPoints(list);
                    onTracePointsReady(newPoints);
                }
            });
        } else {
            onTracePointsReady(points);
        }
    }

    /**
     * Order matters: colours and line width are loaded before initMapLayers so subclasses can
     * draw, and the views must exist before one is shown and started. Google registers its ready
     * callback before onCreate, while AMap runs onCreate before fetching the map object.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.enableTag(logTag);

        shouldBindLocation = true;

        minPaceColor = getResources().getColor(R.color.tortavia_map_pace_minimum_value);
        medianPaceColor = getResources().getColor(R.color.tortavia_map_pace_median_value);
        maxPaceColor = getResources().getColor(R.color.tortavia_map_pace_maximum_value);

        // Routes are 6dp wide and map padding 45dp, both converted to pixels for this screen.
        lineWidth = HelaCommonUtil.dpToPx(6.0f);
        mapPadding = HelaCommonUtil.dpToPx(45.0f);

        // The subclass must assign the map view fields here; whichever of them stays null is
        // skipped below.
        initMapLayers();

        if (HelaCommonUtil.refreshNotifyEnabled()) {
            if (aMapView != null) {
                aMapView.setVisibility(View.GONE);
            }
            if (googleMapView != null) {
                googleMapView.setVisibility(View.VISIBLE);
                // onMapReady is called later through the OnMapReadyCallback this activity
                // implements.
                googleMapView.getMapAsync(this);
                googleMapView.onCreate(savedInstanceState);
            }
        } else {
            if (googleMapView != null) {
                googleMapView.setVisibility(View.GONE);
            }
            if (aMapView != null) {
                aMapView.setVisibility(View.VISIBLE);
                aMapView.onCreate(savedInstanceState);
                // aMap stays null until this runs, so AMap drawing before it has no map.
                initAMapView();
            }
        }
    }

    /**
     * The location service callbacks are detached before the active map view is destroyed, so the
     * service keeps no references to this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (locationService != null) {
            // Both the map callback and the location callback are cleared.
            locationService.setMapCallBack(null);
            locationService.setmLocationCallBack(null);
        }
        if (HelaCommonUtil.refreshNotifyEnabled()) {
            if (googleMapView != null) {
                googleMapView.onDestroy();
            }
        } else {
            if (aMapView != null) {
                aMapView.onDestroy();
            }
        }
    }

    /**
     * A fling that starts inside the active map view returns false without calling the superclass,
     * so the map keeps its own pan gestures.
     */
    @Override
    public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
        if (HelaCommonUtil.refreshNotifyEnabled()) {
            if (isPointInView((int) firstEvent.getX(), (int) firstEvent.getY(), googleMapView)) {
                return false;
            }
        } else {
            if (isPointInView((int) firstEvent.getX(), (int) firstEvent.getY(), aMapView)) {
                return false;
            }
        }
        return super.onFling(firstEvent, secondEvent, velocityX, velocityY);
    }

    /**
     * Called at most once on the Google path; on the AMap path it runs on every onLocationReady
     * that passes the guard.
     */
    protected abstract void onMapSetupComplete();

    /**
     * Stores the map, configures it and restores the last saved position. Setup completes here
     * only if the location service already exists; otherwise mapReady tells onLocationReady to
     * finish it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        LogUtil.debug(logTag, "onMapReady is in");
        this.googleMap = googleMap;
        configureGoogleMap();
        moveCamera(ClingSharedPreferenceUtil.getInstance().getLastLatitude(), ClingSharedPreferenceUtil.getInstance().getLastLongitude(), cameraZoom);

        // After setup has run once, later calls still reconfigure the map and move the camera but
        // skip setup.
        synchronized (mapReadyLock) {
            if (!mapReadyLock) {
                mapReady = true;
                if (locationService != null) {
                    mapReadyLock = true;
                    onMapSetupComplete();
                }
            }
        }
    }

    /**
     * The map view pauses before the activity, the reverse of onResume.
     */
    @Override
    protected void onPause() {
        if (HelaCommonUtil.refreshNotifyEnabled()) {
            if (googleMapView != null) {
                googleMapView.onPause();
            }
        } else {
            if (aMapView != null) {
                aMapView.onPause();
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (HelaCommonUtil.refreshNotifyEnabled()) {
            if (googleMapView != null) {
                googleMapView.onResume();
            }
        } else {
            if (aMapView != null) {
                aMapView.onResume();
            }
        }
    }

    /**
     * Only the AMap view receives outState; the Google view is not passed any saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (HelaCommonUtil.refreshNotifyEnabled()) {
            // The Google map view saves no state here.
        } else {
            if (aMapView != null) {
                aMapView.onSaveInstanceState(outState);
            }
        }
    }

    /**
     * setMyLocationEnabled throws SecurityException without location permission; the exception is
     * caught so the remaining UI settings are still applied.
     */
    protected void configureGoogleMap() {
        googleMap.setLocationSource(locationService);
        try {
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException exception) {
            exception.printStackTrace();
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
    }

    /**
     * Creates the trace client that correctTrace needs, uses the location service as the location
     * source and turns off rotate and tilt gestures. Requires aMap to be non-null.
     */
    protected void configureAMap() {
        traceClient = LBSTraceClient.getInstance(getApplicationContext());
        aMap.setLocationSource(locationService);
        aMap.setMyLocationEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setCompassEnabled(false);
        aMap.getUiSettings().setRotateGesturesEnabled(false);
        aMap.getUiSettings().setTiltGesturesEnabled(false);
        aMap.getUiSettings().setZoomGesturesEnabled(true);
        aMap.setMyLocationType(1);
    }

    /**
     * Fetches the map once; later calls keep the first map object.
     */
    protected void initAMapView() {
        if (!HelaCommonUtil.refreshNotifyEnabled()) {
            if (aMap == null) {
                // Called after the AMap view's onCreate().
                aMap = aMapView.getMap();
                aMap.getUiSettings().setCompassEnabled(true);
                aMap.setMapTextZIndex(0);
            }
        }
    }

    /**
     * Returns 0 when the active map is not available, which applyZoomVisibility treats as the most
     * zoomed-out band.
     */
    protected float getCurrentZoom() {
        if (HelaCommonUtil.refreshNotifyEnabled()) {
            if (googleMap != null) {
                return googleMap.getCameraPosition().zoom;
            }
        } else {
            if (aMap != null) {
                return aMap.getCameraPosition().zoom;
            }
        }
        return 0.0f;
    }

}
