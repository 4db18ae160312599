/*
 * Produces a synthetic day of per-minute activity for a virtual device and hands it out by
 * broadcast. Start calls generateVirtualActivityDay, which fills the shared minuteDataList with
 * 1440 records from createMinuteData, one per minute over the last 24 hours. It then sends the
 * list under ACTION_DAILY_DATA_READY, in the TOTAL_MIN_DATA extra. Binding returns an empty
 * binder, and unbinding clears the list.
 */
package com.tortavia.clingsdk.bleservice;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.util.ClingBaseService;
import com.tortavia.clingsdk.util.Logger;

import java.util.ArrayList;
import java.util.Random;

public class ClingVirtualDeviceService extends ClingBaseService {

    public final static String ACTION_DAILY_DATA_READY = "com.tortavia.cling.bleservice.ClingVirtualDeviceService.ACTION_DAILY_DATA_READY";
    public final static String TOTAL_MIN_DATA = "com.tortavia.cling.bleservice.ClingVirtualDeviceService.TOTAL_MIN_DATA";

    public boolean Init() {
        return true;
    }

    private final String logTag = ClingVirtualDeviceService.class.getSimpleName();
    /**
     * Reused across runs: it is cleared at the start of each generation and again on unbind.
     */
    ArrayList<MinuteData> minuteDataList = new ArrayList<MinuteData>();
    public int nSimulationSpeed = 0;

    public void Start() {
        generateVirtualActivityDay();
    }

    /**
     * Every field is zeroed first, so each type sets only what applies to it. sleepState defaults
     * to 1, and only type 3 changes it. Types follow generateVirtualActivityDay: 0 walking, 1
     * running, 2 still, 3 sleeping.
     */
    MinuteData createMinuteData(long timestamp, int dataType) {
        MinuteData md = new MinuteData();

        Random rand = new Random();

        md.timestamp = timestamp;
        md.count = 0;
        md.distance = 0;
        md.heartRate = 0;
        md.isWear = 0;
        md.runSteps = 0;
        md.skinTouch = 0;
        md.skinTemperature = 0;
        md.sleepSeconds = 0;
        md.sleepState = 1;
        md.walkSteps = 0;

        switch (dataType) {
            case 0:
                md.walkSteps = 120;
                // Distance is steps times 0.75, truncated by the cast: 120 steps give 90.
                md.distance = (int) (md.walkSteps * 0.75d);
                md.count = 7;
                md.heartRate = 80 + (rand.nextInt() % (100 - 80));
                md.skinTemperature = 32;
                break;

            case 1:
                md.runSteps = 210;
                // 210 running steps give 157.5, which is stored as 157.
                md.distance = (int) (md.runSteps * 0.75d);
                md.count = 12;
                md.heartRate = 110 + (rand.nextInt() % (155 - 110));
                md.skinTemperature = 32;
                break;

            case 2:
                md.count = 1;
                md.heartRate = 65 + (rand.nextInt() % (78 - 65));
                md.skinTemperature = 31;
                break;

            case 3:
                md.sleepSeconds = 60;
                md.sleepState = 3;
                md.count = 1;
                md.heartRate = 65 + (rand.nextInt() % (78 - 65));
                md.skinTemperature = 31;
                break;

            default:
                // unknown types are returned without the wear flag
                return md;
        }

        md.isWear = 1;

        return md;
    }

    public void generateVirtualActivityDay() {
        Logger.debug(logTag, "generateVirtualActivityDay() Entered.");

        minuteDataList.clear();

        int minuteDataType = 0;

        long lNow = System.currentTimeMillis() / 1000;
        // Goes back 24 hours, then integer division and multiplication by 60 drop the partial
        // minute, so 3725 becomes 3720 and every record falls on a whole minute.
        lNow = (lNow - 24 * 3600) / 60 * 60;

        for (int i = 0; i < 24 * 60; ++i) {
            // still, active
            minuteDataType = 2;

            // Counting minutes from the start: 0-34 walking, 100-114 running, 295-789 sleeping,
            // 820-839, 1020-1059 and 1180-1189 walking, and everything else still.
            if (i >= 35) {
                if (i >= 100) {
                    if (i < 115) {
                        // running
                        minuteDataType = 1;
                    } else if (i >= 295) {
                        // sleeping
                        if (i < 790) {
                            minuteDataType = 3;
                        } else if (i >= (13 * 60 + 40)) {
                            if (
                                    ((i >= (13 * 60 + 40)) && (i < (14 * 60))) ||
                                            ((i >= (17 * 60)) && (i < (17 * 60 + 40))) ||
                                            ((i >= (19 * 60 + 40)) && (i < (19 * 60 + 50)))
                                    ) {
                                // walking
                                minuteDataType = 0;
                            }
                        }
                    }

                }
            } else {
                // walking
                minuteDataType = 0;
            }

            // Each record is 60 seconds after the previous one, so the last lands 1439 minutes
            // after the start.
            MinuteData md = createMinuteData(lNow + i * 60, minuteDataType);
            minuteDataList.add(md);
        }

        Intent intent = new Intent(ACTION_DAILY_DATA_READY);

        // Storing the list as a parcelable extra requires MinuteData to be Parcelable.
        intent.putParcelableArrayListExtra(TOTAL_MIN_DATA, minuteDataList);

        sendBroadcast(intent);
    }

    private final IBinder binder = new VirtualBinder();

    public class VirtualBinder extends Binder {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Drops the generated day once all clients have unbound.
        minuteDataList.clear();
        return super.onUnbind(intent);
    }
}
