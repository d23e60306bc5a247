/*
 * Stores one optional UTF-8 string in a no-backup file as an AES-GCM record, using a key held in
 * the Android Keystore. Reads and writes take one class-wide lock, so all instances in a process
 * take turns on the same file and key alias. A record is the 12-byte IV followed by the ciphertext
 * and its 16-byte tag. A record that fails the size check, the key lookup or authentication is
 * deleted and read as absent. Writing null removes both the file and the key.
 */
package com.torvotra.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Encrypted app-private storage for the optional guest credential. */
final class GuestCredentialStore {
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "torvotra.guest.v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    static final int MAX_BYTES = 2048;
    /**
     * The lock is static because every instance uses the same file and alias.
     */
    private static final Object LOCK = new Object();

    private final AtomicFile file;

    GuestCredentialStore(Context context) {
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "torvotra-guest.v1"));
    }

    /**
     * Reads and decrypts the optional guest credential.
     *
     * <p>A record encrypted by a key that Android has permanently invalidated is treated as an
     * empty credential store.
     */
    String read() throws IOException, GeneralSecurityException {
        synchronized (LOCK) {
            return readRecord();
        }
    }

    private String readRecord() throws IOException, GeneralSecurityException {
        final byte[] record;
        try {
            record = file.readFully();
        } catch (FileNotFoundException e) {
            return null;
        }
        // The bounds follow from writeRecord: values of 1 to 2048 bytes give records of 29 to 2076
        // bytes. For example, a 10-byte value makes 12 + 10 + 16 = 38 bytes, and any other length
        // cannot be a record.
        if (record.length <= IV_BYTES + TAG_BITS / Byte.SIZE
                || record.length > IV_BYTES + MAX_BYTES + TAG_BITS / Byte.SIZE) {
            file.delete();
            return null;
        }
        Key key = keyStore().getKey(KEY_ALIAS, null);
        // Without a key the file cannot be decrypted, so it is discarded.
        if (!(key instanceof SecretKey)) {
            file.delete();
            return null;
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try {
            // The IV is the first 12 bytes, and the rest is ciphertext plus tag, which doFinal
            // checks before returning plaintext.
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(TAG_BITS, record, 0, IV_BYTES));
            return new String(cipher.doFinal(record, IV_BYTES, record.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (AEADBadTagException e) {
            file.delete();
            return null;
        } catch (KeyPermanentlyInvalidatedException e) {
            clearRecord();
            return null;
        }
    }

    void write(String value) throws IOException, GeneralSecurityException {
        synchronized (LOCK) {
            writeRecord(value);
        }
    }

    private void clearRecord() throws IOException, GeneralSecurityException {
        file.delete();
        keyStore().deleteEntry(KEY_ALIAS);
    }

    private void writeRecord(String value) throws IOException, GeneralSecurityException {
        if (value == null) {
            clearRecord();
            return;
        }
        byte[] plaintext = value.getBytes(StandardCharsets.UTF_8);
        // Empty and oversized values are rejected, which keeps written records inside the size
        // window readRecord accepts.
        if (plaintext.length == 0 || plaintext.length > MAX_BYTES) {
            throw new IOException("Invalid credential length");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, findOrCreateKey());
        } catch (KeyPermanentlyInvalidatedException e) {
            // Purge the unusable key and its encrypted record, then retry once with a new key.
            clearRecord();
            cipher.init(Cipher.ENCRYPT_MODE, findOrCreateKey());
        }
        // The Keystore cipher picks the IV during init, and it is stored in front of the
        // ciphertext because decryption needs it.
        byte[] iv = cipher.getIV();
        if (iv.length != IV_BYTES) throw new GeneralSecurityException("Unexpected guest credential IV length");
        byte[] encrypted = cipher.doFinal(plaintext);
        byte[] record = ByteBuffer.allocate(iv.length + encrypted.length)
                .put(iv)
                .put(encrypted)
                .array();
        // AtomicFile replaces the old record only on finishWrite, and failWrite discards partial
        // output, so a failed write leaves the previous record readable.
        FileOutputStream output = file.startWrite();
        try {
            output.write(record);
            file.finishWrite(output);
        } catch (IOException e) {
            file.failWrite(output);
            throw e;
        }
    }

    private SecretKey findOrCreateKey() throws IOException, GeneralSecurityException {
        Key key = keyStore().getKey(KEY_ALIAS, null);
        // A missing or non-secret entry falls through to generating a 256-bit AES-GCM key inside
        // the Keystore under the same alias.
        if (key instanceof SecretKey) return (SecretKey) key;
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    private KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The AndroidKeyStore provider must be loaded, with a null parameter, before entries can
        // be read or deleted.
        keyStore.load(null);
        return keyStore;
    }
}
