/*
 * Plain holder of three strings with no checks; toString prints each field, and null ones as
 * "null".
 */
package com.tortavia.clingsdk.devicemodel;

/**
 * Binding info the device sends while it is bound to an account.
 */
public class PERIPHERAL_ACCOUNT_BINDING_DATA {
    public String deviceID;
    public String token;
    public String version;

    public String toString() {
        return "[deviceID: " + deviceID + ", token: " + token + ", version: " + version + "]";
    }
}
