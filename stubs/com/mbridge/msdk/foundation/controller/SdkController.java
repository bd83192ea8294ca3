// Stand-in for the ad SDK's controller: the ad SDK is not rebuilt here. It only holds the
// context that the SDK's initialisation hands it.
package com.mbridge.msdk.foundation.controller;

import android.content.Context;

public class SdkController {
    private static final SdkController INSTANCE = new SdkController();

    private volatile Context context;

    public static SdkController getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
