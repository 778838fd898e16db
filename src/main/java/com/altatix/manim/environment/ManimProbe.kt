package com.altatix.manim.environment

import com.altatix.manim.ManimJson
import com.altatix.manim.process.ProcessSpec
import com.altatix.manim.process.Processes
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import tools.jackson.databind.JsonNode

/**
 * Finds ManimGL and the tools beside it.
 *
 * It asks; it never guesses. For each Python to try, in order, it runs one small probe there and reads
 * one JSON line back. "Present" means the asker answered with a version.
 *
 * A Python that cannot be run, or that answers with an error, is recorded as a failed attempt and the
 * search moves on.
 */
class ManimProbe(
    private val processes: Processes,
    private val configured: Path? = null,
    private val managed: Path? = null,
    private val env: Map<String, String> = System.getenv(),
    private val executables: Executables = Executables(env),
) {
    suspend fun probe(): ProbeReport {
        val tried = mutableListOf<ProbeAttempt>()
        val remedies = linkedSetOf<String>()

        for ((label, python) in candidates()) {
            if (tried.any { it.python == python.toString() }) continue
            if (!Files.isExecutable(python)) {
                tried += ProbeAttempt(label, python.toString(), false, "not found")
                continue
            }
            val report = ask(python)
            val version = report?.get("version")?.asString()
            if (version != null) {
                tried += ProbeAttempt(label, python.toString(), true, "ManimGL $version")
                val ffmpeg = executables.find("ffmpeg")
                if (ffmpeg == null) {
                    remedies +=
                        "Install ffmpeg to make videos (macOS: brew install ffmpeg); " +
                            "until then only still frames are made."
                }
                return ProbeReport(
                    ManimEnvironment(python, version, ffmpeg, executables.find("latex")),
                    tried,
                    remedies.toList(),
                )
            }
            val error = report?.get("error")?.asString() ?: "it did not answer"
            tried += ProbeAttempt(label, python.toString(), false, error)
            remedies += fix(error)
        }

        if (tried.all { it.note == "not found" }) {
            remedies +=
                "No Python with ManimGL was found. Install it here with Install ManimGL, " +
                    "which sets up an environment of the app's own."
        }
        return ProbeReport(null, tried, remedies.toList())
    }

    /** Where to look, best first. Dumb and complete; each one is asked before it is believed. */
    private fun candidates(): List<Pair<String, Path>> {
        val found = mutableListOf<Pair<String, Path>>()
        configured?.let { found += "configured" to it }
        env["MANIM_PYTHON"]?.takeIf { it.isNotBlank() }?.let { found += "MANIM_PYTHON" to Paths.get(it) }
        managed?.let { found += "managed" to ManimInstaller.python(it) }

        // `manimgl` is a script; the interpreter its shebang names is the candidate.
        executables.find("manimgl")?.let { script ->
            shebang(script)?.let { found += "manimgl" to it }
        }
        executables.find("python3")?.let { found += "python3" to it }
        return found
    }

    /** The interpreter a script's first line names, if it names a real one. */
    internal fun shebang(script: Path): Path? = runCatching {
        val first = Files.newBufferedReader(script).use { it.readLine() } ?: return null
        if (!first.startsWith("#!")) return null
        val interpreter = first.removePrefix("#!").trim().split(" ").first()
        // Ignore `/usr/bin/env` and anything else that only names a search, not a program.
        if (interpreter.isBlank() || interpreter.endsWith("/env")) return null
        Paths.get(interpreter)
    }.getOrNull()

    private suspend fun ask(python: Path): JsonNode? = runCatching {
        val out = StringBuilder()
        // A throwaway home, so the probe sees no user configuration.
        val home = Files.createTempDirectory("manim-probe")
        try {
            val probed = ProcessSpec(
                listOf(python.toString(), "-I", "-B", "-W", "ignore", "-c", ASK),
                home,
                mapOf("PATH" to "/usr/bin:/bin", "HOME" to home.toString()),
                60.toDuration(DurationUnit.SECONDS),
            )
            processes.run(probed) { line -> if (!line.error && line.text.startsWith("{")) out.append(line.text) }
        } finally {
            home.toFile().deleteRecursively()
        }
        ManimJson.mapper.readTree(out.toString().ifBlank { "{}" })
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()

    internal fun fix(error: String): String =
        when {
            error.contains("pkg_resources") ->
                "ManimGL needs pkg_resources: pip install \"setuptools<81\" in its Python."
            error.contains("audioop") ->
                "On Python 3.13 and later ManimGL needs audioop: pip install audioop-lts in its Python."
            error.contains("No module named 'manimlib'") ||
                error.contains("No package metadata was found for manimgl") ->
                "This Python has no ManimGL. Install it here with Install ManimGL, " +
                    "which sets up an environment of the app's own."
            else -> "ManimGL could not be imported: $error"
        }

    companion object {
        const val ASK =
            "import json\n" +
                // The probe runs with no display: on Linux, pyglet (which manimlib imports) then draws headless.
                "import os, sys\n" +
                "if sys.platform.startswith(\"linux\"): os.environ[\"PYGLET_HEADLESS\"] = \"1\"\n" +
                "try:\n" +
                "    import importlib.metadata as m\n" +
                "    version = m.version(\"manimgl\")\n" +
                "    import manimlib\n" +
                "    print(json.dumps({\"version\": version}))\n" +
                "except BaseException as e:\n" +
                "    print(json.dumps({\"error\": type(e).__name__ + \": \" + str(e)}))"
    }
}
