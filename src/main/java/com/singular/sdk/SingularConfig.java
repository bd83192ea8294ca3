package com.singular.sdk;

/**
 * What the app hands to {@link Singular#init}.
 */
public class SingularConfig {

    /** User details to hash and store at start; {@code null} leaves the stored ones as they are. */
    public SingularUserDetails userDetails;

    /** Whether data sharing is limited; {@code null} when not set. */
    public Boolean limitDataSharing;
}
