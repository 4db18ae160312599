/*
 * Gives each SDK test a clean session and database. It hands the Robolectric application to
 * AppUtils, resets SessionState and sets user id 42. It then drops the ClingDatabase singleton, so
 * that getInstance returns a new database, and creates its tables.
 */
package com.tortavia.clingsdk;

import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.util.AppUtils;
import com.tortavia.clingsdk.util.SessionState;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared setup: a fresh session for user 42 and a new ClingDatabase with its tables, the way
 * ClingSdkManager.initDatabase prepares them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected ClingDatabase db;

    @Before
    public void setUpSdk() {
        AppUtils.initContext(RuntimeEnvironment.getApplication());
        SessionState.getInstance().reset();
        SessionState.getInstance().getCachedInfo().userId = 42;
        ClingDatabase.getInstance().resetInstance();
        db = ClingDatabase.getInstance();
        db.createTables(db.getWritableDatabase());
    }
}
