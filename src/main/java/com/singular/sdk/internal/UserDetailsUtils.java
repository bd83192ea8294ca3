package com.singular.sdk.internal;

import com.singular.sdk.SingularUserDetails;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless helpers for user details handling:
 * <ul>
 *   <li>Building the stored payload ({@code pii_m} + standard hash keys).</li>
 *   <li>Normalizing raw user details fields to one of four canonical forms:
 *         {@code em_s256_std}, {@code em_s256_nd}, {@code ph_s256_e1}, {@code ph_s256_d}
 *       where the {@code s256} in each key name signals that the value is a SHA-256 hex
 *       digest of the normalized input).</li>
 *   <li>SHA-256 hex digests in lowercase form.</li>
 * </ul>
 */
final class UserDetailsUtils {

    private interface UserDetailsLiterals {
        String AT = "@";
        String DOT = ".";
        String PLUS = "+";
        String GMAIL_DOMAIN = "@gmail.com";
        String GOOGLEMAIL_DOMAIN = "@googlemail.com";
        /**
         * Removes everything from the first + to the end of the local part, for example "a.b+x+y"
         * becomes "a.b".
         */
        String PLUS_TAG_REGEX = "\\+.*";
        String NON_DIGIT_REGEX = "[^0-9]";
        /** Matches 64 or more hex chars (one or more SHA-256 digests). */
        String SHA256_HEX_PREFIX_REGEX = "[0-9a-fA-F]{64,}";
        /** Pre-hashed value must be exactly 64 hex chars (one hash, nothing trailing). */
        String SHA256_HEX_REGEX = "[0-9a-fA-F]{64}";
    }

    private static final SingularLog logger = SingularLog.getLogger(UserDetailsUtils.class.getSimpleName());

    /** Lowercase hex digit alphabet used to encode SHA-256 digest bytes. */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Length of a SHA-256 hex string, in characters. */
    static final int SHA256_HEX_LENGTH = 64;

    /** Minimum number of digits for a phone number to be considered valid. */
    static final int MIN_PHONE_DIGITS = 6;

    private UserDetailsUtils() {
    }

    /**
     * Where each stored hash came from. Serialized as {@code pii_m} inside the user
     * details JSON.
     */
    enum HashingMode {
        /**
         * These integers are written into stored and sent JSON, so changing them changes what the
         * payload means.
         */
        DEV_HASHED(0),
        SDK_HASHED(1);

        /** Integer written into the user details JSON. */
        final int value;

        HashingMode(int value) {
            this.value = value;
        }
    }

    /**
     * Builds the {@code {pii_m, em_s256_std, em_s256_nd, ph_s256_e1, ph_s256_d}}
     * JSON object. Present keys are already SHA-256 hex, absent keys are omitted.
     *
     * <p>{@code pii_m} is written as an integer derived from {@code mode}
     * (see {@link HashingMode}).</p>
     *
     * @param hashedDetails already-hashed entries, keyed by the standard user details field keys.
     * @param mode          where the hashes came from.
     */
    static JSONObject buildUserDetailsPayloadJson(Map<String, String> hashedDetails, HashingMode mode) throws JSONException {
        JSONObject userDetails = new JSONObject();
        for (Map.Entry<String, ?> entry : hashedDetails.entrySet()) {
            userDetails.put(entry.getKey(), entry.getValue());
        }
        // pii_m is written after the entries, so a map key named pii_m would be overwritten by the
        // mode.
        userDetails.put("pii_m", mode.value);
        return userDetails;
    }

    /**
     * Returns {@code true} when the supplied user details JSON does not contain any key
     * other than {@code pii_m}. Null is treated as empty.
     */
    static boolean isUserDetailsPayloadEmpty(JSONObject userDetails) {
        if (userDetails == null) {
            return true;
        }
        Iterator<String> keys = userDetails.keys();
        while (keys.hasNext()) {
            // pii_m is always present in built payloads, so it does not count as content.
            if (!"pii_m".equals(keys.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Normalizes raw user details fields into the four canonical forms.
     * Keys that have no source value (or whose source value is empty / unparsable) are omitted
     * from the returned map. The map keeps insertion order.
     *
     * @param details raw user details; {@code null} returns an empty map.
     * @return map keyed by {@code em_s256_std} / {@code em_s256_nd} /
     * {@code ph_s256_e1} / {@code ph_s256_d} with the corresponding normalized values.
     */
    static Map<String, String> normalize(SingularUserDetails details) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (details == null) {
            return out;
        }
        normalizeEmailInto(details.getEmail(), out);
        normalizePhoneInto(details.getPhoneNumber(), out);
        return out;
    }

    /**
     * Normalizes the email into the standard form (and the no-dots form, for Gmail).
     */
    private static void normalizeEmailInto(String raw, Map<String, String> out) {
        if (Utils.isEmptyOrNull(raw)) {
            logger.debug("normalize: no email provided, skipping email variants");
            return;
        }
        try {
            String emailStd = normalizeEmailStandard(raw);
            if (!Utils.isEmptyOrNull(emailStd)) {
                out.put("em_s256_std", emailStd);
                if (isGmail(emailStd)) {
                    String emailNd = normalizeGmailLocalPart(emailStd);
                    // Only Gmail and Google Mail addresses get the no-dots form; for other domains
                    // em_s256_nd is omitted.
                    out.put("em_s256_nd", emailNd);
                }
            }
        } catch (Throwable t) {
            logger.error("normalize: failed to normalize email", t);
            SingularInstance.collectError("e175");
        }
    }

    /**
     * Normalizes the phone into both standard and digits-only forms.
     */
    private static void normalizePhoneInto(String raw, Map<String, String> out) {
        if (Utils.isEmptyOrNull(raw)) {
            logger.debug("normalize: no phone provided, skipping phone variants");
            return;
        }
        // The two phone forms are normalized in separate try blocks, so a failure in one still
        // lets the other be stored.
        try {
            String phoneE164 = normalizePhoneE164(raw);
            if (!Utils.isEmptyOrNull(phoneE164)) {
                out.put("ph_s256_e1", phoneE164);
            }
        } catch (Throwable t) {
            logger.error("normalize: failed to normalize phone to E.164", t);
            SingularInstance.collectError("e176");
        }
        try {
            String phoneDigits = normalizePhoneDigits(raw);
            if (!Utils.isEmptyOrNull(phoneDigits)) {
                out.put("ph_s256_d", phoneDigits);
            }
        } catch (Throwable t) {
            logger.error("normalize: failed to normalize phone to digits", t);
            SingularInstance.collectError("e177");
        }
    }

    /**
     * em_s256_std: trim + lowercase.
     */
    private static String normalizeEmailStandard(String raw) {
        return raw.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Whether {@code email} is a Gmail or Google Mail address.
     */
    private static boolean isGmail(String email) {
        return email.endsWith(UserDetailsLiterals.GMAIL_DOMAIN) || email.endsWith(UserDetailsLiterals.GOOGLEMAIL_DOMAIN);
    }

    /**
     * em_s256_nd: Gmail-only — strip {@code +tag} subaddresses and remove dots in the local part
     * of an already standard-normalized email. Domain kept as-is.
     */
    private static String normalizeGmailLocalPart(String normalizedEmail) {
        // The first @ is used; isValidRawEmail has already made sure there is only one.
        int atIndex = normalizedEmail.indexOf(UserDetailsLiterals.AT);
        if (atIndex < 0) {
            return normalizedEmail;
        }
        String local = normalizedEmail.substring(0, atIndex);
        String domain = normalizedEmail.substring(atIndex); // keeps the leading '@'

        // Strip plus-tag (e.g. "user+spam" → "user") and remove dots from the local part.
        String strippedLocal = local.replaceAll(UserDetailsLiterals.PLUS_TAG_REGEX, "").replace(UserDetailsLiterals.DOT, "");
        return strippedLocal + domain;
    }

    /**
     * ph_s256_e1: digits-only + optional leading "+". The returned value is not validated
     * as E.164.
     */
    private static String normalizePhoneE164(String raw) {
        String trimmed = raw.trim();
        // The + is checked only at the very start after trimming; a + anywhere else is removed as
        // a non-digit.
        boolean hadLeadingPlus = trimmed.startsWith(UserDetailsLiterals.PLUS);
        String digitsOnly = trimmed.replaceAll(UserDetailsLiterals.NON_DIGIT_REGEX, "");
        if (Utils.isEmptyOrNull(digitsOnly)) {
            return null;
        }
        // For example " +1 (555) 010-9999 " becomes "+15550109999", while ph_s256_d gives
        // "15550109999".
        return hadLeadingPlus ? UserDetailsLiterals.PLUS + digitsOnly : digitsOnly;
    }

    /**
     * ph_s256_d: digits only (no plus, no separators).
     */
    private static String normalizePhoneDigits(String raw) {
        // No trim is needed here because whitespace is removed as a non-digit anyway.
        String digitsOnly = raw.replaceAll(UserDetailsLiterals.NON_DIGIT_REGEX, "");
        return Utils.isEmptyOrNull(digitsOnly) ? null : digitsOnly;
    }

    /**
     * Computes SHA-256 and returns the lowercase hex digest. Returns {@code null} for
     * empty input or on internal error (logged at error level).
     */
    static String sha256Hex(String input) {
        if (Utils.isEmptyOrNull(input)) {
            logger.debug("sha256Hex: empty or null value, nothing to hash");
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // Two hex characters per byte, so the 32-byte digest gives the 64 characters that
            // SHA256_HEX_LENGTH expects.
            char[] out = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; i++) {
                // The mask turns the signed byte into 0..255, so -1 becomes 0xFF and encodes as
                // "ff" instead of indexing HEX out of range.
                int v = bytes[i] & 0xFF;
                out[i * 2] = HEX[v >>> 4];
                out[i * 2 + 1] = HEX[v & 0x0F];
            }
            return new String(out);
        } catch (Throwable t) {
            logger.error("sha256Hex: failed to hash user details value", t);
            SingularInstance.collectError("e180");
            return null;
        }
    }

    /**
     * Validates a raw email before {@link #normalize(SingularUserDetails)}.
     * Treats any of these as invalid:
     * <ul>
     *   <li>null / empty</li>
     *   <li>no {@code @} or more than one {@code @}</li>
     *   <li>no {@code .} after the {@code @}, or the first such {@code .} at the very end</li>
     * </ul>
     *
     * <p>Intentionally not RFC 5322. This is a "caught dev typo" filter,
     * not a deliverability check.</p>
     */
    static boolean isValidRawEmail(String raw) {
        if (Utils.isEmptyOrNull(raw)) {
            return false;
        }
        String s = raw.trim();
        int firstAt = s.indexOf(UserDetailsLiterals.AT);
        // A second indexOf from just past the first @ finds any further @ and rejects the address.
        if (firstAt < 0 || s.indexOf(UserDetailsLiterals.AT, firstAt + 1) != -1) {
            return false; // none or multiple '@'
        }
        int firstDotInDomain = s.indexOf(UserDetailsLiterals.DOT, firstAt + 1);
        return firstDotInDomain != -1 && firstDotInDomain < s.length() - 1;
    }

    /**
     * Validates a raw phone before {@link #normalize(SingularUserDetails)}.
     * Returns {@code true} only when the input has at least
     * {@value #MIN_PHONE_DIGITS} digits after stripping formatting.
     */
    static boolean isValidRawPhone(String raw) {
        if (Utils.isEmptyOrNull(raw)) {
            return false;
        }
        // Only the digit count is checked, so "12-34-56" passes with exactly 6 digits and letters
        // are ignored.
        String digitsOnly = raw.replaceAll(UserDetailsLiterals.NON_DIGIT_REGEX, "");
        return digitsOnly.length() >= MIN_PHONE_DIGITS;
    }

    /**
     * Validates a pre-hashed value passed to a pre-hashed setter. Stricter than
     * {@link #isUserDetailsValueHashed}: rejects values that look like raw input
     * (contains {@code @}) and anything that isn't a clean SHA-256 hex digest. Trims
     * surrounding whitespace; case is not enforced (normalized to lowercase before storage).
     *
     * @return {@code true} when the value is a valid SHA-256 hex digest; {@code false} otherwise.
     */
    static boolean isValidHashedValue(String value) {
        if (Utils.isEmptyOrNull(value)) {
            return false;
        }
        String trimmed = value.trim();
        // Checked before the hex pattern so a raw email passed to a pre-hashed setter gets its own
        // error message.
        if (trimmed.contains(UserDetailsLiterals.AT)) {
            logger.error("setUserDetails: pre-hashed value looks like a raw email (contains '@'). Pass raw email/phone and the SDK will hash them, or pass a SHA-256 hex string to the pre-hashed setters.");
            return false;
        }
        if (!trimmed.matches(UserDetailsLiterals.SHA256_HEX_REGEX)) {
            logger.error("setUserDetails: pre-hashed value is not a valid SHA-256 hex string.");
            return false;
        }
        return true;
    }

    /**
     * Returns {@code true} when {@code value} consists of 64 or more hex characters, i.e.
     * looks like one or more SHA-256 hex hashes. Used to reject raw email/phone values
     * that were already hashed.
     */
    static boolean isUserDetailsValueHashed(String value) {
        if (Utils.isEmptyOrNull(value)) {
            return false;
        }
        // Trimmed before matching, so surrounding whitespace does not hide a hashed value.
        return value.trim().matches(UserDetailsLiterals.SHA256_HEX_PREFIX_REGEX);
    }
}
