package com.altatix.manim.render

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Unpacks the Python runner (`explain_runner.py` + `explain_kit.py`) from `module-manim`'s resources.
 */
object RunnerFiles {
    const val RUNNER: String = "explain_runner.py"
    const val KIT: String = "explain_kit.py"

    private const val FOLDER: String = "manim/runner"

    /**
     * Makes sure the runner is on disk under [root]`/runner-<hash>` and returns the runner script's
     * path. The folder is named after a hash of both files' contents, so it is built only the first time
     * a given set of runner files is seen.
     */
    fun install(root: Path): Path {
        val files: Map<String, ByteArray> = listOf(RUNNER, KIT).associateWith { read(it) }
        val digest: MessageDigest = MessageDigest.getInstance("SHA-256").apply {
            files.values.forEach { update(it) }
        }
        val version: String = digest.digest().joinToString("") { "%02x".format(it) }.take(16)

        val dir: Path = root.resolve("runner-$version")
        if (!Files.exists(dir.resolve(RUNNER))) {
            val staging: Path = Files.createTempDirectory(Files.createDirectories(root), "runner-")
            files.forEach { (name, bytes) -> Files.write(staging.resolve(name), bytes) }
            runCatching { Files.move(staging, dir) }.onFailure { staging.toFile().deleteRecursively() }
        }
        return dir.resolve(RUNNER)
    }

    fun read(name: String): ByteArray =
        RunnerFiles::class.java.classLoader
            .getResourceAsStream("$FOLDER/$name")
            ?.use { it.readAllBytes() }
            ?: error("No $FOLDER/$name in module-manim's resources")
}
