/*
 * Tests, under Robolectric, the path from Singular.init to the request payload. Raw email and
 * phone are normalized and SHA-256 hashed, app-supplied hashes are checked, and the result is
 * stored encrypted in the session store under p_pii. Each start call runs a full init, and the
 * manager's state and the store carry over between calls within a test.
 */
package com.singular.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularUserDetails;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsManagerTest {

    /**
     * Gives lowercase hex of the SHA-256 of the UTF-8 bytes, two digits per byte, which is the
     * form payload values are compared against.
     */
    private static String sha256(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject start(String email, String phone, Boolean limitDataSharing) {
        SingularUserDetails details = new SingularUserDetails();
        details.setEmail(email);
        details.setPhoneNumber(phone);
        return start(details, limitDataSharing);
    }

    private static JSONObject start(SingularUserDetails details, Boolean limitDataSharing) {
        SingularConfig config = new SingularConfig();
        config.userDetails = details;
        config.limitDataSharing = limitDataSharing;
        Singular.init(RuntimeEnvironment.getApplication(), config);
        return UserDetailsManager.getInstance().getUserDetailsPayloadForRequest();
    }

    private static SingularDataStore sessionStore() {
        return SingularDataStore.get(RuntimeEnvironment.getApplication(), "singular-pref-session");
    }

    @Test
    public void startHashesTheUserDetailsAndStoresThemEncrypted() throws Exception {
        JSONObject payload = start(" John.Doe+promo@GMail.com ", " +1 (555) 010-9999 ", null);

        assertEquals(sha256("john.doe+promo@gmail.com"), payload.getString("em_s256_std"));
        assertEquals(sha256("johndoe@gmail.com"), payload.getString("em_s256_nd"));
        assertEquals(sha256("+15550109999"), payload.getString("ph_s256_e1"));
        assertEquals(sha256("15550109999"), payload.getString("ph_s256_d"));
        // pii_m is 1 when the SDK hashed the raw values; when the email hash comes from the app,
        // as below, it is 0.
        assertEquals(1, payload.getInt("pii_m"));
        assertEquals(5, payload.length());

        String stored = sessionStore().getString("p_pii", null);
        // The stored value is ciphertext, so no payload key name shows in it.
        assertFalse(stored.contains("em_s256"));
        // A later run, with nothing cached, decrypts what this one stored.
        assertEquals(payload.toString(), new UserDetailsManager().getUserDetailsPayloadForRequest().toString());
    }

    @Test
    public void emailAndPhoneRules() throws Exception {
        JSONObject payload = start("Jane.Roe+x@example.org", "12-34-56", null);
        assertEquals(sha256("jane.roe+x@example.org"), payload.getString("em_s256_std"));
        assertFalse(payload.has("em_s256_nd"));
        // Without a + in the input, the E.164 hash covers the digits alone.
        assertEquals(sha256("123456"), payload.getString("ph_s256_e1"));

        // googlemail.com counts as Gmail too, and everything from the first + is dropped along
        // with the dots, so a.b+c+d becomes ab.
        assertEquals(sha256("ab@googlemail.com"), start("a.b+c+d@googlemail.com", null, null).getString("em_s256_nd"));

        // An invalid email is dropped while a valid phone is kept.
        payload = start("user@@example.com", "+44 20 7946 0000", null);
        assertFalse(payload.has("em_s256_std"));
        assertEquals(sha256("+442079460000"), payload.getString("ph_s256_e1"));

        // These are rejected: no @, two @, a domain without a dot, and a domain ending in a dot.
        for (String bad : new String[] {"no-at.example.com", "a@b@example.com", "user@localhost", "user@example."}) {
            assertFalse(bad, UserDetailsUtils.isValidRawEmail(bad));
        }
        assertTrue(UserDetailsUtils.isValidRawEmail(" user@mail.example.com "));
        // Five digits fail and six pass, and letters beside the digits do not make a phone
        // invalid.
        assertFalse(UserDetailsUtils.isValidRawPhone("12-345"));
        assertTrue(UserDetailsUtils.isValidRawPhone("tel 12-34-56"));
    }

    @Test
    public void whenNothingValidIsLeftTheStoredDetailsAreCleared() throws Exception {
        assertNotNull(start("someone@example.com", null, null));
        // Already hashed raw values and a phone with too few digits are all rejected.
        assertNull(start(sha256("someone@example.com"), "12345", null));
        // Neither value is valid, so the details stored by the first start are removed rather than
        // kept.
        assertFalse(sessionStore().contains("p_pii"));
    }

    @Test
    public void preHashedValuesAreAcceptedOnlyAsOneHexDigest() throws Exception {
        SingularUserDetails details = new SingularUserDetails();
        details.setEmail("someone@example.com");
        // Spaces and uppercase are accepted, and the payload carries the trimmed lowercase digest.
        details.setEmailSTD(" " + sha256("other@example.com").toUpperCase() + " ");
        // Extra text after a hash, or a 65th hex digit, gets the value rejected, so no phone hash
        // is sent.
        details.setPhoneE164("+15550109999@example.com");
        details.setPhoneDigits(sha256("1") + "0");
        JSONObject payload = start(details, null);
        assertEquals(sha256("other@example.com"), payload.getString("em_s256_std"));
        assertFalse(payload.has("ph_s256_e1"));
        assertFalse(payload.has("ph_s256_d"));
        assertEquals(0, payload.getInt("pii_m"));

        details.setEmailSTD("not a hash");
        assertEquals(1, start(details, null).getInt("pii_m"));
    }

    @Test
    public void limitedDataSharingAndClearingWithholdThePayload() {
        assertNull(start("someone@example.com", null, true));
        // The details are still stored: lifting the limit sends them again.
        assertNotNull(start((SingularUserDetails) null, false));

        // Clearing drops the cached payload and removes the encrypted blob from the store.
        UserDetailsManager.getInstance().clearUserDetailsPayload();
        assertNull(UserDetailsManager.getInstance().getUserDetailsPayloadForRequest());
        assertFalse(sessionStore().contains("p_pii"));
    }

    @Test
    public void anUndecryptableBlobReadsAsNullAndIsRemoved() {
        start("someone@example.com", null, null);
        String stored = sessionStore().getString("p_pii", null);
        // Flip one character of the ciphertext: the GCM tag no longer matches.
        char last = stored.charAt(stored.length() - 3);
        sessionStore().putString("p_pii", stored.substring(0, stored.length() - 3) + (last == 'A' ? 'B' : 'A') + stored.substring(stored.length() - 2));
        // A fresh manager has no cached payload and must decrypt the blob; the failure gives null
        // and deletes the key.
        assertNull(new UserDetailsManager().getUserDetailsPayloadForRequest());
        assertFalse(sessionStore().contains("p_pii"));

        sessionStore().putString("p_pii", "not base64 at all!");
        assertNull(new UserDetailsManager().getUserDetailsPayloadForRequest());
        assertFalse(sessionStore().contains("p_pii"));
    }
}
