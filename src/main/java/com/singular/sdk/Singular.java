package com.singular.sdk;

import android.content.Context;

import com.singular.sdk.internal.SingularInstance;

/**
 * The SDK's entry point.
 */
public class Singular {

    /**
     * Only static entry points; no instance is ever made.
     */
    private Singular() {
    }

    /**
     * Starts the SDK for the application of {@code context} with {@code config}.
     */
    public static void init(Context context, SingularConfig config) {
        SingularInstance.init(context, config);
    }
}
