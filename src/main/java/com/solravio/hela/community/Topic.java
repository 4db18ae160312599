/*
 * Turns one decoded feed entry, given as a map of keys to loosely typed values, into a Topic
 * object with public fields that the UI and callers read directly. Topic.load fills the scalar
 * fields first and then builds child objects: MemberDetail entries for praises and Comment entries
 * for comments. Depending on the socialtype flag it also builds one inner Trail or Bubble. Trail
 * and Bubble are non-static inner classes, so they can only be created through a Topic instance.
 * Each has its own load that returns early on a null map, and a payload slot that load never
 * touches. That slot is filled only through setPayload.
 */
package com.solravio.hela.community;

import com.tortavia.clingsdk.model.MemberDetail;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import java.util.ArrayList;
import java.util.Map;

public class Topic {
    private String tag = Topic.class.getSimpleName();
    public int id;
    public int aid;
    public int isOwn;
    /**
     * Starts at 0 but is overwritten by load from the "relationship" key whenever load gets a
     * non-null map.
     */
    public int relationship = 0;
    public int replyToId;
    public int type;

    public float viewHeight;
    public Object imageUrl;

    public Object articleImage;
    public float imageHeight;

    public int security;
    public String content;

    public int superId;
    public String superTitle;
    public int superType;

    public int replyCommentId;
    public int replyUserId;
    public double time;
    public String avatar;
    public int userId;
    public String nickname;
    public String nicknameAlt;
    public int gender;
    public String city;
    public String province;

    public int level;
    public int points;

    public int commentCount;
    public int shareCount;
    public int praiseCount;
    public int praise;
    public int despiseCount;
    public int collectionCount;
    public int collection;
    public int groupId = 0;
    public String groupTitle = null;
    public String commentText;

    public ArrayList<MemberDetail> praises;

    public int topicId;

    public String title;
    public ArrayList<Comment> comments;

    public int missionType;
    public int missionOfficial;
    public String missionTitle;
    public int missionId = 0;
    public int missionCheckDays;
    public int missionParam;
    public int totalCount;
    public String device;
    public String cover;
    public int socialTypeFlag = 0;
    /**
     * Stays null unless socialtype is 1 and the "trail" map is non-empty. The same rule applies to
     * bubble with socialtype 2.
     */
    public Trail trail = null;
    public Bubble bubble = null;


    /**
     * Reads the trail block of a topic that has socialtype 1. The payload is not part of the map
     * and has to be attached by the caller.
     */
    public class Trail {
        public int gpsId;
        public int trailType;
        public String image;
        public int totalCalories;
        public int totalDistance;
        public long startTime;
        public long endTime;
        public long runTime;
        public int runDistance;
        private Object payload;


        public Trail(Map<String, Object> data) {
            load(data);
        }

        public Object getPayload()
        {
            return payload;
        }

        public void setPayload(Object id)
        {
            payload=id;
        }

        /**
         * A null map leaves every field at its Java default (0 or null) and returns without error.
         */
        public void load(Map<String, Object> data) {
            if (data == null) {
                return ;
            }
            gpsId = AppUtils.getInt(data, "gpsid");
            trailType = AppUtils.getInt(data, "trailtype");
            image = AppUtils.getString(data, "img");
            totalCalories = AppUtils.getInt(data, "totalcalories");
            totalDistance = AppUtils.getInt(data, "totaldistance");
            startTime = AppUtils.getLong(data,"starttime");
            endTime = AppUtils.getLong(data,"endtime");
            runTime = AppUtils.getLong(data,"runtime");
            runDistance = AppUtils.getInt(data,"rundistance");
        }
    }

    /**
     * Reads the bubble block of a topic that has socialtype 2. Start and end times are read as
     * longs, activity type and parameter as ints.
     */
    public class Bubble {
        public long startTime;
        public long endTime;
        public int activityType;
        public int bubbleParam;
        private Object payload;

        public Bubble(Map<String, Object> data) {
            load(data);
        }

        public Object getPayload()
        {
            return payload;
        }

        public void setPayload(Object id)
        {
            payload=id;
        }

        public void load(Map<String, Object> data) {
            if (data == null) {
                return;
            }
            startTime = AppUtils.getLong(data,"starttime");
            endTime = AppUtils.getLong(data,"endtime");
            activityType = AppUtils.getInt(data, "acttype");
            bubbleParam = AppUtils.getInt(data, "bubble_param");
        }
    }

    /**
     * A null map makes load return at once, so the topic keeps only its field initialisers, such
     * as groupId 0 and trail null.
     */
    public Topic(Map<String, Object> data) {
        load(data);
    }
    /**
     * comments is already null by default, so this constructor leaves the object in the same state
     * as a null map would.
     */
    public Topic() {
        comments = null;
    }
    public void load(Map<String, Object> data) {
        if (data == null) {
            return;
        }
        id = AppUtils.getInt(data, "id");
        aid = AppUtils.getInt(data, "aid");
        isOwn = AppUtils.getInt(data, "isown");
        replyToId = AppUtils.getInt(data, "replytoid");
        type = AppUtils.getInt(data, "type");

        // The value is read as an int and widened to float, so any fraction in the source value is
        // not kept.
        viewHeight = AppUtils.getInt(data, "viewheight");

        // The image field is kept as a raw Object because it may hold a single URL or a
        // collection. When "imgurl" is absent or null, "imgurls" is used instead.
        imageUrl = data.get("imgurl");
        if (imageUrl == null)
            imageUrl = data.get("imgurls");
        if (articleImage == null)
            articleImage = data.get("article_image");
        imageHeight = AppUtils.getInt(data, "imgheight");

        security = AppUtils.getInt(data, "security");

        content = AppUtils.getString(data, "content");
        // Articles store their body under "article". That key is read only when "content" yields
        // null.
        if (content == null)
            content = AppUtils.getString(data, "article");

        superId = AppUtils.getInt(data, "superid");
        superTitle = AppUtils.getString(data,"super_title");
        superType = AppUtils.getInt(data,"super_type");

        replyCommentId = AppUtils.getInt(data, "replycommentid");
        replyUserId = AppUtils.getInt(data, "replyuserid");
        // The time is read as a long and stored in a double field.
        time = AppUtils.getLong(data, "time");
        avatar = AppUtils.getString(data, "avatar");

        // A missing or null "userid" falls back to the value SessionState holds for the current
        // session. For example, a map without "userid" gives the session value, not 0.
        userId = data.get("userid") == null ? SessionState.getInstance().getSettingValue() :  AppUtils.getInt(data, "userid");

        nickname = AppUtils.getString(data, "nickname");

        // Read from the same "nickname" key as the field above, so after load the two fields start
        // out equal.
        nicknameAlt = AppUtils.getString(data, "nickname");
        gender = AppUtils.getInt(data, "gender");
        city = AppUtils.getString(data, "city");
        province = AppUtils.getString(data, "province");
        level = AppUtils.getInt(data, "level");
        points = AppUtils.getInt(data, "points");
        commentCount = AppUtils.getInt(data, "comment_count");
        shareCount = AppUtils.getInt(data, "share_count");
        praiseCount = AppUtils.getInt(data, "praise_count");
        praise = AppUtils.getInt(data, "praise");
        despiseCount = AppUtils.getInt(data, "despise_count");
        collectionCount = AppUtils.getInt(data, "collection_count");
        collection = AppUtils.getInt(data, "collection");
        commentText = AppUtils.getString(data, "comment");

        // praises is created lazily on the first non-null entry. It stays null when the key is
        // absent, is not an ArrayList, or holds only null entries.
        Object mapListObject = data.get("praises");
        if (mapListObject != null) {
            // Only an ArrayList is accepted. A List of any other implementation is skipped without
            // error.
            if (mapListObject instanceof ArrayList) {
                ArrayList<Map<String, Object>> mapList = (ArrayList<Map<String, Object>>)mapListObject;
                if (mapList != null) {
                    for (Map<String, Object> m : mapList) {
                        if (m == null) {
                            continue;
                        }
                        MemberDetail memberDetail = new MemberDetail(m);
                        if (praises == null) {
                            praises = new ArrayList<MemberDetail>();
                        }
                        praises.add(memberDetail);
                    }
                }
            }
        }

        // Filled from the same "id" key as id, so topicId and id hold the same value after load.
        topicId = AppUtils.getInt(data, "id");
        title = AppUtils.getString(data, "title");
        cover = AppUtils.getString(data, "cover");
        totalCount = AppUtils.getInt(data, "total_count");
        relationship = AppUtils.getInt(data, "relationship");
        // comments gets a fresh list only when "comments" is an ArrayList. An empty array gives an
        // empty list, while a missing key leaves the previous value, which is null for a new
        // object.
        Object subMapListObject = data.get("comments");
        ArrayList<Map<String, Object>> subMapList = null;

        if (subMapListObject != null) {
            if (subMapListObject instanceof ArrayList) {
                subMapList = (ArrayList<Map<String, Object>>)subMapListObject;
                if (subMapList != null) {
                    comments = new ArrayList<Comment>();
                    comments.clear();
                    // Null entries are skipped. Every other entry becomes a Comment, keeping the
                    // order of the source list.
                    for (Map<String, Object> m : subMapList) {
                        if (m == null) {
                            continue;
                        }
                        Comment comment = new Comment(m);
                        comments.add(comment);
                    }
                }
            }
        }

        missionType = AppUtils.getInt(data, "mission_type");
        missionId = AppUtils.getInt(data, "missionid");
        groupId = AppUtils.getInt(data, "groupid");
        groupTitle = AppUtils.getString(data, "group_title");
        missionOfficial = AppUtils.getInt(data, "mission_official");
        missionTitle = (String) AppUtils.getObject(data, "mission_title");
        missionCheckDays = AppUtils.getInt(data, "mission_checkdays");
        missionParam = AppUtils.getInt(data, "mission_param");
        device = (String) AppUtils.getObject(data, "device");
        // socialtype 1 carries a trail payload, 2 a bubble payload
        socialTypeFlag = AppUtils.getInt(data, "socialtype");
        // The trail map is read even when socialtype is not 1, but it is only turned into a Trail
        // when the flag matches and the map has at least one entry.
        Map<String, Object> mapTrail = (Map<String, Object>) AppUtils.getMap(data, "trail");
        if ((socialTypeFlag == 1) && (mapTrail != null) && (mapTrail.size() > 0)) {
            trail = new Trail(mapTrail);
        }
        Map<String, Object> bubble_trail = (Map<String, Object>) AppUtils.getMap(data, "bubble");
        // With socialtype 2 and a non-empty "bubble" map, a Bubble is built. Because the flag
        // holds one value, trail and bubble are never both set by a single load.
        if ((socialTypeFlag == 2) && (bubble_trail != null) && (bubble_trail.size() > 0)) {
            bubble = new Bubble(bubble_trail);
        }


    }
    @Override
    public String toString() {
        // Returns only the nickname. It is null when the map had no "nickname".
        return nickname;
    }

}
