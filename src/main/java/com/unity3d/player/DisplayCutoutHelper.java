package com.unity3d.player;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.WindowManager;

/**
 * Chooses how the activity's window lays out around a display cutout, based on platform level and
 * the app's manifest meta-data.
 */
abstract class DisplayCutoutHelper
{
	public static void applyCutoutMode(final Activity activity) {
		if (activity != null && activity.getWindow() != null && PlatformSupport.PIE_SUPPORT != false) {
			int layoutInDisplayCutoutMode;
			try {
				// On this platform level the mode is fixed at 3 and the manifest flag is not read.
				if (PlatformSupport.VANILLA_ICE_CREAM_SUPPORT) {
					layoutInDisplayCutoutMode = 3;
				}
				else {
					layoutInDisplayCutoutMode = 0;
					// Flag 128 asks for manifest meta-data; if the bundle is missing, the null
					// dereference below falls into the catch.
					final ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 128);
					if (applicationInfo != null && applicationInfo.metaData.getBoolean("unity.render-outside-safearea")) {
						// 3 = always, 1 = short edges
						layoutInDisplayCutoutMode = PlatformSupport.RED_VELVET_CAKE_SUPPORT ? 3 : 1;
					}
				}
			}
			catch (Exception e) {
				// Any lookup failure leaves the window in the default mode 0.
				layoutInDisplayCutoutMode = 0;
			}
			((WindowManager.LayoutParams)activity.getWindow().getAttributes()).layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
		}
	}
}
