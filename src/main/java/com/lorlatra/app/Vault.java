/*
 * Keeps one JSON account record encrypted with AES-GCM under an Android Keystore key, in an
 * app-private file that AtomicFile replaces atomically. read decrypts the file. write encrypts,
 * checks that the result decrypts back to the same bytes, and only then replaces the file. update
 * writes only when the stored record still has the expected identity. All file work holds one
 * static lock; Java locks are reentrant, so update and write can call read while holding it, and
 * each save or clear also resets cached session state.
 */
package com.lorlatra.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
    /**
     * Static rather than per instance, because every Vault points at the same file, so access is
     * serialized across all instances in the process.
     */
    private static final Object IO = new Object();

    private final Context context;
    private final AtomicFile file;

    Vault(Context context) {
        this.context = context.getApplicationContext();
        file = new AtomicFile(new File(context.getFilesDir(), "service.enc"));
    }

    /**
     * Creates the AES key in the keystore the first time the alias is missing and reuses it
     * afterwards. The key is limited to GCM without padding, which matches the cipher strings used
     * below.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("hitfire-service")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("hitfire-service", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("hitfire-service", null);
    }

    String read() throws Exception {
        synchronized (IO) {
            // A missing file means nothing is saved yet and yields null, which write and update
            // treat as an absent account.
            if (!file.getBaseFile().exists()) return null;
            byte[] data = file.readFully();
            // 12-byte IV, then the ciphertext with its 16-byte tag
            if (data.length < 29) throw new IOException("Invalid saved service");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes supply the IV and the rest, tag included, goes to the cipher, so
            // an altered file fails with an exception in doFinal instead of returning text.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
            return new String(transform(cipher, data, 12, data.length - 12), StandardCharsets.UTF_8);
        }
    }

    void write(String json) throws Exception {
        synchronized (IO) {
            // Computed first, so malformed JSON throws before the file or any cache is touched.
            String nextIdentity = identity(json);
            boolean accountChanged;
            try {
                String previous = read();
                accountChanged = previous == null || !identity(previous).equals(nextIdentity);
            } catch (Exception changed) {
                accountChanged = true;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the keystore picks a fresh one, which getIV reads back for
            // verification and storage.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] plain = json.getBytes(StandardCharsets.UTF_8);
            byte[] encrypted = transform(cipher, plain, 0, plain.length);
            byte[] iv = cipher.getIV();
            Cipher verify = Cipher.getInstance("AES/GCM/NoPadding");
            verify.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            // The new ciphertext must decrypt to exactly the same bytes before it may replace the
            // existing file.
            if (!java.util.Arrays.equals(plain, transform(verify, encrypted, 0, encrypted.length))) {
                throw new IOException("Saved account verification failed");
            }
            FileOutputStream output = file.startWrite();
            try {
                output.write(iv);
                output.write(encrypted);
                file.finishWrite(output);
                // Runs only after finishWrite has committed the new file.
                LiveSession.clear();
                if (accountChanged) AccountSummary.clear();
                if (accountChanged) CatalogStore.invalidate(context);
            } catch (Exception failure) {
                file.failWrite(output);
                throw failure;
            }
        }
    }

    static byte[] transform(Cipher cipher, byte[] data, int offset, int length) throws Exception {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        int end = offset + length;
        while (offset < end) {
            int count = Math.min(4096, end - offset);
            byte[] part = cipher.update(data, offset, count);
            if (part != null) output.write(part);
            offset += count;
        }
        byte[] rest = cipher.doFinal();
        if (rest != null) output.write(rest);
        return output.toByteArray();
    }

    static String identity(String json) throws Exception {
        org.json.JSONObject value = new org.json.JSONObject(json);
        String account = value.optString("source").replaceAll("/+$", "")
                + "\n" + value.optString("accountUser") + "\n" + value.optString("accountPassword");
        return ServiceApi.hash(account);
    }

    boolean update(String expectedIdentity, String json) throws Exception {
        synchronized (IO) {
            String current = read();
            if (current == null || !identity(current).equals(expectedIdentity)) return false;
            write(json);
            return true;
        }
    }

    void clear() {
        synchronized (IO) {
            file.delete();
            LiveSession.clear();
            AccountSummary.clear();
            CatalogStore.invalidate(context);
        }
    }
}
