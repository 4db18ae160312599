/*
 * Holds an integer setting for each notification category, loads it from a map keyed by lowercase
 * category names, and can copy itself.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import java.util.Map;

public class NotificationConfig implements Cloneable{
    public NotificationConfig() {}
    
    public NotificationConfig(Map<String, Object> map)
    {
        loadFromMap(map);
    }
    
    /**
     * Only incomingCall, missedCall and social are public. The other eight settings are private
     * and have no getter in this class, so outside code cannot read them.
     */
    public int incomingCall;
    public int missedCall;
    private int voicemail;
    public int social;
    private int schedule;
    private int devicePushEmail;
    private int news;
    private int fitnessHealth;
    private int businessFinance;
    private int devicePushLocation;
    private int entertainment;
    
    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        return copy();
    }
    
    /**
     * Object.clone copies every field, and because all of them are int, the copy shares no state
     * with the original.
     */
    public NotificationConfig copy()
            throws CloneNotSupportedException
    {
        return (NotificationConfig)super.clone();
    }
    
    public void loadFromMap(Map<String, Object> map)
    {
        // A null map leaves all settings as they are, which for a new object means 0 each.
        if (map != null)
        {
            this.incomingCall = AppUtils.getInteger(map, "incomingcall");
            this.missedCall = AppUtils.getInteger(map, "missedcall");
            this.voicemail = AppUtils.getInteger(map, "voicemail");
            this.social = AppUtils.getInteger(map, "social");
            this.schedule = AppUtils.getInteger(map, "schedule");
            this.devicePushEmail = AppUtils.getInteger(map, "devicepushemail");
            this.news = AppUtils.getInteger(map, "news");
            this.fitnessHealth = AppUtils.getInteger(map, "fitnesshealth");
            this.businessFinance = AppUtils.getInteger(map, "businessfinace");
            this.devicePushLocation = AppUtils.getInteger(map, "devicepushlocation");
            this.entertainment = AppUtils.getInteger(map, "entertainment");
        }
    }
}
