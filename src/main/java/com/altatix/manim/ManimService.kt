package com.altatix.manim

import com.altatix.manim.chat.ChatSceneSummary
import com.altatix.manim.chat.ChatScenes
import com.altatix.manim.demo.ManimDemos
import com.altatix.manim.environment.ManimEnvironment
import com.altatix.manim.environment.ManimInstaller
import com.altatix.manim.environment.ManimProbe
import com.altatix.manim.environment.ProbeReport
import com.altatix.manim.process.LocalProcesses
import com.altatix.manim.process.ProcessLine
import com.altatix.manim.render.LocalManimRenderer
import com.altatix.manim.render.ManimRenderer
import com.altatix.manim.render.RenderStore
import com.altatix.manim.scene.SceneProblem
import com.altatix.manim.scene.SourcePlace
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The [ManimStudio] the module makes over one [home] folder: it joins the kept scenes, the settings,
 * the render jobs, the demos, and the ManimGL environment it finds (or installs) there.
 */
class ManimService(private val home: Path) : ManimStudio {
    override val chats = ChatScenes(home.resolve("chats"))
    override val settings = ManimSettingsStore(home.resolve("settings.json"))
    private val store = RenderStore(home.resolve("renders"))
    private val demos = ManimDemos(home, chats)
    private val processes = LocalProcesses()
    private val prober = ManimProbe(processes, managed = home)
    private val installer = ManimInstaller(processes)

    @Volatile private var report: ProbeReport? = null
    @Volatile private var local: LocalManimRenderer? = null

    override val renderer: ManimRenderer = ServiceRenderer(this)

    /** The environment the last probe found. */
    override val environment: ManimEnvironment? get() = report?.environment

    /** Finds ManimGL, and the renderer for what it found. */
    suspend fun probe(): ProbeReport =
        prober.probe().also { found ->
            local = found.environment?.let { LocalManimRenderer(it, store) }
            report = found
        }

    /** Installs ManimGL into the home's own environment, then probes again. */
    suspend fun install(onLine: suspend (ProcessLine) -> Unit = {}): ProbeReport {
        installer.install(home, onLine)
        return probe()
    }

    internal suspend fun ready(): LocalManimRenderer? {
        if (report == null) probe()
        return local
    }

    internal fun missing(): List<SceneProblem> =
        report?.fixes.orEmpty().map { SceneProblem(SourcePlace.SCENE, it, SceneProblem.ENVIRONMENT) }

    /** Every conversation with a video, the demos among them in their own order. */
    suspend fun videos(): List<ChatSceneSummary> {
        demos.seed()
        return chats.list().sortedWith(DemoOrder())
    }

    /** The file of a demo's clip or of a render job's output, or null. */
    suspend fun video(job: String): Path? =
        demos.video(job) ?: withContext(Dispatchers.IO) {
            store.find(job)?.resolve("out")?.takeIf(Files::isDirectory)?.listDirectoryEntries()?.firstOrNull(Files::isRegularFile)
        }

    /** Deletes the conversation with its demo clip or render jobs. */
    suspend fun delete(conversation: String) {
        val had = chats.delete(conversation)
        demos.delete(conversation)
        withContext(Dispatchers.IO) { had.versions.forEach { store.remove(it.job) } }
    }
}
