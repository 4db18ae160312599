/*
 * Receives two kinds of track data, each typed by its own devicemodel class: upstream samples and
 * version-2 track info.
 */
package com.tortavia.clingsdk.callback;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UPSTREAMDATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2;

public interface TrackCallback {
    void onUpstreamData(PERIPHERAL_GOGPS_UPSTREAMDATA data);
    void onTrackInfo(PERIPHERAL_GOGPS_UP_STREAM_TRACK_INFO_V2 trackInfo);
}
