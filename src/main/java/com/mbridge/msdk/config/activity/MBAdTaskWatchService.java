/*
 * Background Android service whose only job is to learn, through onTaskRemoved, that the ad task
 * was removed, and then cancel any pending restore in AdTaskRestorer. The static helpers start and
 * stop it with the application context from SdkController, and log failures instead of throwing.
 */
package com.mbridge.msdk.config.activity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.tools.LogUtil;

/**
 * 监听广告任务被移除
 */
public class MBAdTaskWatchService extends Service {

    /**
     * Does nothing when the SDK has no context yet.
     */
    static void startWatchService() {
        try {
            Context context = SdkController.getInstance().getContext();
            if (context != null) {
                context.getApplicationContext().startService(new Intent(context, MBAdTaskWatchService.class));
            }
        } catch (Throwable e) {
            LogUtil.e("MBAdTaskWatchService", "start: " + e.getMessage());
        }
    }

    static void stopWatchService() {
        try {
            Context context = SdkController.getInstance().getContext();
            if (context != null) {
                // Stopping a service that is not running just makes stopService return false, so
                // this is harmless to call twice.
                context.getApplicationContext().stopService(new Intent(context, MBAdTaskWatchService.class));
            }
        } catch (Throwable e) {
            LogUtil.e("MBAdTaskWatchService", "stop: " + e.getMessage());
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        LogUtil.d("MBAdTaskWatchService", "onTaskRemoved: ad task removed, cancel restore");
        // Cancels the restore before stopSelf, so it cannot run after the task is gone.
        AdTaskRestorer.cancelRestore();
        // 广告任务被移除后，取消恢复并停止服务
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is used only in its started form.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating the service after it is killed, so it
        // runs again only after another startWatchService call.
        return START_NOT_STICKY;
    }
}
