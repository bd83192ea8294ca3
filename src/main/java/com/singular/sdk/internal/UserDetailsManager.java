package com.singular.sdk.internal;

import android.content.Context;

import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularUserDetails;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manages user details in code.
 *
 * <p>The payload is encrypted via {@link UserDetailsEncryptionProvider} and stored under
 * the {@code p_pii} key in the SDK's session data store. Requests carry only user details
 * hashes (never plaintext), and nothing is returned when
 * {@link SingularInstance#getLimitDataSharing()} is {@code true}.</p>
 */
class UserDetailsManager {

    private static final SingularLog logger = SingularLog.getLogger(UserDetailsManager.class.getSimpleName());

    /** Lazy-initialized singleton. */
    private static volatile UserDetailsManager instance;

    /** Cached decrypted user details payload. */
    private String cachedPayloadJson;
    private boolean cacheLoaded;

    private final UserDetailsEncryptionProvider encryptionProvider = new UserDetailsEncryptionProvider();

    /**
     * Returns the lazy-initialized singleton instance.
     */
    public static UserDetailsManager getInstance() {
        // Double-checked locking; it relies on the field being volatile so other threads never see
        // a partly built instance.
        if (instance == null) {
            synchronized (UserDetailsManager.class) {
                if (instance == null) {
                    instance = new UserDetailsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Applies the {@link SingularUserDetails} snapshot captured on {@link SingularConfig},
     * if any. No-op when config or its details are {@code null}.
     *
     * @param config the {@link SingularConfig} holding the user details.
     */
    public void applyFromSingularConfig(SingularConfig config) {
        if (config == null) {
            logger.debug("applyFromSingularConfig: SingularConfig is null, nothing to apply");
            return;
        }
        SingularUserDetails userDetails = config.userDetails;
        if (userDetails == null) {
            logger.debug("applyFromSingularConfig: no user details set on SingularConfig, nothing to apply");
            return;
        }
        storeUserDetails(userDetails);
    }

    /**
     * Hashes all raw user details fields and writes a single encrypted blob to the SDK's
     * data store in one shot.
     *
     * <p>Raw values are SHA-256 hashed by the SDK. If at least one pre-hashed value passed by
     * the dev was accepted, the {@code pii_m} flag in the payload is set to
     * {@link UserDetailsUtils.HashingMode#DEV_HASHED}; otherwise it's
     * {@link UserDetailsUtils.HashingMode#SDK_HASHED}.</p>
     *
     * <p>Replaces any previously stored details.</p>
     *
     * @param details the details object; {@code null} clears any stored details.
     */
    public void storeUserDetails(SingularUserDetails details) {
        if (details == null) {
            // A null details object clears storage instead of being ignored, so passing null is
            // the way to wipe stored user details.
            clearUserDetailsPayload();
            return;
        }
        // Hash the raws and track whether the dev passed any pre-hashed values.
        Map<String, String> map = new LinkedHashMap<>();
        // Raw hashes go in first, so a pre-hashed value for the same key (for example em_s256_std)
        // overwrites the SDK-computed hash.
        collectRawHashes(details, map);
        // Any accepted pre-hashed value marks the whole blob DEV_HASHED, even when SDK-hashed raw
        // entries sit beside it in the same map.
        boolean hasUserProvidedHashedValues = collectManualHashes(details, map);
        UserDetailsUtils.HashingMode mode = hasUserProvidedHashedValues ? UserDetailsUtils.HashingMode.DEV_HASHED : UserDetailsUtils.HashingMode.SDK_HASHED;
        persistUserDetailsPayload(map, mode);
    }

    /**
     * For each present raw field, validates the value and writes the SHA-256 hex digests of
     * its normalized forms into {@code map} under the standard user details keys.
     *
     * <p>Email validation is a structural check only (single {@code @}, dot in domain that is
     * not the last character). Phone validation requires at least
     * {@value UserDetailsUtils#MIN_PHONE_DIGITS} digits (after stripping formatting).
     * Values that look already hashed or fail validation are dropped with an error log.</p>
     */
    private void collectRawHashes(SingularUserDetails details, Map<String, String> map) {
        // Validate each attribute and collect only the ones that pass. These will be normalized and hashed
        SingularUserDetails validDetails = new SingularUserDetails();

        // A value that looks hashed is rejected rather than hashed again, because hashing a digest
        // would produce a value that never matches a hash of the real email.
        String rawEmail = details.getEmail();
        if (!Utils.isEmptyOrNull(rawEmail)) {
            if (UserDetailsUtils.isUserDetailsValueHashed(rawEmail)) {
                logger.error("setUserDetails: rejected email. value looks hashed. use the pre-hashed email setters instead");
            } else if (!UserDetailsUtils.isValidRawEmail(rawEmail)) {
                logger.error("setUserDetails: rejected email. not a valid email address");
            } else {
                validDetails.setEmail(rawEmail);
            }
        }

        String rawPhone = details.getPhoneNumber();
        if (!Utils.isEmptyOrNull(rawPhone)) {
            if (UserDetailsUtils.isUserDetailsValueHashed(rawPhone)) {
                logger.error("setUserDetails: rejected phone. value looks hashed. use the pre-hashed phone setters instead");
            } else if (!UserDetailsUtils.isValidRawPhone(rawPhone)) {
                logger.error("setUserDetails: rejected phone. has fewer than " + UserDetailsUtils.MIN_PHONE_DIGITS + " digits");
            } else {
                validDetails.setPhoneNumber(rawPhone);
            }
        }

        // Normalize the validated details and hash the result
        for (Map.Entry<String, String> entry : UserDetailsUtils.normalize(validDetails).entrySet()) {
            String hashed = UserDetailsUtils.sha256Hex(entry.getValue());
            // sha256Hex returns null on failure; skipping it keeps null or empty values out of the
            // map and out of the stored JSON.
            if (!Utils.isEmptyOrNull(hashed)) {
                map.put(entry.getKey(), hashed);
            }
        }
    }

    /**
     * Validates and copies each non-empty pre-hashed value passed by dev into {@code map}
     * under the matching field key. Returns {@code true} if <em>any</em> pre-hashed hash
     * was added, which marks the blob as {@link UserDetailsUtils.HashingMode#DEV_HASHED}.
     * Rejected values are logged and skipped; they do not affect the returned flag.
     */
    private boolean collectManualHashes(SingularUserDetails details, Map<String, String> map) {
        boolean hasManualHashes = false;
        // The |= operator is not short-circuiting, so every setter is still validated and logged
        // after an earlier one succeeds.
        hasManualHashes |= addManualHash(map, "em_s256_std", details.getEmailSTD());
        hasManualHashes |= addManualHash(map, "em_s256_nd", details.getEmailNoDots());
        hasManualHashes |= addManualHash(map, "ph_s256_e1", details.getPhoneE164());
        hasManualHashes |= addManualHash(map, "ph_s256_d", details.getPhoneDigits());
        return hasManualHashes;
    }

    /**
     * Validates and stores one pre-hashed value passed by dev. Returns {@code true} if
     * the value passed validation and was added to {@code map}, {@code false} if the
     * value was empty, malformed, or rejected (rejected values are logged but do not
     * affect the caller's hashed-flag tracking).
     */
    private boolean addManualHash(Map<String, String> map, String fieldKey, String value) {
        if (Utils.isEmptyOrNull(value)) {
            return false;
        }
        if (!UserDetailsUtils.isValidHashedValue(value)) {
            logger.debug("setUserDetails: rejected pre-hashed value for '" + fieldKey + "'");
            return false;
        }
        // Trimmed and lowercased so a hash passed in uppercase matches the lowercase digests the
        // SDK computes itself.
        map.put(fieldKey, value.trim().toLowerCase(Locale.ROOT));
        return true;
    }

    /**
     * Wipes any stored details.
     */
    public synchronized void clearUserDetailsPayload() {
        try {
            SingularDataStore dataStore = getDataStore();
            if (dataStore != null) {
                dataStore.remove("p_pii");
            }
            cachedPayloadJson = null;
            // The cache is marked loaded with a null payload so later reads return null without
            // going back to the data store.
            cacheLoaded = true;
        } catch (Throwable t) {
            logger.error("clearUserDetailsPayload failed", t);
        }
    }

    /**
     * Returns the stored details as a {@link JSONObject} ready to be embedded in a
     * request, or {@code null} when:
     * <ul>
     *   <li>No details are stored.</li>
     *   <li>{@link SingularInstance#getLimitDataSharing()} is {@code true}.</li>
     *   <li>Decryption or JSON parsing failed.</li>
     * </ul>
     *
     * <p>The decrypted payload is cached after the first load.</p>
     */
    synchronized JSONObject getUserDetailsPayloadForRequest() {
        try {
            // Limit data sharing is checked on every call, before the cache, so toggling it takes
            // effect at once even when a payload is cached; null (no SDK instance) does not block.
            if (Boolean.TRUE.equals(limitDataSharing())) {
                return null;
            }
            if (!cacheLoaded) {
                loadPayloadIntoCache();
            }
            if (Utils.isEmptyOrNull(cachedPayloadJson)) {
                return null;
            }
            // A fresh JSONObject is built on each call, so callers can change the result without
            // touching the cached string.
            return new JSONObject(cachedPayloadJson);
        } catch (Throwable t) {
            logger.error("Failed to read user details payload for request", t);
            return null;
        }
    }

    // ===== Internal helpers =====

    private synchronized void loadPayloadIntoCache() {
        // The cache is marked loaded before any early return, so a missing store or missing blob
        // is not retried on every request.
        cachedPayloadJson = null;
        cacheLoaded = true;

        SingularDataStore dataStore = getDataStore();
        if (dataStore == null) {
            return;
        }
        String encrypted = dataStore.getString("p_pii", null);
        if (Utils.isEmptyOrNull(encrypted)) {
            return;
        }
        String plain = decryptPayload(encrypted);
        if (Utils.isEmptyOrNull(plain)) {
            // The stored ciphertext can't be decrypted, so drop it.
            logger.error("user details payload could not be decrypted; clearing stale blob.");
            // An undecryptable blob is removed so the next load does not fail the same way again.
            dataStore.remove("p_pii");
            return;
        }
        try {
            JSONObject parsed = new JSONObject(plain);
            // A payload holding only pii_m is left uncached and treated as no details, though the
            // blob stays in the store.
            if (!UserDetailsUtils.isUserDetailsPayloadEmpty(parsed)) {
                cachedPayloadJson = plain;
            }
        } catch (Throwable t) {
            logger.error("user details payload could not be parsed; clearing stale blob.", t);
            dataStore.remove("p_pii");
        }
    }

    private synchronized void persistUserDetailsPayload(Map<String, String> map, UserDetailsUtils.HashingMode mode) {
        try {
            SingularDataStore dataStore = getDataStore();
            if (dataStore == null) {
                logger.error("user details not stored; SDK context unavailable.");
                return;
            }
            // An empty map means every value was rejected; the previous details are cleared rather
            // than kept, which matches the replace semantics of storeUserDetails.
            if (map.isEmpty()) {
                clearUserDetailsPayload();
                logger.debug("No valid user details to store; cleared existing user details payload.");
                return;
            }
            String plain = UserDetailsUtils.buildUserDetailsPayloadJson(map, mode).toString();
            String encrypted = encryptPayload(plain);
            if (Utils.isEmptyOrNull(encrypted)) {
                // Don't fall back to plain storage
                logger.error("user details encryption failed; user details payload not stored.");
                // On encryption failure the old blob and cache stay as they are, so the previous
                // details are still sent.
                return;
            }
            dataStore.putString("p_pii", encrypted);
            // The cache is updated only after a successful write, so it always mirrors what is
            // stored.
            cachedPayloadJson = plain;
            cacheLoaded = true;
        } catch (Throwable t) {
            logger.error("Failed to persist user details payload", t);
        }
    }

    // ===== Indirection helpers =====

    String encryptPayload(String plain) {
        return encryptionProvider.encrypt(getContext(), plain);
    }

    String decryptPayload(String ciphertext) {
        return encryptionProvider.decrypt(ciphertext);
    }

    SingularDataStore getDataStore() {
        Context ctx = getContext();
        // Details live in the session preference store under the p_pii key; without a context
        // nothing can be read or written.
        return (ctx == null) ? null : SingularDataStore.get(ctx, "singular-pref-session");
    }

    Context getContext() {
        SingularInstance inst = SingularInstance.getInstance();
        return (inst == null) ? null : inst.getContext();
    }

    /**
     * Whether data sharing is limited for this install/session; {@code null} when the SDK
     * instance is unavailable. Reads {@link SingularInstance#getLimitDataSharing()}.
     */
    Boolean limitDataSharing() {
        SingularInstance inst = SingularInstance.getInstance();
        return (inst == null) ? null : inst.getLimitDataSharing();
    }
}
