package com.unity3d.player;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

/**
 * Chooses how the activity's window lays out around a display cutout, based on platform level and
 * the app's manifest meta-data.
 */
abstract class DisplayCutoutHelper
{
	public static void applyCutoutMode(final Activity activity) {
		if (activity != null && activity.getWindow() != null && PlatformSupport.PIE_SUPPORT) {
			int layoutInDisplayCutoutMode;
			try {
				// On this platform level the mode is fixed at always and the manifest flag is not read.
				if (PlatformSupport.VANILLA_ICE_CREAM_SUPPORT) {
					layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
				}
				else {
					layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
					// GET_META_DATA asks for manifest meta-data; if the bundle is missing, the null
					// dereference below falls into the catch.
					final ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
					if (applicationInfo != null && applicationInfo.metaData.getBoolean("unity.render-outside-safearea")) {
						layoutInDisplayCutoutMode = PlatformSupport.RED_VELVET_CAKE_SUPPORT ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
					}
				}
			}
			catch (Exception e) {
				// Any lookup failure leaves the window in the default mode.
				layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
			}
			activity.getWindow().getAttributes().layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
		}
	}
}
