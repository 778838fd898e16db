/*
 * Keeps one ManimSettings value in memory behind an atomic reference, filled by the first get or
 * by any save. Saves write the whole file again through a temporary file.
 */
package com.altatix.manim

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Reads/writes [ManimSettings] to a single JSON file, replacing it atomically on write.
 * [get] caches after the first load, so later calls don't touch disk until [save] updates the
 * cache.
 */
class ManimSettingsStore(
    private val file: Path,
) {
    private val current = AtomicReference<ManimSettings?>(null)

    suspend fun get(): ManimSettings {
        current.get()?.let { return it }
        // Every failure falls back to ManimSettings(): a missing file, a read error, or JSON that
        // doesn't parse.
        val loaded = runInterruptible(Dispatchers.IO) {
            runCatching {
                if (Files.isRegularFile(file)) {
                    ManimJson.mapper.readValue(Files.readString(file), ManimSettings::class.java)
                } else {
                    null
                }
            }.getOrNull() ?: ManimSettings()
        }
        // This keeps any value a concurrent load or save stored first, but the call still returns
        // its own loaded value.
        current.compareAndSet(null, loaded)
        return loaded
    }

    suspend fun save(settings: ManimSettings): ManimSettings {
        // Once started, the write and move go on even if the caller is cancelled.
        withContext(NonCancellable + Dispatchers.IO) {
            Files.createDirectories(file.parent)
            // The temporary file sits in the target directory, so the move stays on one file
            // system, as ATOMIC_MOVE requires.
            val temp = Files.createTempFile(file.parent, "settings-", ".tmp")
            try {
                Files.writeString(temp, ManimJson.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(settings))
                Files.move(
                    temp,
                    file,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } finally {
                // After a successful move the temp path is gone, so this only clears leftovers
                // from a failed write or move.
                Files.deleteIfExists(temp)
            }
        }
        current.set(settings)
        return settings
    }
}
