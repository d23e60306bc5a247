/*
 * Checks the guest credential record, a file in the no-backup directory, through
 * getGuestCredential and setGuestCredential as the page calls them. Keys come from the in-memory
 * AndroidKeyStore provider that Host installs, so a test can delete the key and the app sees it
 * gone at once. Every unreadable case must read as no credential and delete the file.
 */
package com.torvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getGuestCredential and setGuestCredential as the page calls them, and the record rules. */
@RunWith(RobolectricTestRunner.class)
public class GuestCredentialTest {
    private Page page;
    private File record;

    @Before
    public void launch() {
        page = new Page();
        record = new File(page.activity().getNoBackupFilesDir(), "torvotra-guest.v1");
    }

    @Test
    public void getResolvesTheStoredCredentialOrNull() throws Exception {
        assertTrue(get().isNull("credential"));
        page.call("setGuestCredential", "{\"credential\":\"guest-1\"}");
        assertEquals("guest-1", get().getString("credential"));
    }

    @Test
    public void setStoresEncryptedReplacesClearsAndRejectsInvalidValues() throws Exception {
        page.call("setGuestCredential", "{\"credential\":\"guest-1\"}");
        // ISO-8859-1 maps each byte to one char, so the plain text would show if it were stored as
        // is.
        assertFalse(new String(Files.readAllBytes(record.toPath()), StandardCharsets.ISO_8859_1)
                .contains("guest-1"));
        page.call("setGuestCredential", "{\"credential\":\"guest-2\"}");
        assertEquals("guest-2", get().getString("credential"));
        page.call("setGuestCredential", "{\"credential\":null}");
        assertTrue(get().isNull("credential"));
        assertFalse(record.exists());

        assertEquals("INVALID_CREDENTIAL", page.call("setGuestCredential", "{}").getString("code"));
        assertEquals("INVALID_CREDENTIAL",
                page.call("setGuestCredential", "{\"credential\":\"  \"}").getString("code"));
        // 1025 two-byte 'é' characters make 2050 UTF-8 bytes; the value is not blank, yet it is
        // expected to fail when written.
        char[] tooLong = new char[1025];
        Arrays.fill(tooLong, 'é');
        assertEquals("CREDENTIAL_WRITE_FAILED", page.call("setGuestCredential",
                "{\"credential\":\"" + new String(tooLong) + "\"}").getString("code"));
    }

    @Test
    public void unreadableRecordsAreDeletedAndReadAsNone() throws Exception {
        // Zero-filled records of both lengths must read as none and be deleted.
        for (int length : new int[] {28, 2077}) {
            Files.write(record.toPath(), new byte[length]);
            assertTrue(get().isNull("credential"));
            assertFalse(record.exists());
        }

        page.call("setGuestCredential", "{\"credential\":\"guest-1\"}");
        byte[] valid = Files.readAllBytes(record.toPath());
        byte[] changed = valid.clone();
        // Flipping one bit of the last byte must be caught on read.
        changed[changed.length - 1] ^= 1;
        Files.write(record.toPath(), changed);
        assertTrue(get().isNull("credential"));
        assertFalse(record.exists());

        Files.write(record.toPath(), valid);
        assertEquals("guest-1", get().getString("credential"));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry("torvotra.guest.v1");
        // Valid bytes without their key must also read as none.
        assertTrue(get().isNull("credential"));
        assertFalse(record.exists());
    }

    private JSONObject get() {
        return page.call("getGuestCredential", "{}");
    }
}
