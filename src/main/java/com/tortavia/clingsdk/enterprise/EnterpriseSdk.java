/*
 * Static entry point for enterprise setup; init only registers the key pair with
 * ClingNetWorkService.
 */
package com.tortavia.clingsdk.enterprise;

import android.content.Context;

import com.tortavia.clingsdk.network.ClingNetWorkService;

/**
 * Enterprise SDK mode: the keys sign requests as in the standard mode.
 */
public final class EnterpriseSdk {
    private EnterpriseSdk() {
    }

    public static void init(Context context, String accessKey, String secretKey) {
        ClingNetWorkService.registerApp(accessKey, secretKey);
    }
}
