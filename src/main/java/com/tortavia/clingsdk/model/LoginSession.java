/*
 * Holds the credentials and server tokens of one login; clear returns every field to its declared
 * default, with userId back to -1 and isDefault to 0.
 */
package com.tortavia.clingsdk.model;

public class LoginSession {
    private static final String TAG = "n";

    public String username;
    public String password;
    public long lastTimestamp;
    public String requestToken;

    /**
     * -1 marks no logged-in user, the value clear restores.
     */
    public int userId = -1;
    public String accessToken;
    public String clingId;
    public String userProfile;
    public int isDefault;

    public void clear() {
        username = null;
        password = null;
        lastTimestamp = 0;
        requestToken = null;

        userId = -1;
        accessToken = null;
        clingId = null;
        userProfile = null;
        isDefault = 0;
    }

    public String toString() {
        String strRet = "";
        strRet += "username:" + username;
        strRet += ", password:" + password;
        strRet += ", lastTimestamp:" + lastTimestamp;
        strRet += ", requesttoken:" + requestToken;

        strRet += ", userid:" + userId;
        strRet += ", accesstoken:" + accessToken;
        strRet += ", clingid:" + clingId;
        strRet += ", userprofile:" + userProfile;
        // Printed as a boolean, so any nonzero isDefault shows true.
        strRet += ", isdefault:" + (isDefault != 0);

        return strRet;
    }
}
