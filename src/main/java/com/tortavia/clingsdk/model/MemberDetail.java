/*
 * Holds a member's full profile, built from a server response map. load copies the top-level keys
 * into the inherited UserProfile fields and into the counters declared here, and replaces values
 * that are out of range or missing with defaults or clamps them. It then fills the nested privacy,
 * device push, device, app, health and pace settings from their sub-maps. Display flags come from
 * "hib": capabilityMask uses AppUtils device checks to work out which flag bits the current device
 * lacks, and resetActiveFlags and applyCapabilityMask combine that mask with hibFlags. copy is a
 * field-by-field clone, so the copy shares its nested config objects with the original.
 */
package com.tortavia.clingsdk.model;

import android.util.Log;

import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.util.DateUtil;
import com.tortavia.clingsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class MemberDetail extends UserProfile implements Cloneable {
	/**
	 * Non-static inner class, so each instance needs an enclosing MemberDetail; load fills it from
	 * the map under "health".
	 */
	public class HealthScore {
		public int level;
		public int totalScore;
		public int beginnerScore;
		public int normalScore;
		public int activeScore;
		public int hardScore;
		public int beginnerDays;
		public int normalDays;
		public int activeDays;
		public int hardDays;

		public HealthScore() {
		}

		public HealthScore(Map<String, Object> map) {
			load(map);
		}

		/**
		 * A null map leaves every field as it was; otherwise each score and day count is read
		 * under its own short key.
		 */
		public void load(Map<String, Object> map) {
			if (map != null) {
				level = AppUtils.getInt(map, "clevel");
				beginnerScore = AppUtils.getInt(map, "begScore");
				normalScore = AppUtils.getInt(map, "norScore");
				activeScore = AppUtils.getInt(map, "actScore");
				hardScore = AppUtils.getInt(map, "hdScore");
				totalScore = AppUtils.getInt(map, "totalScore");
				beginnerDays = AppUtils.getInt(map, "begDay");
				normalDays = AppUtils.getInt(map, "norDay");
				activeDays = AppUtils.getInt(map, "actDay");
				hardDays = AppUtils.getInt(map, "hdDay");
			}
		}
	}

	/**
	 * Has no members; the placeholder field below stays null.
	 */
	public static class Placeholder {
	}

	/**
	 * All fields are ints, so the field-by-field copy from Object.clone is fully independent of
	 * the original.
	 */
	public class PrivacyConfig implements Cloneable {
		public int openTodaySteps;
		public int openTodayHeartTemp;
		public int openTodaySportSleep;
		public int autoPostHealthTotal;
		public int privacyLocation;

		public PrivacyConfig copy() throws CloneNotSupportedException {
			return (PrivacyConfig) super.clone();
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
	}

	/**
	 * The field initializers read the statics defaultShortPeriod and defaultLongPeriod when each
	 * instance is built, so changing those statics later affects only objects created afterwards.
	 */
	public class AppConfig implements Cloneable {
		public int dynamicBg;
		public int wifiBg;
		public int streamingEnable;
		/** 快速同步亮屏的间隔时间, 默认值300 **/
		public int tapToOpen = defaultShortPeriod;
		/** 用户指定设备可以连接的时间窗口 **/
		public SyncWindow syncWindow = new SyncWindow();

		public AppConfig copy() throws CloneNotSupportedException {
			AppConfig appConfig = (AppConfig) super.clone();
			// super.clone copies only the SyncWindow reference, so the window is copied
			// separately; without this line the copy and the original would share one window, and
			// edits to one would show in the other.
			appConfig.syncWindow = syncWindow.copy();
			return appConfig;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
	}

	/**
	 * startHour and endHour hold whole hours 0 to 23, taken in MemberDetail.load from the first
	 * two characters of the "btime" and "etime" strings.
	 */
	public class SyncWindow implements Cloneable {
		public boolean enabled;
		/** 在允许同步的开始时间: 小时 **/
		public int startHour;
		/** 在允许同步的结束时间: 小时 **/
		public int endHour;
		/** 同步持续时间, 默认是7200 **/
		public int syncPeriod = defaultLongPeriod;

		public SyncWindow copy() throws CloneNotSupportedException {
			return (SyncWindow) super.clone();
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
	}

	/**
	 * Static nested class, so it can be built without a MemberDetail; load normalizes the sleep
	 * times, and toMap writes the fields back under "pace_cfg".
	 */
	public static class PaceConfig implements Cloneable {
		public int screen;
		public int weekChoice;
		public int sleepHourBegin;
		public int sleepMinBegin;
		public int sleepHourEnd;
		public int sleepMinEnd;
		public int touchVibration;
		public int reserved;
		public String name;
		public int paceFirstSetting;
		public int paceSecondSetting;
		public int page = 65535;
		public int autoOutdoorStride = 1;
		public int runPage = 119;
		/** week_choice 的 0x80 位是否置位 **/
		public boolean weekChoiceFlag = false;

		public PaceConfig() {
		}

		public PaceConfig(Map<String, Object> map) {
			load(map);
		}

		public PaceConfig copy() throws CloneNotSupportedException {
			return (PaceConfig) super.clone();
		}

		public void load(Map<String, Object> map) {
			if (map != null) {
				name = AppUtils.getString(map, "name");
				screen = AppUtils.getInt(map, "screen");
				// The value is read as a long and narrowed to int. The 0x80 bit sets
				// weekChoiceFlag, and the flag is only set here, never cleared, so an object that
				// is loaded again keeps true.
				weekChoice = (int) AppUtils.getLong(map, "week_choice").longValue();
				if ((weekChoice & 0x80) > 0) {
					weekChoiceFlag = true;
				}
				sleepHourBegin = AppUtils.getInt(map, "sleep_hour_b");
				// Hours outside 0 to 24 fall back to 23: for example -1 or 25 becomes 23, while 24
				// is kept. The minute checks below keep values 0 to 60 in the same way.
				if (sleepHourBegin > 24 || sleepHourBegin < 0) {
					sleepHourBegin = 23;
				}
				sleepMinBegin = AppUtils.getInt(map, "sleep_min_b");
				if (sleepMinBegin > 60 || sleepMinBegin < 0) {
					sleepMinBegin = 0;
				}
				sleepHourEnd = AppUtils.getInt(map, "sleep_hour_e");
				if (sleepHourEnd > 24 || sleepHourEnd < 0) {
					sleepHourEnd = 6;
				}
				sleepMinEnd = AppUtils.getInt(map, "sleep_min_e");
				if (sleepMinEnd > 60 || sleepMinEnd < 0) {
					sleepMinEnd = 0;
				}
				page = (int) AppUtils.getLong(map, "page").longValue();
				touchVibration = AppUtils.getInt(map, "touch_vibration");
				autoOutdoorStride = AppUtils.getInt(map, "auto_outdoor_rstride");
				runPage = AppUtils.getInt(map, "run_page");
				// These two values come from stored preferences, not from the map, and toMap does
				// not write them.
				paceFirstSetting = ClingSharedPreferenceUtil.getInstance().getSleepLeadBedtime();
				paceSecondSetting = ClingSharedPreferenceUtil.getInstance().getSleepLeadWakeup();
			}
		}

		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<>();
			map.put("name", name);
			map.put("screen", screen);
			map.put("touch_vibration", touchVibration);
			map.put("auto_outdoor_rstride", autoOutdoorStride);
			map.put("page", page);
			map.put("run_page", runPage);
			// toMap changes the field itself: a weekChoice of -1 is stored back as 127 before it
			// is put, so calling toMap changes this object.
			if (weekChoice == -1) {
				weekChoice = 127;
			}
			map.put("week_choice", weekChoice);
			map.put("sleep_hour_b", sleepHourBegin);
			map.put("sleep_min_b", sleepMinBegin);
			map.put("sleep_hour_e", sleepHourEnd);
			map.put("sleep_min_e", sleepMinEnd);
			// The inner map is wrapped under "pace_cfg", the same key MemberDetail.load reads the
			// pace sub-map from.
			Map<String, Object> result = new HashMap<>();
			result.put("pace_cfg", map);
			return result;
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
	}

	public PrivacyConfig privacy = new PrivacyConfig();

	public NotificationConfig devicePush = new NotificationConfig();
	public DeviceConfig deviceConfig = new DeviceConfig();
	/**
	 * Stays null until load finds a "pace_cfg" sub-map.
	 */
	public PaceConfig paceConfig;

	public AppConfig appConfig = new AppConfig();
	public Placeholder placeholder = null;

	public HealthScore healthScore = new HealthScore();

	/** 默认快速同步亮屏的间隔时间 **/
	public static int defaultShortPeriod = 300;
	/** 默认同步持续时间 **/
	public static int defaultLongPeriod = 7200;

	public int checkMission = 1;

	/** 当前生效的显示标志 **/
	public long activeFlags = 4095L;
	/** 服务器下发的显示标志(hib) **/
	public long hibFlags = 4095L;

	/**
	 * These are the values before load runs; load clamps calmValue to 1000 to 10000 and salmValue
	 * to 10000 to 30000.
	 */
	public int calmValue = 1300;
	public int calmEnable = 0;
	public int salmValue = 10000;
	public int salmEnable = 1;

	/** 返回当前设备不支持的显示标志位 **/
	public long capabilityMask() {
		// The value 16 is kept for devices of any temp-hidden or calm-alarm type. Reduced devices
		// get 24, minimal devices 63, and all other devices 0. Bits for unsupported pages and
		// features are then ORed in. Example: an ordinary device that supports both pages, has no
		// calm alarm and is not legacy starts at 0 and returns 0x400.
		long vmask = 16L;

		if (AppUtils.isReducedHibDevice()) {
			vmask = 24L;
		} else if (!AppUtils.isTempHiddenDevice() && !AppUtils.isCalmAlarmDevice()
				&& !AppUtils.isCalmAlarmLiteDevice() && !AppUtils.isTempHiddenBasicDevice()
				&& !AppUtils.isCalmAlarmBasicDevice()) {
			if (AppUtils.isMinimalHibDevice()) {
				vmask = 63L;
			} else {
				vmask = 0L;
			}
		}

		if (!AppUtils.supportsExtraPage()) {
			vmask |= 0x80L;
		}
		if (!AppUtils.supportsGeneralPage()) {
			vmask |= 0x40L;
		}
		if (!AppUtils.isCalmAlarmDevice() && !AppUtils.isCalmAlarmLiteDevice()
				&& !AppUtils.isCalmAlarmBasicDevice()) {
			vmask |= 0x400L;
		}
		if (AppUtils.isLegacyDevice() || AppUtils.isLegacyStaticDevice()) {
			vmask |= 8L;
		}
		return vmask;
	}

	/**
	 * Returns the given flags plus any hibFlags bits that fall inside the unsupported mask.
	 * Example: vmask 0x1, mask 0x18 and hibFlags 0xFFF give 0x1 | 0x18 = 0x19.
	 */
	public long applyCapabilityMask(long vmask) {
		long mask = capabilityMask();
		return vmask | (mask & hibFlags);
	}

	/**
	 * On reduced devices the default activeFlags of 4095 (all twelve low bits) are ANDed with 807;
	 * every other device keeps all twelve bits.
	 */
	public MemberDetail() {
		if (AppUtils.isReducedHibDevice()) {
			activeFlags &= 807L;
		}
	}

	/**
	 * Does not narrow activeFlags as the no-argument constructor does; load replaces them from
	 * "hib" anyway, unless the map is null.
	 */
	public MemberDetail(Map<String, Object> map) {
		Logger.enableTag(TAG);
		load(map);
	}

	@Override
	public void load(Map<String, Object> map) {
		// A null map leaves every field at its current value.
		if (map == null)
			return;
		// super.load is not called; the shared profile keys are read again here, with fallbacks,
		// alongside the member-only keys.
		memberId = AppUtils.getInt(map, "id");
		userId = AppUtils.getInt(map, "userid");
		memberName = "";
		email = AppUtils.getString(map, "email");

		isEmail = AppUtils.getInt(map, "isemail") > 0 ? true : false;
		nickname = AppUtils.getString(map, "nickname");
		signature = AppUtils.getString(map, "signature");
		phone = AppUtils.getString(map, "phone");
		bindPhone = AppUtils.getString(map, "bindphone");
		height = AppUtils.getFloat(map, "height");
		weight = AppUtils.getFloat(map, "weight");
		avatar = AppUtils.getString(map, "avatar");
		gender = AppUtils.getInt(map, "gender");
		strideLength = AppUtils.getFloat(map, "stridelength");

		firstWeighTime = AppUtils.getLong(map, "firstweighttime") ;
		lastWeighTime = AppUtils.getLong(map, "lastweighttime") ;

		// Stride values below 10 are replaced, so a stored 0 or 9.5 becomes 75; the run length,
		// step rate and heart-rate checks below work the same way with their own limits.
		if (strideLength < 10f) {
			strideLength = 75f;
		}

		runLength = AppUtils.getInt(map, "runlength");
		if (runLength < 10) {
			runLength = 105;
		}
		runIndoorLength = AppUtils.getInt(map, "runindoorlen");
		if (runIndoorLength < 10) {
			runIndoorLength = 100;
		}
		runStepRate = AppUtils.getInt(map, "runsteprate");
		if (runStepRate < 50) {
			runStepRate = 172;
		}
		hrAlarm = AppUtils.getInt(map, "hralarm");
		if (hrAlarm < 10) {
			hrAlarm = 90;
		}
		hrAlarmValue = AppUtils.getInt(map, "hralarmvalue");
		tempAlarmValue = AppUtils.getFloat(map, "tempalarmvalue");
		lowTempAlarmValue = AppUtils.getFloat(map, "lowtempalarmvalue");
		pcAlarm = AppUtils.getInt(map, "pcalarm");
		// Only exactly 0 is replaced here; negative values are kept.
		if (pcAlarm == 0) {
			pcAlarm = 134;
		}
		calmEnable = AppUtils.getInt(map, "calmen");
		calmValue = AppUtils.getInt(map, "calmv");
		// Example: 800 becomes 1000 and 12000 becomes 10000; the salm check below clamps to its
		// own range.
		if (calmValue < 1000) {
			calmValue = 1000;
		} else if (calmValue > 10000) {
			calmValue = 10000;
		}

		salmEnable = AppUtils.getInt(map, "salmen");
		salmValue = AppUtils.getInt(map, "salmv");
		if (salmValue < 10000) {
			salmValue = 10000;
		} else if (salmValue > 30000) {
			salmValue = 30000;
		}

		dateLocal = AppUtils.getString(map, "datelocal");
		location = AppUtils.getString(map, "location");
		province = AppUtils.getString(map, "province");
		city = AppUtils.getString(map, "city");
		industry = AppUtils.getString(map, "industry");
		career = AppUtils.getString(map, "career");
		birthDate = AppUtils.getString(map, "birthdate");
		age = AppUtils.getInt(map, "age");
		// When a birth date is present, the age computed from it overrides the "age" key.
		if (birthDate != null) {
			age = DateUtil.getAgeFromBirthday(birthDate);
		}

		level = AppUtils.getInt(map, "level2");
		points = AppUtils.getInt(map, "points");
		steps = AppUtils.getInt(map, "steps");
		relationship = AppUtils.getInt(map, "relationship");
		distance = AppUtils.getInt(map, "distance");
		latitude = AppUtils.getFloat(map, "lat");
		longitude = AppUtils.getFloat(map, "lng");
		verifyCode = AppUtils.getString(map, "verify");
		hibFlags = AppUtils.getLong(map, "hib");
		// 没有任何显示标志时默认全部开启
		if ((hibFlags & 0xfffL) == 0L) {
			hibFlags = 4095L;
		}
		// activeFlags copies hibFlags with the unsupported bits still in; resetActiveFlags removes
		// them.
		activeFlags = hibFlags;

		// The privacy fields change only when the sub-map is present, so earlier values otherwise
		// remain.
		Map<String, Object> mapPrivacy = AppUtils.getMap(map, "privacy");
		if (mapPrivacy != null) {
			privacy.openTodaySteps = AppUtils.getInt(mapPrivacy, "opentodaysteps");
			privacy.openTodayHeartTemp = AppUtils.getInt(mapPrivacy,
					"opentodayhearttemp");
			privacy.openTodaySportSleep = AppUtils.getInt(mapPrivacy,
					"opentodaysportsleep");
			privacy.autoPostHealthTotal = AppUtils.getInt(mapPrivacy,
					"autoposthealthtotal");
			privacy.privacyLocation = AppUtils.getInt(mapPrivacy, "prloc");
		}

		Map<String, Object> mapDevicePush = (Map<String, Object>) map
				.get("devicepush");
		// When the key is absent, devicePush is replaced by a new object whose constructor gets
		// null; otherwise the existing object is updated in place.
		if (mapDevicePush == null) {
			devicePush = new NotificationConfig(mapDevicePush);
		} else {
			devicePush.loadFromMap(mapDevicePush);
		}
		
		Map<String, Object> mapDeviceConfig = (Map<String, Object>) map
				.get("device_cfg");
		if (mapDeviceConfig != null) {
			// A new DeviceConfig is built only if the field was set to null; normally the existing
			// one is updated.
			if (deviceConfig == null) {
				deviceConfig = new DeviceConfig(mapDeviceConfig);
			} else {
				deviceConfig.loadFromMap(mapDeviceConfig);
			}
		}

		Map<String, Object> mapAppcfg = (Map<String, Object>) map.get("appcfg");
		if (mapAppcfg != null) {

			Log.d(TAG, "mapAppcfg != null");

			appConfig.dynamicBg = AppUtils.getInt(mapAppcfg, "dynamicbg");
			// Legacy static devices always get dynamicBg 0, whatever the server sent.
			if (AppUtils.isLegacyStaticDevice()) {
				appConfig.dynamicBg = 0;
			}
			appConfig.wifiBg = AppUtils.getInt(mapAppcfg, "wifibg");
			appConfig.streamingEnable = AppUtils
					.getInt(mapAppcfg, "streamingen");
			// Whenever appcfg is present, tapToOpen and, further down, syncPeriod are overwritten,
			// replacing the defaults set at construction.
			appConfig.tapToOpen = AppUtils.getInt(mapAppcfg, "tto");
			Map<String, Object> mapAppcfgSync = (Map<String, Object>) mapAppcfg
					.get("sync");
			if (mapAppcfgSync != null) {
				Log.d(TAG, "mapAppcfgSync != null");

				appConfig.syncWindow.enabled =
						AppUtils.getInt(mapAppcfgSync, "enable") == 0 ? false : true;

				String btimeStr = AppUtils.getString(mapAppcfgSync,
						"btime");
				if (btimeStr != null) {
					// Only the first two characters are parsed, so "08:30" gives hour 8, and an
					// hour outside 0 to 23 leaves the previous value. A string shorter than two
					// characters makes substring throw, and non-digits make parseInt throw
					// NumberFormatException; both exceptions propagate out of load.
					String btimeHour = btimeStr.substring(0, 2);
					if (Integer.parseInt(btimeHour) >= 0
							&& Integer.parseInt(btimeHour) <= 23) {
						appConfig.syncWindow.startHour = Integer
								.parseInt(btimeHour);
					}
				}

				String etimeStr = AppUtils.getString(mapAppcfgSync,
						"etime");
				if (etimeStr != null) {
					String etimeHour = etimeStr.substring(0, 2);
					if (Integer.parseInt(etimeHour) >= 0
							&& Integer.parseInt(etimeHour) <= 23) {
						appConfig.syncWindow.endHour = Integer
								.parseInt(etimeHour);
					}
				}

				appConfig.syncWindow.syncPeriod = AppUtils.getInt(mapAppcfgSync, "sp");
			}
		}

		Map<String, Object> mapHealth = (Map<String, Object>) map.get("health");
		// A missing "health" sub-map passes null to HealthScore.load, which leaves the scores
		// unchanged.
		if(healthScore == null){
			healthScore = new HealthScore(mapHealth);
		}else {
			healthScore.load(mapHealth);
		}
		units = AppUtils.getInt(map, "units");

		totalSteps = AppUtils.getInt(map, "totalsteps");
		totalDistance = AppUtils.getInt(map, "totaldistance");
		useDays = AppUtils.getInt(map, "usedays");
		totalTime = AppUtils.getInt(map, "totaltime");
		signupTime = AppUtils.getLong(map, "signuptime");
		articleCount = AppUtils.getInt(map, "article_count");
		followCount = AppUtils.getInt(map, "follow_count");
		fanCount = AppUtils.getInt(map, "fan_count");
		enableFollow = AppUtils.getInt(map, "enable_follow");
		both = AppUtils.getInt(map, "both");
		friendPrivacy = AppUtils.getInt(map, "friendprivacy");
		myPrivacy = AppUtils.getInt(map, "myprivacy");
		follow = AppUtils.getInt(map, "follow");
		rank = AppUtils.getInt(map, "rank");
		checkParam = AppUtils.getInt(map, "check_param");
		isMission = AppUtils.getInt(map, "ismission");
		checkMission = AppUtils.getInt(map, "checkmission");
		isGroup = AppUtils.getInt(map, "isgroup");

		syncTime = AppUtils.getLong(map, "synctime");


		// A new PaceConfig replaces the old one whenever the key is present; when the key is
		// absent, the previous paceConfig is kept.
		Map<String, Object> mapPaceConfig = AppUtils.getMap(map, "pace_cfg");
		if (mapPaceConfig != null) {
			paceConfig = new PaceConfig(mapPaceConfig);
		}
	}

	/** 从服务器标志中去掉当前设备不支持的标志位 **/
	public void resetActiveFlags() {
		// Starts again from the server flags and clears every unsupported bit. Example: hibFlags
		// 0xFFF with mask 0x18 gives 0xFE7.
		activeFlags = hibFlags;
		activeFlags = ~capabilityMask() & activeFlags;
	}

	/**
	 * A shallow copy: privacy, devicePush, deviceConfig, paceConfig, appConfig and healthScore are
	 * the same objects in both copies.
	 */
	public MemberDetail copy() throws CloneNotSupportedException {
		return (MemberDetail) super.clone();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	/**
	 * The tag is enabled in the map constructor and used by the Log.d calls in load.
	 */
	private static final String TAG = "ag";

	public int memberId;
	// 年龄
	public int age = -1;
	public int restingHeartRate;
	// 排名
	public int rank = 0;
	// 会级别
	public int level;
	// 积分
	public int points;
	//健身天数、累计步数、累计距离、第一次称重、最后一次称重
	public int useDays;
	public int totalSteps;
	public int totalDistance;
	public int totalTime;
	public long firstWeighTime;
	public long lastWeighTime;
	// 注册时间
	public long signupTime;
	// 步数
	public int steps;
	public int relationship;
	// 距离
	public int distance;
	// 纬度
	public float latitude;
	// 经度
	public float longitude;
	// 文章总数
	public int articleCount;
	// 追随数
	public int followCount;
	// 粉丝数
	public int fanCount;
	// 是否启用追随
	public int enableFollow;
	// 追随、粉丝
	public int both;
	/** friend privacy **/
	public int friendPrivacy;
	/** my privacy **/
	public int myPrivacy;
	/** 与该用户的关注状态 **/
	public int follow;

	public int checkParam = 0;
	/** 是否是任务 */
	public int isMission = 0;

	public int isGroup = -1;
	// 验证码
	public String verifyCode;
	/** 更新时间 **/
	public long syncTime = 0;

}
