/*
 * Groups seven listener interfaces as nested types of one holder class, so callers name them as
 * CallbackHub.BeginEndCallback and so on. Each interface only declares methods. Failures and
 * closes carry an int code with a String message, and most payloads are untyped Objects that the
 * receiver must cast.
 */
package com.tortavia.clingsdk.callback;

import com.tortavia.clingsdk.model.DailyHealthData;

public class CallbackHub {
    public interface BeginEndCallback {
        void onBegin();
        void onFailure(int code, String msg);
        void onChunk(Object progress);
        void onEnd();
    }

    public interface OpenCloseCallback {
        void onOpen();
        void onClose(int code, String msg);
    }

    public interface WarningCallback {
        void onSuccess();
        void onWarning(int code, String msg);
    }

    public interface RetryCallback {
        void onTimeout();
        void onAck(Object model);
        void onRetryNow();
    }

    public interface EventCallback {
        void onEvent(Object msg);
    }
    /**
     * Unlike the other interfaces here, this one passes a typed DailyHealthData result alongside
     * its untyped update and progress payloads.
     */
    public interface SyncCallback {
        void onReady();
        void onUpdate(Object model);
        void onProgress(Object progress);
        void onComplete();
        void onResult(DailyHealthData dailyHealthData);
    }

    public interface DeviceCallback {
        void onStart();
        void onData(Object model);
        void onFinish();
        void onError(int code, String msg);
        void onCancel();
    }
}
