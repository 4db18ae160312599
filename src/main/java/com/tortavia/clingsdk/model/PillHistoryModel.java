/*
 * Holds one pill-taking record: when it happened, which reminder it belongs to, whether it was
 * completed, a start time and the list of pill entries. All of these are set and read through
 * plain accessors.
 */
package com.tortavia.clingsdk.model;

import java.util.ArrayList;

public class PillHistoryModel {
	private long pillTimeStamp;									//吃药时间戳
    private int reminderId;										//闹钟Id
    private boolean finished;									//是否吃完药
    private ArrayList<PillInfoStructureModel> pillsDetail;
	private long startTime;										//开始时间

	public long getStartTime() {
		return startTime;
	}

	public void setReminderId(int reminderId) {
		this.reminderId = reminderId;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Stores the caller's list object itself, and getPillsDetail returns that same object. Changes
	 * made through either reference are therefore shared.
	 */
	public void setPillsDetail(ArrayList<PillInfoStructureModel> pillsDetail) {
		this.pillsDetail = pillsDetail;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public long getPillTimeStamp() {
		return pillTimeStamp;
	}

	public void setPillTimeStamp(long pillTimeStamp) {
		this.pillTimeStamp = pillTimeStamp;
	}

	public int getReminderId() {
		return reminderId;
	}

	public boolean isFinished() {
		return finished;
	}

	public ArrayList<PillInfoStructureModel> getPillsDetail() {
		return pillsDetail;
	}

    /**
     * Renders the pill entries as "{ a,b }", with commas only between items, and renders nothing
     * for them when the list is null or empty. Two entries x and y give "{ x,y }". startTime is
     * not included.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if(pillsDetail != null && pillsDetail.size() > 0 )
        {
            sb.append("{ ");
            for (int i = 0; i < pillsDetail.size(); i++) {
                sb.append(pillsDetail.get(i).toString());
                if(i != pillsDetail.size() -1)
                {
                    sb.append(",");
                }
            }
            sb.append(" }");
        }


        return "PillHistoryStructureModel{" +
                "pillTimeStamp=" + pillTimeStamp +
                ", reminderID=" + reminderId +
                ", isFinished=" + finished +
                ", arrPillsDetail=" + sb.toString() +
                '}';
    }
}
