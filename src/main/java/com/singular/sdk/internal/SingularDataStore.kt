/*
 * Provides a per-name key-value store for strings, longs, ints and booleans, held as an in-memory
 * Preferences snapshot and persisted to a DataStore file that migrates the SharedPreferences file
 * of the same name. The companion get hands out one instance per name, and every read goes through
 * loadedCache, which loads the snapshot once from DataStore or, if that throws, from
 * SharedPreferences. Puts and removals replace the snapshot under the instance lock, then persist
 * either on the single-threaded write scope or directly to SharedPreferences, depending on
 * usingLegacyPrefs.
 */
package com.singular.sdk.internal

import android.content.Context
import androidx.core.content.edit
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.singular.sdk.Singular
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * File-level logger tagged with the Singular class's simple name, shared by every error path in
 * this class.
 */
internal val logger = SingularLog.getLogger(Singular::class.java.simpleName)

/**
 * A small preferences store backed by [DataStore] Preferences, migrated from
 * the SharedPreferences file of the same [name].
 *
 * Reads come from an in-memory snapshot that is loaded on first use or in the
 * background via [preload].
 *
 * Writes update the in-memory snapshot immediately and persist asynchronously,
 * serialized on [writeScope].
 *
 * If the initial DataStore load fails, the store falls back to the legacy
 * SharedPreferences file for both the snapshot and later writes; failures are
 * logged and never thrown to the caller.
 */
internal class SingularDataStore private constructor(context: Context, private val name: String) {

    private val appContext = context.applicationContext
    // Runs DataStore's own work and preload; the SupervisorJob keeps one failed child from
    // cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // limitedParallelism(1) lets at most one persistence coroutine run at a time, so launched
    // edits and removals do not overlap.
    private val writeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    // SharedPreferencesMigration copies the legacy file with this name into the DataStore file
    // when its data is first read.
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        migrations = listOf(SharedPreferencesMigration(appContext, name)),
        scope = scope,
        produceFile = { appContext.preferencesDataStoreFile(name) },
    )

    // Stays null until the first load; Volatile lets the unlocked fast path in loadedCache see a
    // snapshot published by another thread.
    @Volatile
    private var cache: Preferences? = null

    // Set when the initial DataStore load fails; writes then go to SharedPreferences instead.
    @Volatile
    private var usingLegacyPrefs = false

    // Double-checked loading: once cache is set, readers skip the lock, and the recheck inside the
    // lock ensures only one thread runs loadInitialSnapshot. It locks on this, the same monitor as
    // write and remove, which call it reentrantly.
    private fun loadedCache(): Preferences {
        cache?.let { return it }
        synchronized(this) {
            return cache ?: loadInitialSnapshot().also { cache = it }
        }
    }

    private fun loadInitialSnapshot(): Preferences =
        try {
            // Blocks the calling thread until DataStore emits its first value, including any
            // pending migration.
            runBlocking { dataStore.data.first() }.also { usingLegacyPrefs = false }
        } catch (t: Throwable) {
            logger.error("SingularDataStore init failed for '$name'; falling back to SharedPreferences", t)
            // Set before returning, so every later write and remove is routed to
            // SharedPreferences.
            usingLegacyPrefs = true
            readLegacyPreferences(name)
        }

    /** Loads the snapshot in the background, so later reads don't have to wait for it. */
    fun preload() {
        scope.launch {
            try {
                loadedCache()
            } catch (t: Throwable) {
                logger.error("SingularDataStore preload failed for '$name'", t)
            }
        }
    }

    // Synchronized because the snapshot is copied, changed and reassigned; without the lock,
    // concurrent puts of "a" and "b" could each copy the old snapshot and one key would be lost.
    @Synchronized
    private fun <T> write(key: Preferences.Key<T>, value: T) {
        // The snapshot changes before persistence starts, so a get right after a put sees the new
        // value while the DataStore edit is still pending.
        cache = loadedCache().toMutablePreferences().apply { set(key, value) }
        if (usingLegacyPrefs) {
            writeLegacyPreference(key.name, value)
        } else {
            writeScope.launch {
                try {
                    dataStore.edit { it[key] = value }
                } catch (t: Throwable) {
                    logger.error("DataStore write failed", t)
                }
            }
        }
    }

    // Copies only String, Long, Int and Boolean entries, the four types the accessors below
    // handle; any other type is skipped.
    private fun readLegacyPreferences(name: String): Preferences =
        try {
            val prefs = appContext.getSharedPreferences(name, Context.MODE_PRIVATE)
            mutablePreferencesOf().apply {
                for ((key, value) in prefs.all) {
                    when (value) {
                        is String -> set(stringPreferencesKey(key), value)
                        is Long -> set(longPreferencesKey(key), value)
                        is Int -> set(intPreferencesKey(key), value)
                        is Boolean -> set(booleanPreferencesKey(key), value)
                        else -> {}
                    }
                }
            }
        } catch (t: Throwable) {
            logger.error("Reading legacy SharedPreferences failed for '$name'", t)
            emptyPreferences()
        }

    // commit = false applies the edit asynchronously; a value of any other type puts nothing.
    private fun writeLegacyPreference(key: String, value: Any?) = try {
        appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit(commit = false) {
            when (value) {
                is String -> putString(key, value)
                is Long -> putLong(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
            }
        }
    } catch (t: Throwable) {
        logger.error("SharedPreferences write failed for '$name'", t)
    }

    private fun removeLegacyPreferences(keys: List<String>) = try {
        appContext.getSharedPreferences(name, Context.MODE_PRIVATE).edit(commit = false) {
            keys.forEach { remove(it) }
        }
    } catch (t: Throwable) {
        logger.error("SharedPreferences remove failed for '$name'", t)
    }

    // Returns defaultValue when the snapshot has no entry for this key.
    fun getString(key: String, defaultValue: String?): String? =
        loadedCache()[stringPreferencesKey(key)] ?: defaultValue

    fun putString(key: String, value: String) = write(stringPreferencesKey(key), value)

    fun getLong(key: String, defaultValue: Long): Long =
        loadedCache()[longPreferencesKey(key)] ?: defaultValue

    fun putLong(key: String, value: Long) = write(longPreferencesKey(key), value)

    fun getInt(key: String, defaultValue: Int): Int =
        loadedCache()[intPreferencesKey(key)] ?: defaultValue

    fun putInt(key: String, value: Int) = write(intPreferencesKey(key), value)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        loadedCache()[booleanPreferencesKey(key)] ?: defaultValue

    fun putBoolean(key: String, value: Boolean) = write(booleanPreferencesKey(key), value)

    // Matches on the key name alone, whatever type the stored value has.
    fun contains(key: String): Boolean = loadedCache().asMap().keys.any { it.name == key }

    @Synchronized
    fun remove(key: String) {
        // Collects every key with this name, of any type, so a single call removes all of them.
        val matched = loadedCache().asMap().keys.filter { it.name == key }
        if (matched.isEmpty()) return // no-op delete
        cache = loadedCache().toMutablePreferences().apply { matched.forEach { remove(it) } }
        if (usingLegacyPrefs) {
            removeLegacyPreferences(matched.map { it.name })
        } else {
            writeScope.launch {
                try {
                    dataStore.edit { prefs -> matched.forEach { prefs.remove(it) } }
                } catch (t: Throwable) {
                    logger.error("DataStore remove failed", t)
                }
            }
        }
    }

    companion object {
        /**
         * Keyed by name only; the context from the first get for a name is the one that instance
         * keeps.
         */
        private val instances = ConcurrentHashMap<String, SingularDataStore>()

        @JvmStatic
        fun get(context: Context, name: String): SingularDataStore =
            instances[name] ?: synchronized(instances) {
                instances[name] ?: SingularDataStore(context, name).also { instances[name] = it }
            }

    }
}
