/*
 * Holds the basic profile fields shared by member records. load copies them from a server map by
 * key with no defaults or range checks, and toString prints a subset of them for logging.
 */
package com.tortavia.clingsdk.model;

import java.util.Map;

import com.tortavia.clingsdk.util.AppUtils;

@SuppressWarnings("unused")
public class UserProfile {
	// 用户id
	public int userId;
	// 名字
	public String memberName;
	// 会员昵称
	public String nickname;
	// 会员邮箱
	public String email;
	// 手机
	public String phone;
	// 是否绑定邮箱
	public boolean isEmail;
	// 会员头像
	public String avatar;
	// 会员身高
	public float height;
	// 会员体重
	public float weight;
	// 性别
	public int gender;
	// 跑步长度
	public int runLength;
	/** 室内跑步距离 **/
	public int runIndoorLength;
	// 步幅
	public float strideLength;
	// 日期
	public String dateLocal;
	// 位置
	public String location;
	public String bindPhone;
	// 省份
	public String province;
	// 城市
	public String city;
	// 行业
	public String industry;
	// 职业
	public String career;
	// 生日
	public String birthDate;
	// 个性签名
	public String signature;
	/** 单位制式 **/
	public int units;
	/** 跑步步频 **/
	public int runStepRate;

	/*---------配置参数-------*/
	/** 心率报警档位 **/
	public int hrAlarm;
	// 心率报警固定值
	public int hrAlarmValue;
	// 温度报警值
	public float tempAlarmValue;
	// 低温报警值
	public float lowTempAlarmValue;
	/**
	 * MemberDetail.load replaces a 0 value here with 134.
	 */
	public int pcAlarm;

	/**
	 * Unlike MemberDetail.load, this method has no null-map check, applies no fallbacks and does
	 * not read runIndoorLength, runStepRate or the alarm fields. memberName is always reset to an
	 * empty string.
	 */
	public void load(Map<String, Object> map) {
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

		dateLocal = AppUtils.getString(map, "datelocal");
		location = AppUtils.getString(map, "location");
		province = AppUtils.getString(map, "province");
		city = AppUtils.getString(map, "city");
		industry = AppUtils.getString(map, "industry");
		career = AppUtils.getString(map, "career");
		birthDate = AppUtils.getString(map, "birthdate");
		runLength = AppUtils.getInt(map, "runlength");
	}

	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		// Prints only the names, run length, height, weight, gender, stride and birth date. Height
		// and weight are rounded to whole numbers and stride to one decimal place.
		retVal.append("{").append("mMemberNickName: " + nickname)
				.append(", mMemberName: " + memberName)
				.append(String.format(",mnRunLength:%d,", runLength))
				.append(String.format("mMemberHight:%.0f,", height))
				.append(String.format("mMemberWeight:%.0f,", weight))
				.append(String.format("mGender:%d,", gender))
				.append(String.format("mStepLength:%.1f,", strideLength))
				.append(String.format("mBirthday:%s,", birthDate)).append("}");
		return retVal.toString();
	}
}
