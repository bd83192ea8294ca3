/*
 * Tests the session key-value store under Robolectric. It covers typed puts and gets, names reused
 * across types, and removal. It also checks migration from a legacy SharedPreferences file of the
 * same name on first read, and falling back to that legacy file when the store's own file is
 * corrupt.
 */
package com.singular.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test uses a store name of its own, since the store instances outlive a test. */
@RunWith(RobolectricTestRunner.class)
public class SingularDataStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences legacy(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void keepsTheFourTypesAndMatchesNamesAcrossThem() {
        SingularDataStore store = SingularDataStore.get(app, "test-types");
        store.putString("s", "text");
        store.putLong("l", 1L << 40);
        store.putInt("i", 7);
        store.putBoolean("b", true);
        assertEquals("text", store.getString("s", null));
        assertEquals(1L << 40, store.getLong("l", 0));
        assertEquals(7, store.getInt("i", 0));
        assertTrue(store.getBoolean("b", false));

        // Writing a long under a name that holds a string keeps the name present; after remove,
        // reads of either type give their defaults.
        store.putLong("s", 5L);
        assertTrue(store.contains("s"));
        store.remove("s");
        assertFalse(store.contains("s"));
        assertNull(store.getString("s", null));
        assertEquals(-1L, store.getLong("s", -1L));
    }

    @Test
    public void migratesTheLegacyFileOnFirstRead() {
        // commit writes synchronously, so the legacy file is complete before the store is first
        // opened.
        legacy("test-migration").edit().putString("s", "old").putInt("i", 3).commit();
        SingularDataStore store = SingularDataStore.get(app, "test-migration");
        assertEquals("old", store.getString("s", null));
        assertEquals(3, store.getInt("i", 0));
    }

    @Test
    public void aCorruptFileFallsBackToTheLegacyFile() throws Exception {
        legacy("test-corrupt").edit().putString("s", "old").putFloat("f", 1f).commit();
        // Puts bytes that are not a protobuf where the store keeps its file, under
        // files/datastore, so reading it fails.
        File file = new File(app.getFilesDir(), "datastore/test-corrupt.preferences_pb");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "not a protobuf".getBytes(StandardCharsets.UTF_8));

        SingularDataStore store = SingularDataStore.get(app, "test-corrupt");
        assertEquals("old", store.getString("s", null));
        // The string from the legacy file is carried over, but the float is not.
        assertFalse(store.contains("f"));

        // After the fallback, writes and removals land in the legacy SharedPreferences file
        // itself.
        store.putBoolean("b", true);
        store.remove("s");
        assertTrue(legacy("test-corrupt").getBoolean("b", false));
        assertFalse(legacy("test-corrupt").contains("s"));
    }
}
