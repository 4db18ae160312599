/*
 * Holds a fixed array of device feature flags indexed by position and prints the named ones. The
 * constructor allocates the array through initCapabilities, which only allocates while it is still
 * null, so all flags start false.
 */
package com.tortavia.clingsdk.model;

public class DeviceCapabilities {
    public boolean[] capabilities = null;
    public DeviceCapabilities() {
        initCapabilities();
    }

    private void initCapabilities() {
        if (null== capabilities) {
            // 22 slots are allocated while toString names only indices 0 to 15, so indices 16 to
            // 21 are stored but never printed.
            capabilities = new boolean[22];
        }
    }

    /**
     * Reads capabilities directly, so replacing the public array with null or with one shorter
     * than 16 entries makes this throw.
     */
    public String toString() {
        String text = "";
        text += "SportsAvailable " + capabilities[0];                            //capabilities[0]
        text += ", SettingAvailable " + capabilities[1];                         //capabilities[1]
        text += ", UserProfileAvailable " + capabilities[2];                     //capabilities[2]
        text += ", PhoneInfoAvailable " + capabilities[3];                       //capabilities[3]
        text += ", LanguageSwitchAvailable " + capabilities[4];                  //capabilities[4]
        text += ", LowMemoryDevice " + capabilities[5];                          //capabilities[5]
        text += ", GpsRequired " + capabilities[6];                              //capabilities[6]
        text += ", SosAvailable " + capabilities[7];                             //capabilities[7]
        text += ", AqiRequired " + capabilities[8];                              //capabilities[8]
        text += ", TouchableDevice " + capabilities[9];                          //capabilities[9]
        text += ", ConnectionAddrRequired " + capabilities[10];                  //capabilities[10]
        text += ", TemperatureAvailable " + capabilities[11];                    //capabilities[11]
        text += ", HeartrateAvailable " + capabilities[12];                      //capabilities[12]
        text += ", PaceRunningAvailable " + capabilities[13];                    //capabilities[13]
        text += ", UV available " + capabilities[14];                        //capabilities[14] UV
        text += ", Voc available " + capabilities[15];                       //capabilities[15] VOC
        return text;
    }
}
