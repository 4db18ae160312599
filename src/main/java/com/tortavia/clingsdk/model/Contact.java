/*
 * Converts a contact between object fields and a string-keyed map, storing the on/off flag as 1 or
 * 0 in the map.
 */
package com.tortavia.clingsdk.model;

import com.tortavia.clingsdk.util.AppUtils;
import java.util.HashMap;
import java.util.Map;

public class Contact {

    private final String TAG = Contact.class.getSimpleName();
    public boolean onOff;
    public int id = 0;
    public String avatar, related, name, number, comment;

    public Contact() {
    }

    public Contact(Map<String, Object> map) {
        fromMap(map);
    }

    public Map<String, Object> toMap() {
        // A contact without a phone number yields null instead of a map, so callers must check the
        // result.
        if (this.number==null || this.number.length()<=0) {
            return null;
        }
        // id and on_off are always present; each string field is written only when non-null.
        Map<String, Object> map = new HashMap<>();
        map.put("id", id);
        if (number!=null) {
            map.put("number", number);
        }
        if (comment!=null) {
            map.put("comment", comment);
        }
        if (avatar!=null) {
            map.put("avatar", avatar);
        }
        if (related!=null) {
            map.put("related", related);
        }
        if (name!=null) {
            map.put("name", name);
        }
        map.put("on_off", onOff?1:0);

        return map;
    }

    public void fromMap(Map<String, Object> map) {
        id = AppUtils.getInteger(map, "id");
        avatar = AppUtils.getString(map, "avatar");
        number = AppUtils.getString(map, "number");
        related = AppUtils.getString(map, "related");
        name = AppUtils.getString(map, "name");
        comment = AppUtils.getString(map, "comment");
        // Any nonzero on_off reads as on.
        onOff = (AppUtils.getInteger(map, "on_off") != 0);
    }
}
