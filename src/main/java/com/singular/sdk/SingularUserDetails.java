package com.singular.sdk;

/**
 * Raw user details, which the SDK normalizes and hashes, and values the app hashed itself.
 */
public class SingularUserDetails {

    /**
     * Setters store values as given, with no check; trimming, validation and hashing happen when
     * the config is applied.
     */
    private String email;
    private String phoneNumber;
    /**
     * The four hashed values count only as one 64-digit hex digest, trimmed and of either case
     * (see UserDetailsManagerTest); anything else is dropped.
     */
    private String emailSTD;
    private String emailNoDots;
    private String phoneE164;
    private String phoneDigits;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** SHA-256 hex of the trimmed, lowercased email. */
    public String getEmailSTD() {
        return emailSTD;
    }

    public void setEmailSTD(String emailSTD) {
        this.emailSTD = emailSTD;
    }

    /** SHA-256 hex of a Gmail address without dots and +tag in its local part. */
    public String getEmailNoDots() {
        return emailNoDots;
    }

    public void setEmailNoDots(String emailNoDots) {
        this.emailNoDots = emailNoDots;
    }

    /** SHA-256 hex of the phone number's digits with its leading +. */
    public String getPhoneE164() {
        return phoneE164;
    }

    public void setPhoneE164(String phoneE164) {
        this.phoneE164 = phoneE164;
    }

    /** SHA-256 hex of the phone number's digits alone. */
    public String getPhoneDigits() {
        return phoneDigits;
    }

    public void setPhoneDigits(String phoneDigits) {
        this.phoneDigits = phoneDigits;
    }
}
