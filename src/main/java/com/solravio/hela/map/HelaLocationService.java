/*
 * Runs a bound Android service that takes location fixes from either the platform LocationManager
 * or the AMap client, chosen by HelaCommonUtil.isTrackingEnabled(). Each fix goes through
 * handleLocation into updateLocation, which caches coordinates, refreshes weather,
 * reverse-geocodes and periodically uploads the user's position. While a pace session (started by
 * a broadcast) or map tracking is active, accurate fixes also go through recordTrackPoint, which
 * accumulates distance, duration and calories and stores GPS points and trail records. A
 * background timer thread per pace session pushes progress to the communicator service and ends
 * the session after 125 seconds without a pace-running broadcast, then uploads the track through a
 * callback chain that clears paceId when done.
 */
package com.solravio.hela.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.LocationSource;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeRoad;
import com.amap.api.services.road.Crossroad;
import com.solravio.hela.model.SportSnapshot;
import com.solravio.hela.util.DateFormatUtil;
import com.solravio.hela.util.HelaApp;
import com.solravio.hela.util.HelaCommonUtil;
import com.solravio.hela.util.HelaDataRequest;
import com.solravio.hela.util.LogUtil;
import com.solravio.hela.util.WeatherFetcher;
import com.solravio.hela.util.WeatherUtil;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.db.gps.GpsDataDb;
import com.tortavia.clingsdk.db.gps.TrailRecordDao;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.model.LocationPoint;
import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.model.SportRecord;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.NetworkCallback;
import com.tortavia.clingsdk.network.NetworkRequest;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingBaseService;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.SessionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class HelaLocationService extends ClingBaseService implements LocationListener,
	AMapLocationListener, LocationSource, com.google.android.gms.maps.LocationSource {

	/**
	 * Handed to bound clients by onBind so they can call the public setters on this same service
	 * instance.
	 */
	public class LocationBinder extends Binder {
		public HelaLocationService getService() {
			return HelaLocationService.this;
		}
	}

	/**
	 * Receives events from this service: onLocationSaved for every non-null fix (type 1 from
	 * LocationManager, 0 from AMap), onTrackPointSaved for each accepted track segment, and the
	 * provider status and disable events forwarded from the LocationListener methods;
	 * onAddressResolved is called by onProviderEnabled with the provider name.
	 */
	public interface LocationCallback {
		void onLocationSaved(Location location, int locationType);

		void onAddressResolved(String address);

		void onTrackPointSaved(Location location, int type, SportSnapshot snapshot);

		void onStatusChanged2(String provider, int status, Bundle extras);

		void onProviderDisabled2(String provider);
	}

	/**
	 * startTracking is called when a map activates this class as its location source; stopTracking
	 * is called on deactivate.
	 */
	public interface MapCallback {
		void startTracking();

		void stopTracking();
	}

	private static String TAG = "HelaLocationService";

	/**
	 * Static, in seconds, so SOS messages are rate-limited to one per 10 seconds across every
	 * instance of the service.
	 */
	private static long lastSosSentTime;
	/**
	 * Minimum seconds between two reverse-geocoded location saves in updateLocation.
	 */
	private static final int shortIntervalSeconds = 600;
	/**
	 * Minimum seconds between two position uploads in updateLocation.
	 */
	private static final int longIntervalSeconds = 1800;
	private static final int midIntervalSeconds = 600;

	private long lastWeatherTime = 0;
	/**
	 * Compared in updateLocation against a difference of DateUtil seconds, so 7200 means two
	 * hours.
	 */
	private long weatherIntervalMillis = 7200; // 2 hrs
	private long mapTrackTime;
	private float mapTrackDistance;
	private float mapTrackCalories;

	private long paceDuration;
	private float paceDistance;
	private float paceCalories;

	private float totalDistance;

	private AMapLocationClient amapLocationClient = null;

	private AMapLocationClientOption amapLocationOption = null;

	private com.google.android.gms.maps.LocationSource.OnLocationChangedListener gmsLocationListener = null;

	private GeocodeSearch geocodeSearch = null;
	private LocationSource.OnLocationChangedListener locationChangedListener = null;
	private LocationManager androidLocationManager = null;

	private HelaDataRequest trackUploader = null;

	private int bindCount = 0;
	private String lastAddress = null;
	private Location lastLocation = null;

	private int locationType = 1;

	/**
	 * 1000 is outside every valid coordinate range and marks "no position yet"; requestWeather and
	 * onStartCommand test for values above 180 to detect it.
	 */
	private double currentLatitude = 1000;
	private double currentLongitude = 1000;
	private double lastTrackLatitude = 1000;
	private double lastTrackLongitude = 1000;
	private double lastSavedLatitude = 1000;
	private double lastSavedLongitude = 1000;
	private double weatherLatitude = 1000;
	private double weatherLongitude = 1000;
	private long lastTrackTime = 0;
	private long lastSaveTime = 0;
	private boolean locationReceived = false;
	
	private boolean mapTrackingStarted = false;
	private long mapTrackingLocalId = 0;
	/**
	 * When false, track points still go to the map track but its time, distance and calorie totals
	 * stop growing and points are stored with isTracking false.
	 */
	private boolean mapViewTracking = true;
	private int mapTrackType = 0;

	private MapCallback mapCallBack = null;
	private LocationCallback locationCallBack = null;
	private final IBinder binder = new LocationBinder();

	/**
	 * Set by switchLocationSource and requestLocationProvider; onLocationChanged(Location) ignores
	 * platform fixes while it is false.
	 */
	private boolean useAndroidLocation = false;
	private boolean paceGpsStatusSent = false;
	private int sportType = 0;

	public boolean Init() {
		return true;
	}

	/**
	 * Sums the distances between consecutive entries of the history and divides by the span
	 * between the earliest and latest timestamp in whole seconds. Example: points at 0, 5 and 10
	 * seconds with legs of 3 and 4 give 7 / 10 = 0.7. Returns 0 for a null or empty list, for one
	 * point, or when every timestamp falls in the same second.
	 */
	private double calculateAverageSpeed(ArrayList<Location> locHistory) {
		int index = 0;
		double speed = 0;
		double dist = 0;
		if (locHistory != null) {
			int histCount = locHistory.size();
			if (histCount > 0) {
				Location prevLoc = locHistory.get(index++);
				long lastTime = prevLoc.getTime() / 1000;
				long startTime = lastTime;

				while (index < histCount) {
					Location loc = locHistory.get(index++);
					long locTime = loc.getTime() / 1000;
					startTime = Math.min(startTime, locTime);
					lastTime = Math.max(lastTime, locTime);
					dist += AppUtils.calcDistance(prevLoc.getLatitude(),
						prevLoc.getLongitude(), loc.getLatitude(), loc.getLongitude());
					LogUtil.debug(TAG, "getAverageSpeed dist=%.1f", dist);
					prevLoc = loc;
				}

				// Guards the division: a span of zero seconds would otherwise divide by zero.
				speed = (lastTime > startTime) ? (dist / (lastTime - startTime)) : 0;
			}
		}

		LogUtil.debug(TAG, "getAverageSpeed speed=%.1f", speed);
		return speed;
	}

	/**
	 * Picks a metabolic equivalent from the rate (dist * 1000 / seconds) and multiplies it by the
	 * minutes elapsed. Example: lastTime 0, milliseconds 10000, dist 0.02 gives duration 10, rate
	 * 2.0, which lies between 40/36 and 80/36, so factor 9 and cost 9 * 10 / 60 = 1.5. Returns 0
	 * when milliseconds is not after lastTime.
	 */
	private float calculateCalories(long lastTime, long milliseconds, float dist) {
		float cost = 0;
		if (milliseconds > lastTime) {
			// Integer division happens before the float conversion, so durations under one second
			// become 0 and the rate below becomes infinite, landing in the factor-12 branch.
			float duration = (milliseconds - lastTime) / 1000;
			float power = (dist * 1000) / duration;
			float metabolic_equivalent = 12f;
			if (power < 0.1f)
				metabolic_equivalent = 1;
			else if (power >= 0.1f && power <= (40f / 36f))
				metabolic_equivalent = 4f;
			else if (power > (40f / 36f) && power <= (80f / 36f))
				metabolic_equivalent = 9f;
			else if (power > (80f / 36f) && power < (9f / 3.6f))
				metabolic_equivalent = 11f;
			else
				metabolic_equivalent = 12f;

			cost = metabolic_equivalent * duration / 60.0f;
		}
		return cost;
	}

	/**
	 * Reverse-geocodes synchronously with AMap and returns the formatted address, or null when
	 * there is no GeocodeSearch, no result or an AMapException. As side effects it stores an
	 * abbreviated address of province, city, district and a road name, and the city (falling back
	 * to province when empty) with its province.
	 */
	private String regeocodeAmap(RegeocodeQuery query, double latitude, double longitude) {
		String address = null;
		if ((query != null) && (geocodeSearch != null)) {
			try {
				RegeocodeAddress regecodeAddressList = geocodeSearch.getFromLocation(query);
				if (regecodeAddressList != null) {
					address = regecodeAddressList.getFormatAddress();
					StringBuilder abbr_address = new StringBuilder();
					AppUtils.appendAddressPart(regecodeAddressList.getProvince(), abbr_address);
					AppUtils.appendAddressPart(regecodeAddressList.getCity(), abbr_address);
					AppUtils.appendAddressPart(regecodeAddressList.getDistrict(), abbr_address);

					// Road name order: first road, else first crossroad, else township.
					List<RegeocodeRoad> roadList = regecodeAddressList.getRoads();
					String road_name = null;
					if (roadList != null && roadList.size() > 0) {
						RegeocodeRoad road = roadList.get(0);
						road_name = road.getName();
					} else {
						List<Crossroad> croadsList = regecodeAddressList.getCrossroads();
						if (croadsList != null && croadsList.size() > 0)
							road_name = croadsList.get(0).getName();
						else
							road_name = regecodeAddressList.getTownship();
					}
					AppUtils.appendAddressPart(road_name, abbr_address);

					ClingSharedPreferenceUtil sharedPref = ClingSharedPreferenceUtil.getInstance();
					sharedPref.setLastAbbrAddress(abbr_address.toString());
					String cityName = regecodeAddressList.getCity();
					if (cityName == null || cityName.length() < 1)
						cityName = regecodeAddressList.getProvince();
					saveCityProvince(cityName, regecodeAddressList.getProvince());

					LogUtil.debug(TAG, "Address coding now...(%s)(%s),city(%s)", address,
						regecodeAddressList.toString(), cityName);

					LogUtil.debug(TAG, "Address coding now..., citycode:" + regecodeAddressList.getCityCode() +
							", neig:" + regecodeAddressList.getNeighborhood() +
							", town:" + regecodeAddressList.getTownship() +
							", city:" + regecodeAddressList.getCity() +
							", province:" + regecodeAddressList.getProvince() +
							", dist:" + regecodeAddressList.getDistrict());

					// SessionState starts as initialized with loggedIn false after the first AMap
					// fix, so this block runs once; setting loggedIn here stops it running again.
					boolean isFirstRun = !SessionState.getInstance().initialized ||
							!SessionState.getInstance().loggedIn;
					if (isFirstRun) {
						SessionState.getInstance().loggedIn = true;
						SessionState.getInstance().firstRun = true;

						// firstRun stays true for a position inside Taiwan; it is cleared only for
						// an address judged to be in mainland China by the HelaCommonUtil checks
						// below.
						if (HelaCommonUtil.isInTaiwan(latitude, longitude)) {
							LogUtil.debug(TAG, "Address coding: Taiwan");
							SessionState.getInstance().firstRun = true;
						} else if (HelaCommonUtil.hasChineseCharacters(address) || (address != null && address.length() >= 2)) {
							if (!HelaCommonUtil.isHongKongAddress(address) && !HelaCommonUtil.isMacauAddress(address) &&
									!HelaCommonUtil.isTaiwanAddress(address)) {
									LogUtil.debug(TAG, "Address coding: China");
									SessionState.getInstance().firstRun = false;
									}
						}

						// When firstRun is still true, the platform Geocoder result replaces the
						// AMap address as the return value.
						if (SessionState.getInstance().firstRun)
							address = geocodeAndroid(latitude, longitude); // try android one
					}
				}
			} catch (AMapException e) {
				e.printStackTrace();
			}
		}
		return address;
	}

	private void saveCoordinates(double latitude, double longitude) {
		ClingSharedPreferenceUtil sharedPref = ClingSharedPreferenceUtil.getInstance();
		sharedPref.saveLastLocation((float)latitude, (float)longitude);
	}

	/**
	 * Writes or updates a trail record keyed by startTime, and only once distance exceeds 10.
	 * milliseconds is the accumulated duration, so runTime is in seconds and pace is milliseconds
	 * per distance unit. The first cached weather entry, if any, is attached. Synchronized because
	 * it also stamps paceUpdateTime, which uploadTrack and the upload callback read.
	 */
	private synchronized void saveTrackRecord(int type, long startTime, long milliseconds,
			float distance, float calories) {
		if (distance > 10) {
			LogUtil.trace(TAG);

			LogUtil.debug(TAG, "track record: saving cal = " + calories + ", type = " + type);

			paceUpdateTime = DateFormatUtil.currentTimeSeconds();
			SportRecord soprecord = new SportRecord();
			soprecord.gpsId = (int)startTime;
			soprecord.startTime = startTime;
			soprecord.endTime = paceUpdateTime;
			soprecord.calories = calories;
			soprecord.distance = distance;
			soprecord.trailType = type;
			soprecord.runDistance = (int)distance;
			soprecord.runTime = milliseconds / 1000;
			if (distance > 0)
				soprecord.pace = milliseconds / distance;
			else
				soprecord.pace = 0f;

			if (SessionState.getInstance().weatherList != null &&
					SessionState.getInstance().weatherList.size() > 0) {
				PERIPHERAL_WEATHER_DATA weather = SessionState.getInstance().weatherList.get(0);
				soprecord.applyWeather(weather);
			}

			TrailRecordDao.saveRecord(soprecord, true);
		}
	}

	/**
	 * Stores the fix's coordinates in shared preferences as floats; null is ignored.
	 */
	private void updateLocationCache(Location loc) {
		if (loc != null) {
			double latitude = loc.getLatitude();
			double longitude = loc.getLongitude();
			saveCoordinates((float) latitude, (float) longitude);
		}
	}

	/**
	 * Entry point for every fix from either source. It notifies the callback, remembers the fix
	 * and updates caches, weather and uploads; track recording follows only while a pace session
	 * or map tracking is active. For GoGps or FamilyD devices nothing beyond updateLocation
	 * happens unless map tracking is on.
	 */
	private void handleLocation(Location location, int type) {
		locationType = type;
		if (location != null) {
			locationReceived = true;
			LogUtil.debug(TAG, "location is (%f, %f), (%s, %s), accu=%.2f, speed=%.1f",
				location.getLatitude(), location.getLongitude(), HelaCommonUtil.formatCoordinate(location.getLatitude()),
				HelaCommonUtil.formatCoordinate(location.getLongitude()), location.getAccuracy(), location.getSpeed());
			if (locationCallBack != null)
				locationCallBack.onLocationSaved(location, type);
			lastLocation = location;
			updateLocation(location.getLatitude(), location.getLongitude());

			if (AppUtils.isGoGpsDevice() || AppUtils.isFamilyD()) {
				if (!mapTrackingStarted)
					return;
			}

			// The string literal is interned, so this is the same lock object used by
			// setMapTrackingStarted; it keeps the check and the recording consistent with a
			// concurrent change of mapTrackingStarted.
			synchronized ("com.tortavia.cling.map.ClingLocationService.LOCK_MAP_TRACKING_STARTED") {
				if (paceRunning || mapTrackingStarted)
					recordTrackPoint(location, type);
			}
		}
	}

	private String getCurrentAddress() {
		return reverseGeocode(currentLatitude, currentLongitude);
	}

	/**
	 * Runs three independent throttled tasks for a fix: weather refresh, address save and position
	 * upload. Both the address save and the upload need a move of more than 0.001 degrees in
	 * latitude or longitude and a time gap (600 or 1800 seconds) since the last one.
	 */
	private void updateLocation(double latitude, double longitude) {
		long timeNow = DateUtil.currentTimeSeconds();
		// Read before saveCoordinates overwrites them, so the check below sees the previously
		// stored value; above 360 means nothing had been stored yet.
		float latitude2 = ClingSharedPreferenceUtil.getInstance().getLastLatitude();
		float longitude2 = ClingSharedPreferenceUtil.getInstance().getLastLongitude();

		saveCoordinates((float) latitude, (float) longitude);
		boolean forceWeatherRefresh = false;

		// Sum of absolute degree differences from where weather was last fetched; with
		// weatherLatitude still 1000 the first fix always yields a large value and forces a
		// refresh.
		double posChangedFromWather = Math.abs(latitude - weatherLatitude) +
				Math.abs(longitude - weatherLongitude);
		long timeNow2 = timeNow - lastWeatherTime;
		if (posChangedFromWather >= 5 || timeNow2 >= weatherIntervalMillis)
			forceWeatherRefresh = true;

		currentLatitude = latitude;
		currentLongitude = longitude;

		if (latitude2 > 360 || longitude2 > 360 || forceWeatherRefresh) {
			requestWeather(forceWeatherRefresh);
			lastWeatherTime = timeNow;
		}

		if ((Math.abs(lastSavedLatitude - latitude) > 0.001 ||
				Math.abs(lastSavedLongitude - longitude) > 0.001) &&
				timeNow - lastSaveTime > shortIntervalSeconds) {
			saveLocation(latitude, longitude);
			lastSaveTime = timeNow;
		}

		// The last-track fields change only after an upload was issued, so with no trackUploader
		// yet the next fix retries.
		if ((Math.abs(lastTrackLatitude - latitude) > 0.001 ||
				Math.abs(lastTrackLongitude - longitude) > 0.001) &&
				timeNow - lastTrackTime > longIntervalSeconds) {
			if (trackUploader != null) {
				trackUploader.uploadUserLocation(latitude, longitude, null);

				lastTrackTime = timeNow;
				lastTrackLatitude = latitude;
				lastTrackLongitude = longitude;
			}
		}
	}

	/**
	 * Returns true when the fix reports a speed above 0.6, or else when distance * 1000 over the
	 * given time span exceeds 0.6. Example: distance 0.005 over a span of 5000 gives 1.0, which
	 * counts as moving. A span of zero or less with no usable reported speed returns false.
	 */
	private boolean isValidSpeed(Location loc, long startTime, long timeEnd, float distance) {
		boolean valid = false;
		float speed = 0;
		if (loc != null && loc.hasSpeed()) {
			speed = loc.getSpeed();
			if (speed > 0.6f)
				valid = true;
		}

		if (!valid) {
			// try to check by distance from previous one
			long duration = timeEnd - startTime;
			if (duration > 0) {
				speed = distance * 1000 / duration;
				if (speed > 0.6f)
					valid = true;
			}
		}
		return valid;
	}

	private void saveAddress(String address) {
		if (address != null) {
			// save the address
			ClingSharedPreferenceUtil sharedPref = ClingSharedPreferenceUtil.getInstance();
			sharedPref.saveLastAddress(address);
		}
	}

	/**
	 * Nothing is stored when city is null; province is stored as given, even if null.
	 */
	private void saveCityProvince(String city, String province) {
		if (city != null) {
			// save the city and province
			ClingSharedPreferenceUtil sharedPref = ClingSharedPreferenceUtil.getInstance();
			sharedPref.setLastCityName(city);
			sharedPref.setLastProvinceName(province);
		}
	}

	/**
	 * Makes exactly one source active. The Android path stops AMap but keeps the client for reuse,
	 * creates the LocationManager only once with 60000 ms updates from GPS or network depending on
	 * the high-accuracy setting, and seeds lastLocation from the last known GPS, then network,
	 * fix. The AMap path drops the LocationManager, builds the client and options once, seeds
	 * lastLocation and always restarts AMap updates.
	 */
	private void switchLocationSource(boolean useAndroid) {
		useAndroidLocation = useAndroid;
		
		if (useAndroid) {
			if (amapLocationClient != null)
				stopAmapLocation();
			// An existing manager is left untouched, so calling this again with true does not
			// re-request updates; requestLocationProvider is used for that.
			if (this.androidLocationManager == null) {
				LogUtil.debug(TAG, "start android location service");
				this.androidLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				try {
					// Request location updates
					this.androidLocationManager.requestLocationUpdates(
						HelaCommonUtil.isHighAccuracyEnabled() ?
							LocationManager.GPS_PROVIDER :
							LocationManager.NETWORK_PROVIDER,
							60000, 0, this);
					lastLocation = this.androidLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (lastLocation == null) {
						LogUtil.debug(TAG, "can't get gps location, try network now.");
						lastLocation = this.androidLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		} else {
			LogUtil.debug(TAG, "start amap location service");
			if (this.androidLocationManager != null) {
				this.androidLocationManager.removeUpdates(this);
				this.androidLocationManager = null;
			}
			
			if (amapLocationClient == null) {
				try {
					amapLocationClient = new AMapLocationClient(getApplicationContext());
					amapLocationOption = new AMapLocationClientOption();
					amapLocationOption.setLocationMode(HelaCommonUtil.isHighAccuracyEnabled() ?
							AMapLocationClientOption.AMapLocationMode.Hight_Accuracy :
							AMapLocationClientOption.AMapLocationMode.Battery_Saving);
					amapLocationOption.setInterval(60000);
					amapLocationClient.setLocationOption(amapLocationOption);
					// Creation failures are only printed; amapLocationClient may then stay null
					// and startAmapLocation does nothing.
					lastLocation = amapLocationClient.getLastKnownLocation();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			startAmapLocation();
		}
	}

	/**
	 * Starts a background reverse geocode with AMap when tracking is disabled, or with the
	 * platform Geocoder otherwise, and records the coordinates that updateLocation compares
	 * against for the next save.
	 */
	private void saveLocation(double latitude, double longitude) {
		LogUtil.debug(TAG, "save location: (%f, %f) (%s, %s)", latitude, longitude,
			HelaCommonUtil.formatCoordinate(latitude), HelaCommonUtil.formatCoordinate(longitude));

		if (!HelaCommonUtil.isTrackingEnabled()) {
			LogUtil.debug(TAG, "using amap regeocoder");
			startAmapRegeocodeThread(latitude, longitude);
		} else {
			LogUtil.debug(TAG, "using android regeocoder");
			reverseGeocodeAsync(latitude, longitude);
		}
		lastSavedLatitude = latitude;
		lastSavedLongitude = longitude;
	}

	/**
	 * When this exact location is already in the history, a copy is added instead so the list
	 * never holds the same instance twice.
	 */
	private void recordLocation(Location location) {
		if (locationHistory != null && locationHistory.contains(location)) {
			addToLocationHistory(new Location(location));
		} else {
			addToLocationHistory(location);
		}
	}

	/**
	 * The accepted range in recordTrackPoint is strictly above 0 and below this value.
	 */
	private static final double accuracyThreshold = 20; // location is trusted if its accuracy is below it.

	private double minLatitude = 180; // to make the first point taken in range
	private double maxLatitude = 0;
	private double maxLongitude = 0;
	private double minLongitude = 180; // to make the first point taken in range
	private Location lastPaceLocation = null;
	private long paceStartTime = 0;
	private long paceEndTime = 0;
	private long paceId = 0;
	private long paceUpdateTime = 0;
	private boolean paceRunning = false;
	/**
	 * Each new pace timer thread takes the next value; an older thread sees the mismatch and exits
	 * even while paceRunning is true.
	 */
	private volatile int paceGeneration = 0;
	private long lastSignalTime = 0;
	/**
	 * Speed between the last two accepted track points, computed as 1000 * distance /
	 * milliseconds; written here and read by the pace timer thread.
	 */
	private Float paceSpeed = 0f;

	/**
	 * Processes one fix for an active pace session or map track. Fixes without accuracy, or with
	 * accuracy not in (0, 20), are dropped entirely. The first accepted fix only becomes
	 * lastPaceLocation; each later one adds the segment from the previous accepted fix to the
	 * totals and stores a GPS point. Every interval is measured on the wall clock from the
	 * previous accepted fix to this one, because paceStartTime is moved forward after each point.
	 */
	private void recordTrackPoint(Location location, int gpsType) {
		LogUtil.trace(TAG);

		if (location.hasAccuracy() && (location.getAccuracy() < accuracyThreshold) &&
				(location.getAccuracy() > 0)) {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			if (location.getLatitude() < minLatitude)
				minLatitude = latitude;
			if (latitude > maxLatitude)
				maxLatitude = latitude;
			if (longitude < minLongitude)
				minLongitude = longitude;
			if (longitude > maxLongitude)
				maxLongitude = longitude;

			Location loc = lastPaceLocation;

			if (loc != null) {
				float fDistance = AppUtils.calcDistance(loc.getLatitude(), loc.getLongitude(),
					latitude, longitude);
				LogUtil.debug(TAG, "pace fDistance is " + fDistance);
				synchronized (paceSpeed) {
					// Uses the fixes' own timestamps in milliseconds; when they are equal or out
					// of order the previous paceSpeed is kept.
					long timeDiff = location.getTime() - loc.getTime();
					if (timeDiff > 0)
						paceSpeed = (1000 * fDistance / timeDiff);

					float speed = location.getSpeed();

					LogUtil.info(TAG, "speed: (gps(%b):%.1f, calc:%.1f), time diff: %d(%d, %d), distance(%.1f)",
						location.hasSpeed(), speed, paceSpeed,
						timeDiff, location.getTime(), loc.getTime(), fDistance);

					paceEndTime = DateFormatUtil.currentTimeMillis();
					// paceId holds seconds, so the session's first interval starts at paceId
					// converted to milliseconds.
					if (paceStartTime <= 0)
						paceStartTime = paceId * 1000;
					long startTime = paceStartTime;

					// totalDistance counts every accepted segment, while paceDistance and the
					// totals below count only segments that pass isValidSpeed.
					totalDistance += fDistance;
					if (isValidSpeed(location, paceStartTime, paceEndTime, fDistance)) {
						paceDistance += fDistance;

						// Duration and calories are added only when the start time is above this
						// fixed threshold.
						if (startTime > 1388505600) {
							paceDuration += paceEndTime - paceStartTime;

							float cost = calculateCalories(paceStartTime, paceEndTime, fDistance);
							paceCalories += cost;
							LogUtil.debug(TAG, "track: cal = " + cost);

							if (mapViewTracking) {
								mapTrackTime += paceEndTime - paceStartTime;
								mapTrackDistance += fDistance;
								mapTrackCalories += cost;
							}
						}
						if (locationCallBack != null) {
							long timePassed = paceEndTime - paceStartTime;
							// The snapshot reports zero duration and speed when the start time is
							// below the same threshold used above.
							if (paceStartTime < 1388505600)
								timePassed = 0;
							SportSnapshot sportSnapShot = new SportSnapshot();
							sportSnapShot.location = location;
							sportSnapShot.distance = fDistance;
							sportSnapShot.duration = timePassed;
							if (timePassed > 0) {
								sportSnapShot.speed = 3600 * fDistance / timePassed;
							}
							if (fDistance > 0) {
								sportSnapShot.pace = (long) (timePassed / fDistance);
							} else {
								// With zero distance the pace cannot be divided, so this fixed
								// value is reported instead.
								sportSnapShot.pace = 72000; // a very large but nomal value
							}
							locationCallBack.onTrackPointSaved(location, gpsType, sportSnapShot);
						}
					}
					paceStartTime = paceEndTime;

					LocationPoint point = new LocationPoint();
					point.latitude = latitude;
					point.longitude = longitude;
					point.timestamp = location.getTime();
					point.distance = fDistance;
					point.isTracking = true;

					point.gpsType = gpsType;

					LogUtil.debug(TAG, "try to save gps data: pace running: " + paceRunning +
							", paceId: " + paceId + ", map tracking: " + mapTrackingStarted +
							", map id: " + mapTrackingLocalId);
					ClingDatabase clingDb = ClingDatabase.getInstance();

					// Pace points are stored under paceId only for devices other than GoGps and
					// FamilyD; the trail record type is 1001 for sportType 10, otherwise 1000 or
					// 2000 depending on AppUtils.isPaceModel().
					if (paceRunning && !(AppUtils.isGoGpsDevice() || AppUtils.isFamilyD()) && paceId > 0) {
						clingDb.saveGpsPoint(-1, paceId, point);
						int saveType = (sportType == 10) ?
							1001 :
							(AppUtils.isPaceModel() ?
								1000 :
								2000);
						saveTrackRecord(saveType, paceId, paceDuration, paceDistance, paceCalories);
					}
					// A map track with its own id gets a separate copy of the point; a map id
					// equal to paceId is skipped so the same track does not receive the point
					// twice.
					if (mapTrackingStarted && mapTrackingLocalId > 0 && mapTrackingLocalId != paceId) {
						point.isTracking = mapViewTracking;
						// The map copy's timestamp is shifted by 1001 ms from the pace copy.
						point.timestamp += 1001;
						clingDb.saveGpsPoint(-1, mapTrackingLocalId, point);

						if (mapTrackingStarted) {
							saveTrackRecord(mapTrackType, mapTrackingLocalId, mapTrackTime,
								mapTrackDistance, mapTrackCalories);
						}
					}
				} // lock paceSpeed
			}
			lastPaceLocation = location;
		} // accuracy threshold
	}

	/**
	 * Loads the stored GPS points for paceId and starts the upload when there are at least two
	 * points and some valid distance; the response is handled by weatherCallback. Called from the
	 * pace timer thread after auto-stop. The two record counts are only logged.
	 */
	private void uploadTrack() {
		ClingDatabase clingDb = ClingDatabase.getInstance();
		ArrayList<LocationPoint> trackList = clingDb.getGpsPoints(paceId);

		LogUtil.debug(TAG, "upload track: size=%d, dist=%.2f, localid=%d", trackList.size(), paceDistance, paceId);

		if (trackList.size() > 1 && paceDistance > 0) {
			ArrayList allList = new ArrayList<>();
			int total = TrailRecordDao.getAllTrailRecords(allList).size();
			int failed = allList.size();

			LogUtil.debug(TAG, "location: total:%d,Upload:%d", total, failed);

			if (trackUploader != null && trackList.size() > 0) {
				MemberDetail info = SessionState.getInstance().getCachedInfo();
				trackUploader.uploadGpsInfo(info.userId, paceId, paceUpdateTime, trackList, weatherCallback);
			}
		}
	}

	/**
	 * Despite its name it handles the track upload responses, matched by the request path prefix.
	 * Any failure on the makesport, gps/set or addtrail paths resets paceId and paceStartTime. A
	 * gps/set result for the current paceId maps the server id onto the local points and requests
	 * a sports trail with this same callback; an addtrail result deletes the local trail record
	 * when data is present and resets the session ids in every case.
	 */
	private NetworkCallback weatherCallback = new NetworkCallback() {

		@Override
		public void onFailure(NetworkRequest request, Object response) {
			if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/makesport?access_token") ||
					request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token") ||
					request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
				paceId = 0;
				paceStartTime = 0;
			}
		}

		@Override
		@Deprecated
		public void onStringResult(NetworkRequest request, String filename) {
		}

		@Override
		public boolean onMapResult(NetworkRequest request, HashMap<String, Object> data) {
			if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/gps/set?access_token")) {
				if (data != null) {
					if (request.params != null) {
						// make sure the response belongs to the current track
						if (((Long) AppUtils.convert(request.body)).longValue() == paceId) {
							LogUtil.debug(TAG, "data/gps/set map is " + data.toString());
							Map<String, Object> info = (Map<String, Object>)data.get("data");
							if (info != null) {
								int id = HelaCommonUtil.getIntValue(info, "id");
								if (id > 0) {
									ClingDatabase clingDb = ClingDatabase.getInstance();
									clingDb.updateGpsIdForLocalId(id, paceId);
									TrailRecordDao.hasRecord(id, paceId);

									// Same type choice as in recordTrackPoint, so the server trail
									// matches the locally saved record.
									int saveType = (sportType == 10) ?
											1001 :
											(AppUtils.isPaceModel() ?
												1000 :
												2000);

									int weather = 0;
									// -99 is sent for both temperatures when no weather has been
									// cached.
									int tempLow = -99;
									int tempHigh = -99;
									if (SessionState.getInstance().weatherList != null &&
											SessionState.getInstance().weatherList.size() > 0) {
										PERIPHERAL_WEATHER_DATA weatherJson =
											SessionState.getInstance().weatherList.get(0);
										weather = weatherJson.type;
										tempLow = weatherJson.temperature_low;
										tempHigh = weatherJson.temperature_high;
									}
									trackUploader.buildSportsTrail(paceId, paceUpdateTime,
										id, saveType, paceDistance, paceDistance,
										paceDuration / 1000, paceCalories, weather, tempLow,
										tempHigh, weatherCallback);
								}
							}
						}
					}
				}
			} else if (request.filePath.startsWith(ClingNetWorkService.mServerBaseUrl + "data/addtrail?access_token")) {
				LogUtil.debug(TAG, "data/addtrail map is " + data);
				if (data != null) {
					TrailRecordDao.deleteTrailRecord(paceId);
				}
				paceId = 0;
				paceStartTime = 0;
			}
			return true;
		}

		@Override
		public boolean onHttpResponse(NetworkRequest req, HttpResponse response) {
			return false;
		}

		@Override
		public void onBytesResult(NetworkRequest req, Object arg) {
		}
	};

	/**
	 * Does nothing until a real position is known and the network service is bound. With refresh
	 * true or a stale cached forecast, it clears the cache, fetches new weather and records where
	 * it was fetched; otherwise it applies the cached forecast JSON, pushes it to the peripheral
	 * and only refreshes the air quality data.
	 */
	private void requestWeather(boolean refresh) {
		LogUtil.trace(WeatherUtil.TAG);
		LogUtil.debug(WeatherUtil.TAG, "request weather Info entered.");

		if (currentLatitude > 180 || currentLongitude > 180 ||
				netWorkService == null)
			return;

		ClingSharedPreferenceUtil sharedPref = ClingSharedPreferenceUtil.getInstance();
		if (refresh || !sharedPref.isWeatherForecastCurrent()) {
			sharedPref.clearWeatherForecast();

			WeatherUtil.refreshWeather(currentLatitude, currentLongitude,
				refresh, netWorkService, communicatorService);

			weatherLatitude = currentLatitude;
			weatherLongitude = currentLongitude;
		} else {
			// load weather from the saved json string
			String json = sharedPref.getWeatherForecast();
			WeatherFetcher.applyWeatherJson(json);

			if (communicatorService != null) {
				communicatorService.setPeripheralWeatherInfo(
					SessionState.getInstance().weatherList);
				communicatorService.sendWeatherDirectly();
			}
			WeatherUtil.fetchAqi(netWorkService, communicatorService);
		}
	}

	/**
	 * Runs the platform geocoder on a new thread because Geocoder.getFromLocation blocks.
	 */
	private void reverseGeocodeAsync(final double latitude, final double longitude) {
		new Thread(new Runnable() {
			public void run() {
				reverseGeocodeAndSave(latitude, longitude);
			}
		}).start();
	}

	/**
	 * Holds at most the five most recent fixes, used by calculateAverageSpeed for the speed sent
	 * to GoGps and FamilyD devices.
	 */
	private ArrayList<Location> locationHistory = null;

	private void addToLocationHistory(Location locationFiltered) {
		if (locationHistory == null)
			locationHistory = new ArrayList<Location>();

		locationHistory.add(locationFiltered);
		// Dropping the oldest entry once a sixth is added keeps the size at five.
		if (locationHistory.size() > 5)
			locationHistory.remove(0);
	}

	private String reverseGeocodeAndSave(double latitude, double longitude) {
		String address = geocodeAndroid(latitude, longitude);
		saveAddress(address);
		return address;
	}

	/**
	 * Asks the platform Geocoder for one result, returns its full formatted form and stores the
	 * abbreviated form; returns null when no result is found or any exception occurs.
	 */
	private String geocodeAndroid(double latitude, double longitude) {
		String address = null;
		try {
			List<Address> addresses = new Geocoder(this).getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0) {
				Address addr = addresses.get(0);
				address = HelaCommonUtil.formatAddress(addr, false);
				String abbrAddress = HelaCommonUtil.formatAddress(addr, true);
				ClingSharedPreferenceUtil sharedPref = ClingSharedPreferenceUtil.getInstance();
				sharedPref.setLastAbbrAddress(abbrAddress);
				LogUtil.debug(TAG, "address is: %s, whole(%s)", address, addr.toString());
			} else {
				LogUtil.debug(TAG, "address unknown");
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			LogUtil.debug(TAG, "address IOException");
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.debug(TAG, "address Exception");
		}
		return address;
	}

	/**
	 * Runs amapReverseGeocode on a new thread since the AMap lookup is synchronous.
	 */
	private void startAmapRegeocodeThread(final double latitude, final double longitude) {
		LogUtil.debug(TAG, "startAmapReGeocodeInThread: entered. (%.6f, %.6f)", latitude, longitude);

		new Thread(new Runnable() {
			public void run() {
				amapReverseGeocode(latitude, longitude);
			}
		}).start();
	}

	/**
	 * Queries AMap with a search radius of 500 and saves the resulting address; a null address is
	 * not saved.
	 */
	private String amapReverseGeocode(double latitude, double longitude) {
		LogUtil.debug(TAG, "startAmapReGeocode: entered. (%.6f, %.6f)", latitude, longitude);

		String address = null;
		RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude, longitude),
			500, "autonavi");
		LogUtil.debug(TAG, "startAmapReGeocode: RegeocodeQuery.");

		address = regeocodeAmap(query, latitude, longitude);
		if (address != null)
			LogUtil.debug(TAG, "amap address is: %s", address);

		saveAddress(address);
		return address;
	}

	/**
	 * Handles three actions: a map source change switches location source, an SOS message sends an
	 * SOS through the network service, and a pace-running message starts, keeps alive or stops a
	 * pace session.
	 */
	protected final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_MAP_SELECTION_CHANGED".equals(action)) {
				boolean bAndroid = HelaCommonUtil.isTrackingEnabled();
				LogUtil.debug(TAG, "Location source changed, using %s location source",
					bAndroid ? "Android" : "Amap");
				switchLocationSource(bAndroid);

			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED".equals(action)) {
				// Runs off the main thread because getCurrentAddress and the SOS request may
				// block; the address is refreshed first so the SOS can use it.
				new Thread(new Runnable() {
					public void run() {
						if (!(ClingSharedPreferenceUtil.getInstance().isLastAddressDirty())) {
							getCurrentAddress();
						}
						if (netWorkService != null) {
							ClingDatabase cDb = ClingDatabase.getInstance();
							String name = cDb.getFirstContactName();
							long curTime = DateUtil.currentTimeSeconds();
							if ((curTime - lastSosSentTime) >= 10) {
								netWorkService.sendSosMsg(name, "android sos", null);

								lastSosSentTime = curTime;
							}
						}
					}
				}).start();

			} else if ("com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED".equals(action)) {
				LogUtil.trace(TAG);
				// Messages without the paceInfo bundle are ignored.
				Bundle arg = intent.getBundleExtra("paceInfo");
				if (arg == null)
					return;
				long newPaceId = arg.getLong("paceId");
				// A different paceId ends the current session flag so the start path below runs
				// again, and resets location updates.
				if (paceId != newPaceId) {
					paceGpsStatusSent = false;
					paceRunning = false;
					HelaCommonUtil.requestLocationUpdates(HelaLocationService.this); //reset
				}
				paceId = newPaceId;
				sportType = arg.getInt("sportType");
				int sportFlag = arg.getInt("startendflag");
				LogUtil.debug(TAG, "got pace running msg. paceId(%d), sportType(%d), flag(%d)",
					paceId, sportType, sportFlag);

				// Start path: switches to GPS updates every 2000 ms (forcing the platform source
				// on GoGps and FamilyD devices), clears all totals and history, and starts a new
				// timer thread. Later messages for the same running session only refresh
				// lastSignalTime.
				if (!paceRunning) { // start pace
					if (AppUtils.isGoGpsDevice() ||
							AppUtils.isFamilyD()) {
						HelaCommonUtil.requestGpsLocation(HelaLocationService.this, true);
					} else {
						HelaCommonUtil.requestGpsLocation(HelaLocationService.this, HelaCommonUtil.isTrackingEnabled());
					}

					lastPaceLocation = null;

					if (AppUtils.isGoGpsDevice() ||
							AppUtils.isFamilyD()) {
						switchLocationSource(true);
						requestLocationProvider(LocationManager.GPS_PROVIDER, 2000, true);
					} else {
						requestLocationProvider(LocationManager.GPS_PROVIDER, 2000);
					}
					lastSignalTime = DateUtil.currentTimeSeconds();
					LogUtil.debug(TAG, "mlLastSignaledTime is :" + lastSignalTime);

					// Below the fixed threshold the incoming id is replaced with the current time
					// in seconds.
					if (paceId < 1388505600)
						paceId = lastSignalTime;
					paceDistance = 0;
					totalDistance = 0;
					paceCalories = 0;
					paceDuration = 0;
					paceStartTime = 0;

					paceRunning = true;
					paceGpsStatusSent = false;

					if (locationHistory != null)
						locationHistory.clear();

					sendGpsStatusIfNeeded();

					// The generation captured here ties the thread to this session; a later start
					// increments paceGeneration and the old loop ends.
					final int generation = ++paceGeneration;
					new Thread(new Runnable() {
						public void run() {
							while (paceRunning && generation == paceGeneration) {
								LogUtil.debug(TAG, "check pace timer");
								// For sportType 10 or 2, GoGps and FamilyD devices get a GPS data
								// message every second when the last fix is accurate, and others
								// get a workout message every 5 seconds; for other sport types the
								// loop just waits 60 seconds between auto-stop checks.
								if ((sportType == 10) || (sportType == 2)) {
									if ((AppUtils.isGoGpsDevice() ||
											AppUtils.isFamilyD())) {
										sleepMillis(1000);
										if (lastLocation != null) {
											if (lastLocation.hasAccuracy() &&
													lastLocation.getAccuracy() < accuracyThreshold &&
													communicatorService != null) {
												recordLocation(lastLocation);
												communicatorService.sendGpsDataInfo(
													lastLocation.getTime() / 1000,
													lastLocation.getLongitude(),
													lastLocation.getLatitude(),
													Math.abs(calculateAverageSpeed(locationHistory)));
											}
										}
									} else {
										sleepMillis(5000);
										synchronized (paceSpeed) {
											// paceSpeed * 3600 converts the per-second rate to a
											// per-hour value before truncating it to int.
											int nSpeed = (int)(paceSpeed * 3600);
											int distance = (int) paceDistance;
											if (communicatorService != null) {
												communicatorService.sendWorkoutMsg(distance, nSpeed);
											}
										}
									}
								} else {
									sleepMillis(60000);
								}
								// auto stop logic
								long currentTime = DateUtil.currentTimeSeconds();
								// Auto-stop: with more than 125 seconds since the last
								// pace-running message, the session ends, the track is uploaded
								// from this thread and location updates are reset.
								if (((currentTime - lastSignalTime) > 125)) {
									LogUtil.debug(TAG, "stop pace running");
									paceRunning = false;
									uploadTrack(); // blocking call
									HelaCommonUtil.requestLocationUpdates(HelaLocationService.this);
								}
							}
						}
					}).start();
				} else {
					lastSignalTime = DateUtil.currentTimeSeconds();
				}
				// For GoGps and FamilyD devices a start-end flag of 1 stops the session
				// immediately, and the timer thread then exits on its next check.
				if ((AppUtils.isGoGpsDevice() ||
						AppUtils.isFamilyD()) &&
						sportFlag == 1) {
					paceRunning = false;
					HelaCommonUtil.requestLocationUpdates(HelaLocationService.this);
				}
			}
		}
	};

	/**
	 * Sends the GPS status to the peripheral once per session, and only within 5 seconds after
	 * paceId, which holds the session start in seconds; if the communicator is missing the flag
	 * stays false.
	 */
	private void sendGpsStatusIfNeeded() {
		if (paceRunning) {
			if (!paceGpsStatusSent) {
				long timeDif = DateFormatUtil.currentTimeSeconds() - paceId;
				if (timeDif <= 5) {
					if (communicatorService != null) {
						communicatorService.sendWorkoutGpsStatus(0);
						paceGpsStatusSent = true;
					}
				}
			}
		}
	}

	public void onCreate() {
		super.onCreate();
		LogUtil.trace(TAG);

		LogUtil.debug(TAG, "ClingLocationService created");

		GpsDataDb.getInstance();

		try {
			geocodeSearch = new GeocodeSearch(HelaApp.getInstance());
		} catch (AMapException e) {
			e.printStackTrace();
		}

		// Starting the clock here means the time-based weather refresh in updateLocation waits a
		// full interval after creation.
		lastWeatherTime = DateUtil.currentTimeSeconds();

		// register action receiver
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From Android 13 a runtime receiver must declare export state; it is registered as
			// not exported.
			registerReceiver(receiver, buildActionFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, buildActionFilter());
		}
	}

	private IntentFilter buildActionFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.tortavia.clingsdk.util.ClingConst.CLING_ACTION_MAP_SELECTION_CHANGED");
		filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_SOS_MESSAGE_RECEIVED");
		filter.addAction("com.tortavia.cling.bleservice.ACTION_CLING_PACE_RUNNING_MESSAGE_RECEIVED");
		return filter;
	}

	@Override
	public void onDestroy() {
		LogUtil.debug(TAG, "ClingLocationService onDestroy");

		// The receiver registered in onCreate is removed before both location sources are stopped
		// and the service connections released.
		unregisterReceiver(receiver);
		if (amapLocationClient != null) {
			stopAmapLocation();
		}
		if (this.androidLocationManager != null) {
		    this.androidLocationManager.removeUpdates(this);
		    this.androidLocationManager = null;
		}

		unbindCommunicator();
		unbindNetWork();

		super.onDestroy();
	}

	/**
	 * Lets the communicator resolve place names through this service, then requests weather if the
	 * network is already bound; onNetWorkConnected covers the other order.
	 */
	@Override
	protected void onCommunicatorConnected() {
		LogUtil.debug(TAG, "Location service: ble connected");
		communicatorService.setCommLocListener(new ClingCommunicatorService.LocationNameProvider() {
			@Override
			public String locationName(double latitude, double longitude) {
				return reverseGeocode(latitude, longitude);
			}
		});
		if (netWorkService != null) {
			LogUtil.debug(TAG, "Location service: request weather 0");
			requestWeather(false);
		}
	}

	@Override
	protected void onCommunicatorDisconnected() {
	}

	@Override
	protected void onNetWorkConnected() {
		LogUtil.debug(TAG, "Location service: network connected");
		// The uploader is created once, on the first network connection; until then updateLocation
		// skips uploads.
		if (trackUploader == null)
			trackUploader = new HelaDataRequest(netWorkService);
		if (communicatorService != null) {
			LogUtil.debug(TAG, "Location service: request weather 1");
			requestWeather(false);
		}
	}

	@Override
	protected void onNetWorkDisconnected() {

	}

	/**
	 * Synchronous reverse geocode with the platform Geocoder when tracking is enabled, otherwise
	 * with AMap; both store the address they find.
	 */
	private String reverseGeocode(double latitude, double longitude) {
		return HelaCommonUtil.isTrackingEnabled() ?
			reverseGeocodeAndSave(latitude, longitude) :
			amapReverseGeocode(latitude, longitude);
	}

	/**
	 * Selects the location source, then seeds the current position from the last known fix when
	 * its coordinates are non-zero, otherwise from the stored preferences. A stored value above
	 * 180 is the sentinel and leads to no geocoding; a valid stored position is geocoded only when
	 * the saved address is not marked dirty.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.debug(TAG, "ClingLocationService onStartCommand");

		switchLocationSource(HelaCommonUtil.isTrackingEnabled());

		if (lastLocation != null &&
				lastLocation.getLongitude() != 0 &&
				lastLocation.getLatitude() != 0) {
			currentLongitude = lastLocation.getLongitude();
			currentLatitude = lastLocation.getLatitude();

			LogUtil.debug(TAG, "got last location: " + currentLongitude + ", " + currentLatitude);
			updateLocationCache(lastLocation);
			saveLocation(currentLatitude, currentLongitude);
		} else {
			ClingSharedPreferenceUtil sharedPref = ClingSharedPreferenceUtil.getInstance();
			currentLatitude = sharedPref.getLastLatitude();
			currentLongitude = sharedPref.getLastLongitude();
			if (currentLatitude > 180 || currentLongitude > 180) {
				LogUtil.debug(TAG, "default location: " + currentLatitude + ", " + currentLongitude);
			} else { // reverse geo - get address
				LogUtil.debug(TAG, "onStartCommand: got saved location: " + currentLatitude + ", " +
					currentLongitude);
				if (!(sharedPref.isLastAddressDirty())) {
					LogUtil.debug(TAG, "onStartCommand: pos match");
					if (HelaCommonUtil.isTrackingEnabled()) {
						reverseGeocodeAsync(currentLatitude, currentLongitude);
					} else {
						startAmapRegeocodeThread(currentLatitude, currentLongitude);
					}
				} else {
					LogUtil.debug(TAG, "onStartCommand: pos mismatch");
				}
			}
		}

		bindCommunicator();
		bindNetWork();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Counts bound clients, clamped so it never goes below zero, and reselects the location source
	 * on every bind.
	 */
	public IBinder onBind(Intent arg0) {
		LogUtil.debug(TAG, "onBind() entered.");
		if (bindCount < 0)
			bindCount = 0;
		bindCount++;

		switchLocationSource(HelaCommonUtil.isTrackingEnabled());

		return binder;
	}

	public boolean onUnbind(Intent intent) {
		bindCount--;
		if (bindCount < 0)
			bindCount = 0;
		return super.onUnbind(intent);
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public LocationCallback getmLocationCallBack() {
		return locationCallBack;
	}

	/**
	 * Platform fixes are handled only while the platform source is active; they are also forwarded
	 * to a Google Maps listener when one is activated.
	 */
	public void onLocationChanged(Location arg0) {
		LogUtil.debug(TAG, "onLocationChanged(Location)");

		if (useAndroidLocation) {
			SessionState.getInstance();
			handleLocation(arg0, 1);

			if (gmsLocationListener != null && arg0 != null)
				gmsLocationListener.onLocationChanged(arg0);
		}
	}

	/**
	 * AMap fixes are used only while tracking is disabled and the fix has error code 0.
	 */
	public void onLocationChanged(AMapLocation amapLocation) {
		LogUtil.debug(TAG, "onLocationChanged(AMapLocation)");

		if (!HelaCommonUtil.isTrackingEnabled()) {
			if (amapLocation != null) {
				if (amapLocation.getErrorCode() == 0) {
					SessionState mInstance = SessionState.getInstance();
					// The first good AMap fix marks the session initialized but not logged in,
					// which makes the next AMap reverse geocode run its first-run region check.
					if (!mInstance.initialized) {
						mInstance.initialized = true;
						mInstance.loggedIn = false;
					}

					// The map listener is updated before handleLocation so the map shows the fix
					// before track processing.
					if (locationChangedListener != null) {
						locationChangedListener.onLocationChanged(amapLocation);
					}
					handleLocation(amapLocation, 0);
				}
			}
		}
	}

	@Override
	public void activate(LocationSource.OnLocationChangedListener listener) {
		locationChangedListener = listener;

		if (mapCallBack != null)
			mapCallBack.startTracking();
	}

	/**
	 * Clears both map listeners, since one deactivate serves either map type.
	 */
	@Override
	public void deactivate() {
		locationChangedListener = null;
		gmsLocationListener = null;

		if (mapCallBack != null)
			mapCallBack.stopTracking();
	}

	@Override
	public void activate(com.google.android.gms.maps.LocationSource.OnLocationChangedListener paramOnLocationChangedListener) {
		gmsLocationListener = paramOnLocationChangedListener;

		if (mapCallBack != null)
			mapCallBack.startTracking();
	}

	public void onProviderDisabled(String arg0) {
		LogUtil.debug(TAG, "onProviderDisabled(%s)", arg0);

		if (locationCallBack != null)
			locationCallBack.onProviderDisabled2(arg0);
	}

	/**
	 * The provider name is passed to onAddressResolved as is.
	 */
	public void onProviderEnabled(String provider) {
		LogUtil.debug(TAG, "onProviderEnabled(%s)", provider);

		provider.equals(LocationManager.GPS_PROVIDER);

		if (locationCallBack != null)
			locationCallBack.onAddressResolved(provider);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (locationCallBack != null)
			locationCallBack.onStatusChanged2(provider, status, extras);
	}

	public void requestLocationProvider(String provider) {
		LogUtil.debug(TAG, "requestLocationProvider() " + provider);

		requestLocationProvider(provider, 0);
	}

	public void requestLocationProvider(String provider, int delay) {
		requestLocationProvider(provider, delay, HelaCommonUtil.isTrackingEnabled());
	}

	/**
	 * Reconfigures the active source. Delays of 1000 or less become 1000. On the platform path
	 * updates are re-requested only when a LocationManager already exists; on the AMap path GPS or
	 * the high-accuracy setting selects high-accuracy mode and the interval is at least 2000.
	 */
	public void requestLocationProvider(String provider, int delay, boolean useAndroid) {
		LogUtil.debug(TAG, "requestLocationProvider() " + provider);

		if (delay <= 1000)
			delay = 1000;

		useAndroidLocation = useAndroid;

		if (useAndroid) {
			LogUtil.debug(TAG, "request android Location Provider: " + provider);
			if (this.androidLocationManager != null) {
			    this.androidLocationManager.removeUpdates(this);
			    try {
			    	this.androidLocationManager.requestLocationUpdates(provider, delay, 0, this);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		} else {
			LogUtil.debug(TAG, "request amap Location Provider: " + provider);
			if (amapLocationClient != null && amapLocationOption != null) {
				amapLocationOption.setLocationMode(provider.equals(LocationManager.GPS_PROVIDER) ||
					HelaCommonUtil.isHighAccuracyEnabled() ?
						AMapLocationClientOption.AMapLocationMode.Hight_Accuracy :
						AMapLocationClientOption.AMapLocationMode.Battery_Saving);
				amapLocationOption.setInterval(delay < 2000 ? 2000 : delay);
				amapLocationClient.setLocationOption(amapLocationOption);
			}
		}
	}

	/**
	 * Only the map track totals are reset; pace totals are cleared by the pace start path.
	 */
	public void resetMapTrackParams() {
		mapTrackTime = 0;
		mapTrackDistance = 0;
		mapTrackCalories = 0;
	}

	public void setMapCallBack(MapCallback callBack) {
		mapCallBack = callBack;
	}

	public void setMapTrackType(int type) {
		mapTrackType = type;
	}

	public void setMapTrackingLocalId(long id) {
		mapTrackingLocalId = id;
	}

	public void setMapTrackingStarted(boolean started) {
		// Same interned-string lock as handleLocation, so the flag cannot change while a fix is
		// being recorded.
		synchronized ("com.tortavia.cling.map.ClingLocationService.LOCK_MAP_TRACKING_STARTED") {
			mapTrackingStarted = started;
		}
	}

	public void setMapViewTracking(boolean view) {
		mapViewTracking = view;
	}

	public void setmLocationCallBack(LocationCallback callBack) {
		locationCallBack = callBack;
	}

	/**
	 * Registers this service as listener before starting, so no early AMap fix is missed; does
	 * nothing without a client.
	 */
	public void startAmapLocation() {
		if (amapLocationClient != null) {
			amapLocationClient.setLocationListener(this);
			amapLocationClient.startLocation();
		}
	}

	public void stopAmapLocation() {
		if (amapLocationClient != null) {
			amapLocationClient.stopLocation();
			amapLocationClient.unRegisterLocationListener(this);
		}
	}
}
