/*
 * Tests smaller parts in isolation. These include RunnerProtocol parsing of "@@manim" lines, a
 * process timeout that must also end child processes, RenderStore pruning and job lookup, the
 * choice of sandbox with the Mac profile's quoting, and a probe that finds no Python. Each test
 * uses a temporary folder and needs no ManimGL.
 */
package com.altatix.manim

import com.altatix.manim.environment.Executables
import com.altatix.manim.environment.ManimProbe
import com.altatix.manim.process.LocalProcesses
import com.altatix.manim.process.ProcessSpec
import com.altatix.manim.render.RenderStore
import com.altatix.manim.render.protocol.RunnerEvent
import com.altatix.manim.render.protocol.RunnerProtocol
import com.altatix.manim.sandbox.MacSandbox
import com.altatix.manim.sandbox.NoSandbox
import com.altatix.manim.sandbox.Sandbox
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PartsTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `runner lines become events and anything else is log`() {
        // A line of "@@manim " followed by a JSON object with event "beat_end" parses to BeatEnded
        // with its on-screen items, issues and folded counts.
        val end = RunnerProtocol.read(
            "@@manim {\"event\":\"beat_end\",\"id\":\"a\",\"index\":2,\"end\":3.5,\"on_screen\":[{\"kind\":\"Text\",\"x\":1,\"text\":\"hi\"}]," +
                "\"issues\":[{\"kind\":\"frame\",\"message\":\"past\"}],\"folded\":{\"Square\":3}}",
        ) as RunnerEvent.BeatEnded
        assertEquals(listOf("hi", "past", "3"), listOf(end.report.onScreen[0].text, end.report.issues[0].message, "${end.report.folded["Square"]}"))
        val error = RunnerProtocol.read(
            "@@manim {\"event\":\"error\",\"type\":\"NameError\",\"frames\":[{\"line\":9,\"scene\":true},{\"line\":40,\"scene\":false}]}",
        ) as RunnerEvent.Failed
        assertEquals(9, error.error.sceneFrame!!.line)
        assertTrue((RunnerProtocol.read("@@manim {\"event\":\"written\",\"file\":\"/o.png\",\"kind\":\"still\"}") as RunnerEvent.Written).still)
        // The prefix must start the line, so text before it makes the line plain log; malformed
        // JSON at 624 and an unknown event at 625 also give null.
        assertNull(RunnerProtocol.read("INFO @@manim {\"event\":\"checked\"}"))
        assertNull(RunnerProtocol.read("@@manim {not json"))
        assertNull(RunnerProtocol.read("@@manim {\"event\":\"unknown\"}"))
    }

    @Test
    fun `a timeout ends the process and its children`() = runBlocking {
        val out = mutableListOf<String>()
        // The shell starts a background sleep, prints its pid and waits on it, so only the 1000 ms
        // timeout can end it; grace is 500.
        val outcome = LocalProcesses(grace = 500).run(
            ProcessSpec(listOf("/bin/sh", "-c", "sleep 60 & echo \$!; wait"), dir, mapOf("PATH" to "/usr/bin:/bin"), 1000.milliseconds),
        ) { out += it.text }
        // A timeout gives no exit code and counts as not succeeded.
        assertTrue(outcome.timedOut && outcome.exit == null && !outcome.succeeded)
        // Ended: gone, or a zombie that nothing here reaps.
        val state = runCatching { Files.readString(Path.of("/proc/${out.single()}/stat")).substringAfter(") ").take(1) }.getOrNull()
        assertTrue(state == null || state == "Z", "$state")
    }

    @Test
    fun `prune keeps the newest of each kind and the pinned`() {
        val store = RenderStore(dir)
        // The 2 ms sleeps keep the jobs apart in time, so "newest" is well defined for prune.
        val videos = (1..3).map { Thread.sleep(2); store.job(still = false).id }
        val stills = (1..2).map { Thread.sleep(2); store.job(still = true).id }
        store.prune(videos = 1, stills = 1, pinned = setOf(videos[0]))
        // With one kept per kind and videos[0] pinned, the survivors are the pinned oldest video,
        // the newest video and the newest still.
        assertEquals(setOf(videos[0], videos[2], stills[1]), dir.resolve("jobs").listDirectoryEntries().map { it.name }.toSet())
        // An id that climbs out of the store resolves to null instead of a folder.
        assertNull(store.find("../jobs"))
    }

    @Test
    fun `the sandbox is sandbox-exec on macOS only, and its profile allows writes only where given`() {
        // detect takes the OS name and a check; only a Mac name with the check passing gives
        // MacSandbox.
        assertTrue(Sandbox.detect("Mac OS X") { true } is MacSandbox)
        assertEquals(NoSandbox, Sandbox.detect("Mac OS X") { false })
        assertEquals(NoSandbox, Sandbox.detect("Linux") { true })
        val profile = MacSandbox().profile(listOf(dir.resolve("a \"b\"")))
        // The quotes in the path are escaped inside the profile's subpath string, and /dev/null
        // stays writable.
        assertTrue("(deny network*)\n(deny file-write*)\n(allow file-write* (subpath \"$dir/a \\\"b\\\"\") (literal \"/dev/null\")" in profile, profile)
    }

    @Test
    fun `the probe with no Python found says how to install one`() = runBlocking {
        // The configured python does not exist, the environment is empty and no executables are
        // found, so nothing can be tried beyond the configured path.
        val report = ManimProbe(LocalProcesses(), configured = dir.resolve("python"), env = emptyMap(), executables = Executables(emptyMap()) { false }).probe()
        assertNull(report.environment)
        assertEquals("not found", report.tried.single().note)
        assertTrue(report.fixes.single().startsWith("No Python with ManimGL was found."), "${report.fixes}")
    }
}
