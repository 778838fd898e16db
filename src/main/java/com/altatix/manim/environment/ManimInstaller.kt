package com.altatix.manim.environment

import com.altatix.manim.ManimException
import com.altatix.manim.process.ProcessLine
import com.altatix.manim.process.ProcessSpec
import com.altatix.manim.process.Processes
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.deleteRecursively
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Builds the Python environment that runs ManimGL, installed from PyPI.
 *
 * Two routes reach the same place, both ending with `manimgl` importable from a virtualenv under
 * the given home. The preferred route is `uv`: it uses only a Python it manages itself, so it
 * works even when the host has no suitable interpreter. Without `uv`, a supported Python found on
 * the host makes the virtualenv. ManimGL is pinned to [MANIMGL].
 */
class ManimInstaller(
    private val processes: Processes,
    private val executables: Executables = Executables(),
) {

    suspend fun install(
        home: Path,
        onLine: suspend (ProcessLine) -> Unit = {},
    ): Path {
        Files.createDirectories(home)
        venv(home).toFile().deleteRecursively()
        try {
            val uv = executables.find("uv")
            if (uv != null) withUv(home, uv, onLine) else withPython(home, onLine)
        } catch (failure: Exception) {
            venv(home).toFile().deleteRecursively()
            throw failure
        }
        return python(home)
    }

    private suspend fun withUv(home: Path, uv: Path, onLine: suspend (ProcessLine) -> Unit) {
        // Keep uv to the interpreters it manages itself, with its cache and Pythons under home.
        val ownedPython =
            mapOf(
                "PATH" to listOf(uv.parent.toString(), "/usr/bin", "/bin").joinToString(File.pathSeparator),
                "HOME" to home.toString(),
                "UV_CACHE_DIR" to home.resolve("uv-cache").toString(),
                "UV_PYTHON_INSTALL_DIR" to home.resolve("pythons").toString(),
                "UV_PYTHON_PREFERENCE" to "only-managed",
                "NO_COLOR" to "1",
            )
        step(
            ProcessSpec(
                listOf(uv.toString(), "venv", "--python", PYTHON, venv(home).toString()),
                directory = home,
                environment = ownedPython,
                timeout = 10.toDuration(DurationUnit.MINUTES),
            ),
            "make the Python environment",
            onLine,
        )
        step(
            ProcessSpec(
                listOf(uv.toString(), "pip", "install", "--python", python(home).toString()) + PACKAGES,
                directory = home,
                environment = ownedPython,
                timeout = 20.toDuration(DurationUnit.MINUTES),
            ),
            "install ManimGL",
            onLine,
        )
    }

    private suspend fun withPython(home: Path, onLine: suspend (ProcessLine) -> Unit) {
        val base =
            SUPPORTED.firstNotNullOfOrNull { name -> executables.find(name) }
                ?: throw ManimException(
                    status = 409,
                    message =
                        "ManimGL needs Python 3.11 to 3.13, and none was found: install one (or uv, " +
                            "which brings its own), then try again.",
                )
        val ownedPython =
            mapOf(
                "PATH" to listOf(base.parent.toString(), "/usr/bin", "/bin").joinToString(File.pathSeparator),
                "HOME" to home.toString(),
                "PIP_DISABLE_PIP_VERSION_CHECK" to "1",
            )
        step(
            ProcessSpec(
                listOf(base.toString(), "-m", "venv", venv(home).toString()),
                directory = home,
                environment = ownedPython,
                timeout = 5.toDuration(DurationUnit.MINUTES),
            ),
            "make the Python environment",
            onLine,
        )
        // `-m pip` runs under the venv's own python and installs into its site-packages.
        step(
            ProcessSpec(
                listOf(python(home).toString(), "-m", "pip", "install") + PACKAGES,
                directory = home,
                environment = ownedPython,
                timeout = 20.toDuration(DurationUnit.MINUTES),
            ),
            "install ManimGL",
            onLine,
        )
    }

    private suspend fun step(
        spec: ProcessSpec,
        what: String,
        onLine: suspend (ProcessLine) -> Unit,
    ) {
        val outcome = processes.run(spec, onLine)
        when {
            outcome.timedOut -> throw ManimException(status = 504, message = "Could not $what: it took too long.")
            !outcome.succeeded ->
                throw ManimException(
                    status = 502,
                    message = "Could not $what: it stopped with exit code ${outcome.exit}. Its output says why.",
                )
        }
    }

    companion object {
        const val MANIMGL = "1.7.2"

        /** Interpreters tried in order when uv is absent. */
        val SUPPORTED = listOf("python3.13", "python3.12", "python3.11")

        const val PYTHON = "3.13"

        /** `audioop-lts` is only installed on Python 3.13 and later, per its environment marker. */
        val PACKAGES = listOf("manimgl==$MANIMGL", "setuptools<81", "audioop-lts; python_version >= '3.13'")

        fun venv(home: Path): Path = home.resolve("venv")

        fun python(home: Path): Path =
            if ("win" in System.getProperty("os.name").lowercase()) {
                venv(home).resolve("Scripts").resolve("python.exe")
            } else {
                venv(home).resolve("bin").resolve("python")
            }
    }
}
