package com.singular.sdk.internal;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the user details payload with AES/GCM. The output is Base64 of the IV followed by the
 * ciphertext and its tag. The key is made once and kept in the app's private files, so what one
 * run stores the next can read. Both methods return {@code null} on any failure.
 */
class UserDetailsEncryptionProvider {

    private static final SingularLog logger = SingularLog.getLogger(UserDetailsEncryptionProvider.class.getSimpleName());

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String KEY_FILE = "singular-pii.key";
    /**
     * A fresh random 12-byte IV per encrypt, since reusing an IV with the same key breaks GCM.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends this 128-bit tag; a changed byte then makes decrypt throw, and so return
     * null.
     */
    private static final int TAG_BITS = 128;

    String encrypt(Context context, String plain) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Example: 12 IV bytes + 20 plaintext bytes + 16 tag bytes = 48 bytes, or 64 Base64
            // characters with no line breaks.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (Throwable t) {
            logger.error("encrypt failed", t);
            return null;
        }
    }

    String decrypt(String encoded) {
        try {
            // The key comes through the running instance, so before init inst is null; the
            // exception is caught and null returned.
            SingularInstance inst = SingularInstance.getInstance();
            byte[] blob = Base64.decode(encoded, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are the IV; a shorter blob throws here and gives null.
            cipher.init(Cipher.DECRYPT_MODE, key(inst.getContext()), new GCMParameterSpec(TAG_BITS, blob, 0, IV_LENGTH));
            return new String(cipher.doFinal(blob, IV_LENGTH, blob.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            logger.error("decrypt failed", t);
            return null;
        }
    }

    /** Reads the key from the app's private files, making and writing it on first use. */
    private static synchronized SecretKey key(Context context) throws Exception {
        File file = new File(context.getFilesDir(), KEY_FILE);
        // Losing or replacing this file makes every stored blob undecryptable.
        if (!file.exists()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // 256 bits: the file holds 32 raw bytes.
            generator.init(256);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(generator.generateKey().getEncoded());
            }
        }
        return new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
    }
}
