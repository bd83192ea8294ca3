/*
 * Tests, under Robolectric, that scheduling an ad task restore starts the watch service only once
 * the SDK controller holds a context. It also checks that the service starts not sticky and
 * refuses binding. Removing the task must stop the service and drop the pending restore, so a
 * later restore runs nothing.
 */
package com.mbridge.msdk.config.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.mbridge.msdk.foundation.controller.SdkController;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MBAdTaskWatchServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The restorer and the controller keep static state that outlives a test, so both are cleared
     * after each one.
     */
    @After
    public void reset() {
        AdTaskRestorer.cancelRestore();
        SdkController.getInstance().setContext(null);
    }

    @Test
    public void removingTheAdTaskDropsThePendingRestoreAndStopsTheService() {
        SdkController.getInstance().setContext(app);
        AtomicBoolean restored = new AtomicBoolean();
        AdTaskRestorer.scheduleRestore(() -> restored.set(true));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MBAdTaskWatchService.class.getName(), started.getComponent().getClassName());
        MBAdTaskWatchService service = Robolectric.buildService(MBAdTaskWatchService.class, started).create().get();
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(started, 0, 1));
        assertNull(service.onBind(started));

        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // This runs after the task was removed, so the runnable must not fire; that shows removal
        // cleared the pending restore.
        AdTaskRestorer.restore();
        assertFalse(restored.get());
    }

    @Test
    public void withoutTheSdkContextNothingStarts() {
        AdTaskRestorer.scheduleRestore(() -> { });
        assertNull(shadowOf(app).getNextStartedService());
    }
}
