/*
 * Static lookups with no state, indexed by device type. All the hint, colour, background and
 * picture getters return 0 for every type. Only the two style getters branch on the type, mapping
 * it to one of the layout style codes.
 */
package com.solravio.hela.util;

/**
 * Resources of the band connect pages by the page set's device type (DeviceConnectViewPagerV2:
 * 9 GoGPS, 17 Hela, 16 heart-rate monitor, the others the band types). The app has no hint, text or
 * picture of its own for a type, so those give 0 and the layout's own stay; the connecting and
 * success pages pick their layout style (0 side by side, 1 one above the other, 2 pace).
 */
public final class BindDeviceResources {

    /**
     * The private constructor means the class is only used through its static methods.
     */
    private BindDeviceResources() {
    }

    public static int getPreProcessBackground(int deviceType) {
        return 0;
    }

    public static int getPreProcessHint(int deviceType) {
        return 0;
    }

    public static int getPreProcessTextColor(int deviceType) {
        return 0;
    }

    public static int getPreProcessHintBg(int deviceType) {
        return 0;
    }

    public static int getPreProcessIcon(int deviceType) {
        return 0;
    }

    public static int getLightUpHint(int deviceType) {
        return 0;
    }

    public static int getLightUpImage(int deviceType) {
        return 0;
    }

    public static int getDeviceListHint(int deviceType) {
        return 0;
    }

    public static int getConnectingHint(int deviceType) {
        return 0;
    }

    public static int getSuccessHint(int deviceType) {
        return 0;
    }

    // the types with pictures for the side-by-side style
    public static int getConnectingIcon(int deviceType) {
        // Types 6, 7 and 8 get style 0 and every other type gets 1; for example, 9 gives 1.
        return (deviceType == 6 || deviceType == 7 || deviceType == 8) ? 0 : 1;
    }

    public static int getSuccessIcon(int deviceType) {
        // For example, 16 gives 0, 4 gives 1, and 9 and 17 fall to the default and give 2.
        switch (deviceType) {
            case 6:
            case 8:
            case 11:
            case 16:
                return 0;
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                return 1;
            default:
                return 2;
        }
    }
}
