/*
 * Tests, under Robolectric, the display cutout mode the player activity puts on its window when it
 * is created, read back after a full activity setup. The PlatformSupport flags are static, so
 * tests lower them, and restoreFlags sets all three back to true.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    @After
    public void restoreFlags() {
        PlatformSupport.PIE_SUPPORT = true;
        PlatformSupport.RED_VELVET_CAKE_SUPPORT = true;
        PlatformSupport.VANILLA_ICE_CREAM_SUPPORT = true;
    }

    private static int launchedCutoutMode() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        return activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
    }

    private static void setRenderOutsideSafeArea(boolean value) {
        Bundle metaData = new Bundle();
        metaData.putBoolean("unity.render-outside-safearea", value);
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Puts meta-data into the package info that the shadow package manager hands out, so the
        // next launch reads it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo.metaData = metaData;
    }

    @Test
    public void launchingTheAppAlwaysUsesCutoutModeOnSdk35() {
        assertEquals("tycoon.building.simulator.games.aldagames.com", RuntimeEnvironment.getApplication().getPackageName());
        setRenderOutsideSafeArea(false);
        // 3 is LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS; with the API 35 flag on, even a false
        // manifest flag gives it.
        assertEquals(3, launchedCutoutMode());
    }

    @Test
    public void beforeSdk35TheManifestFlagChoosesTheMode() {
        PlatformSupport.VANILLA_ICE_CREAM_SUPPORT = false;
        // No meta-data at all: the lookup fails and the default stays.
        assertEquals(0, launchedCutoutMode());

        setRenderOutsideSafeArea(false);
        assertEquals(0, launchedCutoutMode());

        setRenderOutsideSafeArea(true);
        assertEquals(3, launchedCutoutMode());

        PlatformSupport.RED_VELVET_CAKE_SUPPORT = false;
        // With the API 30 flag also lowered, the true manifest flag gives 1,
        // LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES.
        assertEquals(1, launchedCutoutMode());
    }

    @Test
    public void beforePieTheWindowIsLeftAlone() {
        PlatformSupport.PIE_SUPPORT = false;
        // 0 is the default mode, which stays when the API 28 flag is off.
        assertEquals(0, launchedCutoutMode());
    }
}
