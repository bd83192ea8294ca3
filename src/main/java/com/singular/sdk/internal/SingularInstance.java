package com.singular.sdk.internal;

import android.content.Context;

import com.singular.sdk.SingularConfig;

/**
 * The running SDK: the application context and the config it was started with.
 */
public class SingularInstance {

    private static final SingularLog logger = SingularLog.getLogger(SingularInstance.class.getSimpleName());

    /**
     * volatile so a thread calling getInstance after init sees the fully built instance.
     */
    private static volatile SingularInstance instance;

    private final Context context;
    private final SingularConfig config;

    private SingularInstance(Context context, SingularConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Creates the instance, starts loading the session store in the background and applies the
     * config's user details.
     */
    public static void init(Context context, SingularConfig config) {
        // Each call replaces the previous instance; the application context keeps the instance
        // from holding on to an Activity.
        instance = new SingularInstance(context.getApplicationContext(), config);
        UserDetailsManager userDetails = UserDetailsManager.getInstance();
        // Started before the details are applied, since applying them reads and writes this same
        // store.
        userDetails.getDataStore().preload();
        userDetails.applyFromSingularConfig(config);
    }

    /** {@code null} before {@link com.singular.sdk.Singular#init}. */
    public static SingularInstance getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Boolean getLimitDataSharing() {
        // null when init got no config, which callers must treat as not set.
        return config == null ? null : config.limitDataSharing;
    }

    static void collectError(String code) {
        logger.error("collected error " + code);
    }
}
