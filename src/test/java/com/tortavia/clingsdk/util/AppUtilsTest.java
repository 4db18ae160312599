/*
 * Checks that the Cling device type is stored per user id and brought back when setClingId runs.
 * Type 10 saved for user 42 returns after the session is reset and the user id comes from
 * preferences. That type marks the device as GoGps and training, but not Aura, Trail or no-HR.
 * User 43, with no stored type, reads 0.
 */
package com.tortavia.clingsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Before
    public void setUp() {
        AppUtils.initContext(RuntimeEnvironment.getApplication());
        SessionState.getInstance().reset();
    }

    @Test
    public void deviceTypeIsKeptPerUserAndRestoredAtSignIn() {
        SessionState.getInstance().getCachedInfo().userId = 42;
        AppUtils.setClingDeviceType(10);
        SessionState.getInstance().reset();
        ClingSharedPreferenceUtil.getInstance().setCurrentUserId(42); // as the sign-in's answer does
        AppUtils.setClingId("HL0100001234");
        assertEquals(10, AppUtils.getClingDeviceType());
        assertTrue(AppUtils.isGoGpsDevice() && AppUtils.isTrainingDevice());
        assertFalse(AppUtils.isAuraDevice() || AppUtils.isTrailDevice() || AppUtils.isNoHrDevice());

        SessionState.getInstance().getCachedInfo().userId = 43;
        AppUtils.setClingId("HL0100005678");
        assertEquals(0, AppUtils.getClingDeviceType());
        assertFalse(AppUtils.isGoGpsDevice());
    }
}
