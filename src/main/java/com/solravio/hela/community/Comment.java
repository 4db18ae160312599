/*
 * Builds one comment entry from a decoded key/value map and prints it as a one-line summary for
 * logging. Values are copied into public fields, so later changes to the map do not reach the
 * object.
 */
package com.solravio.hela.community;

import com.tortavia.clingsdk.util.AppUtils;

import java.util.Locale;
import java.util.Map;

public class Comment {
    private String tag = "CommentModel";
    public String comment;
    public String content;
    public int id;
    public String nickname;
    public int userId;
    public String province;
    public int gender;
    public String avatar;
    public long time;

    public Comment() {

    }

    public Comment(Map<String, Object> data) {
        load(data);
    }

    /**
     * String fields are cast straight from the map, so a non-String value under those keys throws
     * ClassCastException. Numbers go through AppUtils.getInt, and time is read as an int and
     * widened to long.
     */
    public void load(Map<String, Object> data) {
        comment = (String) data.get("comment");
        content = (String) data.get("content");
        id = AppUtils.getInt(data, "id");
        nickname = (String) data.get("nickname");
        userId = AppUtils.getInt(data, "userid");
        province = (String) data.get("province");
        gender = AppUtils.getInt(data, "gender");
        avatar = (String) data.get("avatar");
        time = AppUtils.getInt(data, "time");

    }
    @Override
    public String toString() {
        // Locale.US keeps the %d numbers in ASCII digits whatever the device locale is.
        return String.format(Locale.US, "[tipid:%d, userid:%d, nickname:%s, Comments:%s, content:%s, timestamp:%d, province:%s, sex:%d, avatar:%s\n",id, userId, nickname, comment, content, time, province, gender, avatar);
    }
}
