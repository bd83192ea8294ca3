// Stand-in for the game engine's platform-level flags: the engine is not rebuilt here.
package com.unity3d.player;

import android.os.Build;

final class PlatformSupport {
    static boolean PIE_SUPPORT = Build.VERSION.SDK_INT >= 28;
    static boolean RED_VELVET_CAKE_SUPPORT = Build.VERSION.SDK_INT >= 30;
    static boolean VANILLA_ICE_CREAM_SUPPORT = Build.VERSION.SDK_INT >= 35;

    private PlatformSupport() {
    }
}
