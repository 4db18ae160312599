/*
 * Holds one device's settings with built-in defaults, reads them from a flat map whose keys carry
 * the devicecfg_ prefix, and writes them back nested under device_cfg. The two directions are not
 * symmetric: loadFromMap reads the tap counts, health streaming and weekend alarm and derives
 * languageCode, but toMap sends none of these. clone and copy produce a field-by-field copy.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import java.util.HashMap;
import java.util.Map;

public class DeviceConfig
    implements Cloneable{
  /**
   * The field initializers apply only when the object is built without a map or when loadFromMap
   * gets null; a non-null map overwrites every field it reads.
   */
  public int actFlip = 1;
  public int actHold = 1;
  public int actHoldInterval = 1;
  public int actTap = 0;
  public int actTapTimes = 3;
  public int offNormal = 5;
  public int offHr = 25;
  public int navShake = 1;
  public int navTap = 0;
  public int navTapTimes = 3;
  public int healthStreaming = 1;
  public int hrDayInterval = 15;
  public int hrNightInterval = 30;
  public int tempDayInterval = 15;
  public int tempNightInterval = 30;
  public int idleAlertEnabled = 0;
  public int idleAlertInterval = 30;
  public int idleAlertStart = 8;
  public int idleAlertEnd = 20;
  public int sleepSense = 1;
  public int stepSense = 0;
  public int weekendAlarm = 0;
  /**
   * deviceLanguage sets languageCode only inside loadFromMap; assigning it directly leaves
   * languageCode unchanged.
   */
  public String deviceLanguage = "zh-cn";
  public int languageCode = 1;
  public int vocSense = 0;
  public int alcoholSense = 2;
  public int hrBroadcast = 0;
  
  public DeviceConfig() {}
  
  public DeviceConfig(Map<String, Object> map)
  {
    loadFromMap(map);
  }
  
  /**
   * The returned map has one entry, device_cfg, which holds the settings map, so callers must look
   * inside it. Its keys match the ones loadFromMap reads, apart from the fields left out.
   */
  public Map<String, Object> toMap()
  {
    HashMap config = new HashMap();
    config.put("devicecfg_act_flip_en", Integer.valueOf(this.actFlip));
    config.put("devicecfg_act_hold_en", Integer.valueOf(this.actHold));
    config.put("devicecfg_act_hold_interval", Integer.valueOf(this.actHoldInterval));
    config.put("devicecfg_act_tap_en", Integer.valueOf(this.actTap));
    config.put("devicecfg_nav_shake_en", Integer.valueOf(this.navShake));
    config.put("devicecfg_nav_tap_en", Integer.valueOf(this.navTap));
    config.put("devicecfg_health_hr_day_int", Integer.valueOf(this.hrDayInterval));
    config.put("devicecfg_health_hr_night_int", Integer.valueOf(this.hrNightInterval));
    config.put("devicecfg_health_temp_day_int", Integer.valueOf(this.tempDayInterval));
    config.put("devicecfg_health_temp_night_int", Integer.valueOf(this.tempNightInterval));
    config.put("devicecfg_idle_alert_int", Integer.valueOf(this.idleAlertInterval));
    config.put("devicecfg_idle_alert_start", Integer.valueOf(this.idleAlertStart));
    config.put("devicecfg_idle_alert_end", Integer.valueOf(this.idleAlertEnd));
    config.put("devicecfg_idle_alert_en", Integer.valueOf(this.idleAlertEnabled));
    config.put("devicecfg_off_normal", Integer.valueOf(this.offNormal));
    config.put("devicecfg_off_hr", Integer.valueOf(this.offHr));
    config.put("devicecfg_sleep_sense", Integer.valueOf(this.sleepSense));
    config.put("devicecfg_step_sense", Integer.valueOf(this.stepSense));
    config.put("devicecfg_device_language", this.deviceLanguage);
    config.put("devicecfg_voc_sense", Integer.valueOf(this.vocSense));
    config.put("devicecfg_alcohol_sense", Integer.valueOf(this.alcoholSense));
    config.put("devicecfg_hrbroadcast", Integer.valueOf(this.hrBroadcast));
    HashMap<String, Object> result = new HashMap<>();
    result.put("device_cfg", config);
    return result;
  }
  
  /**
   * A null map is ignored and every field keeps its value, including the defaults. With a non-null
   * map, each setting is replaced by what AppUtils returns for its key.
   */
  public void loadFromMap(Map<String, Object> map)
  {
    if (map != null)
    {
      this.actFlip = AppUtils.getInteger(map, "devicecfg_act_flip_en");
      this.actHold = AppUtils.getInteger(map, "devicecfg_act_hold_en");
      this.actHoldInterval = AppUtils.getInteger(map, "devicecfg_act_hold_interval");
      this.actTap = AppUtils.getInteger(map, "devicecfg_act_tap_en");
      this.actTapTimes = AppUtils.getInteger(map, "devicecfg_act_tap_times");
      this.offNormal = AppUtils.getInteger(map, "devicecfg_off_normal");
      this.offHr = AppUtils.getInteger(map, "devicecfg_off_hr");
      this.navShake = AppUtils.getInteger(map, "devicecfg_nav_shake_en");
      this.navTap = AppUtils.getInteger(map, "devicecfg_nav_tap_en");
      this.navTapTimes = AppUtils.getInteger(map, "devicecfg_nav_tap_times");
      this.healthStreaming = AppUtils.getInteger(map, "devicecfg_health_streaming_en");
      this.hrDayInterval = AppUtils.getInteger(map, "devicecfg_health_hr_day_int");
      this.hrNightInterval = AppUtils.getInteger(map, "devicecfg_health_hr_night_int");
      this.tempDayInterval = AppUtils.getInteger(map, "devicecfg_health_temp_day_int");
      this.tempNightInterval = AppUtils.getInteger(map, "devicecfg_health_temp_night_int");
      this.idleAlertEnabled = AppUtils.getInteger(map, "devicecfg_idle_alert_en");
      this.idleAlertInterval = AppUtils.getInteger(map, "devicecfg_idle_alert_int");
      this.idleAlertStart = AppUtils.getInteger(map, "devicecfg_idle_alert_start");
      this.idleAlertEnd = AppUtils.getInteger(map, "devicecfg_idle_alert_end");
      this.sleepSense = AppUtils.getInteger(map, "devicecfg_sleep_sense");
      this.stepSense = AppUtils.getInteger(map, "devicecfg_step_sense");
      this.deviceLanguage = AppUtils.getString(map, "devicecfg_device_language");
      this.vocSense = AppUtils.getInteger(map, "devicecfg_voc_sense");
      this.alcoholSense = AppUtils.getInteger(map, "devicecfg_alcohol_sense");
      this.hrBroadcast = AppUtils.getInteger(map, "devicecfg_hrbroadcast");
      // 1 = simplified Chinese, 2 = traditional Chinese, 0 = other
      this.languageCode = 0;
      String lang = this.deviceLanguage;
      if (lang != null) {
        this.languageCode = (lang.startsWith("zh-cn") ? 1 : lang.startsWith("zh-tw") ? 2 : 0);
      }
      // weekendAlarm is read after the language step and, like the other read-only fields, is
      // never written by toMap.
      this.weekendAlarm = AppUtils.getInteger(map, "devicecfg_weekend_alarm");
    }
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    // Delegates to copy, so both methods return the same kind of object.
    return copy();
  }
  
  public DeviceConfig copy()
    throws CloneNotSupportedException
  {
    // Object.clone copies each field. All fields are primitives except the String deviceLanguage,
    // whose reference is shared. Because the class implements Cloneable, the declared
    // CloneNotSupportedException is not thrown here.
    return (DeviceConfig)super.clone();
  }
}
