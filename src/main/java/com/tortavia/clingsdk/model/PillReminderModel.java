/*
 * Holds one pill reminder: its reminder id, a separate local id, the hour, minute and weekday it
 * fires on, and the pill ids as a single string. Fields are reached through getters, setters and a
 * debug string.
 */
package com.tortavia.clingsdk.model;

public class PillReminderModel {
	private int reminderId;
	private int localId;
	private int hour;
	private int minute;
	private int weekday;
	private String pillIds;
	
	public int getReminderId() {
		return reminderId;
	}
	public void setReminderId(int reminderId) {
		this.reminderId = reminderId;
	}
	public void setPillIds(String pillIds) {
		this.pillIds = pillIds;
	}
	public int getLocalId() {
		return localId;
	}
	public void setLocalId(int localId) {
		this.localId = localId;
	}
	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public int getMinute() {
		return minute;
	}
	public void setMinute(int minute) {
		this.minute = minute;
	}
	public int getWeekday() {
		return weekday;
	}
	public void setWeekday(int weekday) {
		this.weekday = weekday;
	}
	public String getPillIds() {
		return pillIds;
	}
	
    /**
     * Prints every field, with pillIds wrapped in single quotes, so a null value appears as
     * 'null'.
     */
    @Override
    public String toString() {
        return "PillReminderInforModel{" +
                  "reminderID=" + reminderId +
                  ", localID=" + localId +
                  ", hour=" + hour +
                  ", minute=" + minute +
                  ", weekday=" + weekday +
                  ", pillIDS='" + pillIds + '\'' +
                  '}';
    }
}
