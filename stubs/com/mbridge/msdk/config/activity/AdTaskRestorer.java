// Stand-in for the ad SDK's restore of a shown ad's task: the ad SDK is not rebuilt here. It keeps
// the one pending restore and starts the watch service while one is pending.
package com.mbridge.msdk.config.activity;

final class AdTaskRestorer {
    private static Runnable pending;

    private AdTaskRestorer() {
    }

    static synchronized void scheduleRestore(Runnable restore) {
        pending = restore;
        MBAdTaskWatchService.startWatchService();
    }

    static void restore() {
        Runnable restore;
        synchronized (AdTaskRestorer.class) {
            restore = pending;
            pending = null;
        }
        if (restore != null) {
            restore.run();
        }
        MBAdTaskWatchService.stopWatchService();
    }

    static synchronized void cancelRestore() {
        pending = null;
    }
}
