/*
 * Holds one workout record. load fills it from a server map and derives the pace; applyWeather can
 * overwrite the weather fields with device weather data, and toString prints every field for
 * logging.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.Logger;

import java.util.Map;

@SuppressWarnings("unused")
public class SportRecord {
	private String tag = SportRecord.class.getSimpleName();
	/** 运动数据记录Id **/
	public int gpsId;
	/** 运动记录开始时间 **/
	public long startTime;
	/** 运动记录结束时间 **/
	public long endTime;
	/** 总卡路里 **/
	public float calories;
	/** 轨迹类型 **/
	public int trailType = 0;
	/** 总距离 **/
	public float distance;
	/** 运动类型 **/
	public int sportType;
	/** 跑步距离 **/
	public float runDistance;
	/** 平均步速 **/
	public float pace;
	/** 跑步时长 **/
	public long runTime;
	/* 天气类型 */
	public int weatherType;
	/* 最低温度 */
	public int lowTemp;
	/* 最高温度 */
	public int highTemp;
	/** 心率 **/
	public int avgHeartRate;
	/** 步数 **/
	public int totalSteps;
	/** 运动分钟数 **/
	public long activeMinutes;
	public int count;
	/** 该字段用来表示 该记录是否是grouphead **/
	public boolean isHeader = false;
	public int workoutId;
	public int bodyState = 1;
	public int breathState = 1;

	public SportRecord() {
	}

	public SportRecord(Map<String, Object> map) {
		load(map);
	}

	/**
	 * load also sets the weather fields from the map, so this must be called after load for the
	 * device data to win; a null argument changes nothing.
	 */
	public void applyWeather(PERIPHERAL_WEATHER_DATA weatherData) {
		if (weatherData != null) {
			lowTemp = weatherData.temperature_low;
			highTemp = weatherData.temperature_high;
			weatherType = weatherData.type;
		}
	}

	/**
	 * 加载属性
	 * 
	 * @param map
	 */
	public void load(Map<String, Object> map) {
		if (map == null)
			return;
		// Enables the tag on every load and logs the whole input map.
		Logger.enableTag(tag);
		Logger.debug(tag, "map is " + map.toString());
		gpsId = AppUtils.getInt(map, "gpsid");
		startTime = AppUtils.getLong(map, "starttime");
		endTime = AppUtils.getLong(map, "endtime");
		calories = AppUtils.getFloat(map, "totalcalories");
		distance = AppUtils.getFloat(map, "totaldistance");
		trailType = AppUtils.getInt(map, "trailtype");
		sportType = AppUtils.getInt(map, "acttype");
		runDistance = AppUtils.getFloat(map, "rundistance");
		runTime = AppUtils.getLong(map, "runtime");
		// The pace is computed from run time and run distance, for example runTime 1800 and
		// runDistance 5000 give 1800*1000/5000 = 360. pace is not cleared at the start of load, so
		// a reused object can keep an earlier value.
		if (runDistance > 0) {
			pace = (runTime * 1000f / runDistance);
		}
		// 没有跑步距离时按总时长和总距离计算步速
		if (pace <= 0 && distance > 0) {
			// The elapsed time times 1000 is divided by the total distance, and the cast to long
			// drops the fraction: for example 3601*1000/10000 = 360.1, which becomes 360.
			pace = (long) ((endTime - startTime) * 1000L / distance);
		}
		// weather
		weatherType = AppUtils.getInt(map, "weather");
		lowTemp = AppUtils.getInt(map, "lowtemp");
		highTemp = AppUtils.getInt(map, "hightemp");

		workoutId = AppUtils.getInt(map, "workoutid");
	}

	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		retVal.append(" {")
				.append(String.format("mnGpsId:%d, ", gpsId))
				.append(String.format("mlStartTime:%d, ", startTime))
				.append(String.format("mlEndTime:%d, ", endTime))
				.append(String.format("mfCalories:%.0f, ", calories))
				.append(String.format("mfDistance:%.0f, ", distance))
				.append(String.format("mfPace:%.0f, ", pace))
				.append(String.format("mnTrailType:%d, ", trailType))
				.append("mbIsHeader:" + isHeader)
				.append(String.format(", miSporttype:%d, ", sportType))
				.append(String.format("mfRunDistance:%.0f, ", runDistance))
				.append(String.format("mlRunTime:%d, ", runTime))
				.append(String.format("mnWeatherType:%d, ", weatherType))
				.append(String.format("mnLowTemp:%d, ", lowTemp))
				.append(String.format("mnHighTemp:%d, ", highTemp))
				.append(String.format("miAvgHr:%d, ", avgHeartRate))
				.append(String.format("miTotalSteps:%d, ", totalSteps))
				.append(String.format("mlActiveMinutes:%d, ", activeMinutes))
				.append(String.format("mnCount:%d, ", count))
				.append(String.format("mnWorkoutId:%d", workoutId))
				.append(String.format("mnGOGPSBodyState:%d", bodyState))
				.append(String.format("mnGOGPSBreathState:%d", breathState))
				.append("} ");
		return retVal.toString();
	}
}
