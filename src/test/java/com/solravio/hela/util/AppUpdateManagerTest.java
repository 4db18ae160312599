/*
 * Runs AppUpdateManager's check against the rig's server and records each listener callback as one
 * word in a shared list, so a test can compare the order in which callbacks arrive. setUp gives
 * Robolectric an active Wi-Fi network and then builds the manager on the rig's network service.
 * tearDown closes the rig after each test. check clears the list, starts one check and blocks
 * until the check has finished.
 */
package com.solravio.hela.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tortavia.clingsdk.bleservice.BandRig;
import com.tortavia.clingsdk.util.ClingSharedPreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app-update check as MainActivity runs it, against the server stand-in's file/app (app installed: 1.0, code 1). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * CopyOnWriteArrayList because the listener may add entries from another thread while the test
     * thread polls the list inside BandRig.await.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private BandRig rig;
    private AppUpdateManager manager;

    @Before
    public void setUp() throws Exception {
        rig = new BandRig(); // the server stand-in and a signed-in network service
        // Marks a connected Wi-Fi network as active on the shadow ConnectivityManager, so every
        // check runs with a network present.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        manager = new AppUpdateManager(app, rig.net);
        manager.setUpdateListener(new AppUpdateManager.UpdateListener() {
            @Override public void onUpdateAvailable(boolean hasUpdate) { heard.add("available"); }
            @Override public void onCheckComplete(boolean hasUpdate) { heard.add("none"); }
            @Override public void onDownloadComplete(boolean success) { heard.add("downloaded"); }
            @Override public void onApkReady() { heard.add("ready"); }
        });
    }

    @After
    public void tearDown() {
        rig.close();
    }

    private void check() throws InterruptedException {
        heard.clear();
        manager.checkForUpdate();
        // A last entry of 'available' does not end the wait, because a download follows it. The
        // wait stops only when 'downloaded', 'none' or 'ready' is the newest entry, as in the
        // first test: 'available' then 'downloaded'.
        BandRig.await(() -> !heard.isEmpty() && !heard.get(heard.size() - 1).equals("available"));
    }

    @Test
    public void aNewerVersionIsDownloadedAndThenFoundReady() throws Exception {
        byte[] apk = "the new apk".getBytes();
        // The version is written as name and code joined by an underscore, and the same string
        // names the saved file, apk/1.1_2.apk, under the storage root.
        BandRig.server.registerApp("1.1_2", "sum", apk);
        check();
        assertEquals(List.of("available", "downloaded"), heard);
        assertTrue(ClingSharedPreferenceUtil.getInstance().isNewVersionAvailable());
        assertArrayEquals(apk, Files.readAllBytes(new File(HelaCommonUtil.getStorageRoot(), "apk/1.1_2.apk").toPath()));
        // The second check finds that apk already downloaded, so it reports only 'ready' and does
        // not download again.
        check();
        assertEquals(List.of("ready"), heard);
    }

    @Test
    public void theSameVersionIsNoUpdate() throws Exception {
        // The flag is set before the check, so the assertion below shows that the check cleared it
        // rather than that it was never set.
        ClingSharedPreferenceUtil.getInstance().setNewVersionAvailable(true);
        BandRig.server.registerApp("1.0_1", "sum", "the same apk".getBytes());
        check();
        assertEquals(List.of("none"), heard);
        assertFalse(ClingSharedPreferenceUtil.getInstance().isNewVersionAvailable());
    }
}
