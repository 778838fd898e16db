/*
 * Runs a scene through a Python runner script in a subprocess, either to check it or to render it,
 * and turns the runner's output into scene problems or a render result. Both paths first apply the
 * scene rules, then compose the scene and write its source into a fresh job from the render store,
 * and only then start the process. Each output line goes through a line reader that fills shared
 * state. That is an atomic reference for a check and a Reading for a render, and it is inspected
 * only after the process returns. Cleanup runs in finally blocks under NonCancellable, so it still
 * happens when the caller is cancelled.
 */
package com.altatix.manim.render

import com.altatix.manim.environment.ManimEnvironment
import com.altatix.manim.process.LocalProcesses
import com.altatix.manim.process.ProcessOutcome
import com.altatix.manim.process.ProcessSpec
import com.altatix.manim.process.Processes
import com.altatix.manim.render.protocol.BeatReport
import com.altatix.manim.render.protocol.GuardProblem
import com.altatix.manim.render.protocol.PythonError
import com.altatix.manim.render.protocol.RunnerEvent
import com.altatix.manim.render.protocol.RunnerProtocol
import com.altatix.manim.sandbox.Sandbox
import com.altatix.manim.scene.ManimScene
import com.altatix.manim.scene.SceneComposer
import com.altatix.manim.scene.SceneProblem
import com.altatix.manim.scene.SceneRules
import com.altatix.manim.scene.SourceMap
import com.altatix.manim.scene.SourcePlace
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Renders a scene by composing it and running the Manim runner script in a
 * sandboxed subprocess, with the limits' deadlines.
 */
class LocalManimRenderer(
    private val environment: ManimEnvironment,
    private val store: RenderStore,
    private val processes: Processes = LocalProcesses(),
    private val sandbox: Sandbox = Sandbox.detect(),
    private val limits: RenderLimits = RenderLimits(),
) : ManimRenderer {
    /**
     * The runner script is installed under the store root on the first check or render, and at
     * most once per renderer, since lazy is synchronized by default.
     */
    private val runner by lazy { RunnerFiles.install(store.root) }

    override suspend fun check(scene: ManimScene): List<SceneProblem> {
        // A scene that breaks the rules is answered at once, without composing it or starting any
        // process.
        SceneRules.problems(scene).takeIf { it.isNotEmpty() }?.let { return it }
        val composed = SceneComposer.compose(scene)
        val job = prepare(composed.source)

        try {
            // The check line reader sets this when the runner answers. It stays null if the runner
            // never reports, and an empty list means the check passed.
            val checked = AtomicReference<List<GuardProblem>?>(null)
            val log = mutableListOf<String>()
            val outcome =
                processes.run(
                    ProcessSpec(
                        command =
                            listOf(
                                environment.python.toString(),
                                "-I",
                                "-B",
                                "-W",
                                "ignore",
                                runner.toString(),
                                "check",
                                job.scene.toString(),
                            ),
                        directory = job.dir,
                        environment = variables(job),
                        timeout = limits.check,
                    ),
                    ReadCheckLine(checked, log),
                )

            // Guard line numbers are mapped back through the composed source map. With no answer
            // at all, a single environment problem carrying the captured log is returned.
            return checked.get()?.map { guarded(it, composed.map) }
                ?: listOf(silent("The check", outcome, log))
        } finally {
            // Runs under NonCancellable so the job directory is still deleted after the check is
            // cancelled or the process fails to start.
            withContext(NonCancellable + Dispatchers.IO, DeleteJob(job))
        }
    }

    override suspend fun render(
        request: RenderRequest,
        onProgress: suspend (RenderProgress) -> Unit,
    ): RenderResult {
        SceneRules.problems(request.scene).takeIf { it.isNotEmpty() }?.let { return RenderResult.Refused(it) }
        // Only videos need ffmpeg, so a still render is allowed even when the environment reports
        // no video support.
        if (!request.still && !environment.videos) {
            return RenderResult.Refused(
                listOf(
                    SceneProblem(
                        SourcePlace.SCENE,
                        "ffmpeg is not installed, so no video can be made (macOS: brew install ffmpeg)",
                        kind = SceneProblem.ENVIRONMENT,
                    ),
                ),
            )
        }

        val composed = SceneComposer.compose(request.scene)
        val job = prepare(composed.source, still = request.still)

        val reading = Reading()
        val command =
            buildList {
                add(environment.python.toString())
                add("-I")
                add("-B")
                add("-W")
                add("ignore")
                add(runner.toString())
                add("render")
                add(job.scene.toString())
                add(ManimScene.CLASS_NAME)
                add("--out")
                add(job.out.toString())
                add("--cache")
                add(store.cache.toString())
                add("--tmp")
                add(job.tmp.toString())
                add("--quality")
                add(request.quality.flag)
                if (request.still) add("--still")
                // A value of zero or less adds no --until flag, so the runner is given no limit.
                if (request.through > 0) {
                    add("--until")
                    add(request.through.toString())
                }
            }

        val outcome =
            try {
                // The sandbox may write only to the job directory and the shared cache, with the
                // job's tmp directory as scratch space.
                processes.run(
                    ProcessSpec(
                        command = sandbox.wrap(command, writable = listOf(job.dir, store.cache), scratch = job.tmp),
                        directory = job.dir,
                        environment = variables(job),
                        timeout = limits.render,
                    ),
                    ReadRenderLine(reading, onProgress),
                )
            } finally {
                // Also when the render is cancelled or the process cannot run.
                withContext(NonCancellable + Dispatchers.IO) {
                    // Pinning the current job keeps prune from deleting the file this render may
                    // be about to return.
                    store.tidy(job)
                    store.prune(
                        videos = limits.keepVideos,
                        stills = limits.keepStills,
                        pinned = setOf(job.id),
                    )
                }
            }

        // Order decides the outcome. A refusal wins even after a timeout, and a written file
        // counts only if the process also succeeded. For example, a file was written but the exit
        // is nonzero and no error was reported: that falls through to the silent failure.
        return when {
            reading.refused != null ->
                RenderResult.Refused(reading.refused!!.map { guarded(it, composed.map) })

            outcome.timedOut ->
                RenderResult.Failed(
                    listOf(timedOut(reading)),
                    reading.error,
                    reading.beats,
                    reading.log,
                )

            reading.written != null && outcome.succeeded -> {
                val w = reading.written!!
                // The length in seconds is the end of the last reported beat, or 0.0 when no beat
                // ended.
                RenderResult.Rendered(
                    job = job.id,
                    file = Paths.get(w.file),
                    still = w.still,
                    beats = reading.beats,
                    seconds = reading.beats.lastOrNull()?.end ?: 0.0,
                )
            }

            reading.error != null ->
                RenderResult.Failed(
                    listOf(failed(reading.error!!, composed.map)),
                    reading.error,
                    reading.beats,
                    reading.log,
                )

            else ->
                RenderResult.Failed(
                    listOf(silent("The render", outcome, reading.log)),
                    null,
                    reading.beats,
                    reading.log,
                )
        }
    }

    /**
     * The store creates the job first, then the composed source is written to its scene file on
     * the IO dispatcher. The still flag defaults to true, which is what check relies on.
     */
    internal suspend fun prepare(
        source: String,
        still: Boolean = true,
    ): RenderJob =
        withContext(Dispatchers.IO) {
            val job = store.job(still)
            Files.writeString(job.scene, source)
            job
        }

    /** The environment given to the runner subprocess. */
    private fun variables(job: RenderJob): Map<String, String> =
        mapOf(
            "PATH" to environment.path(),
            "HOME" to job.home.toString(),
            "TMPDIR" to job.tmp.toString(),
            "XDG_CACHE_HOME" to store.cache.toString(),
            "MPLCONFIGDIR" to job.tmp.toString(),
            "LANG" to "en_US.UTF-8",
            "LC_ALL" to "en_US.UTF-8",
            "PYTHONIOENCODING" to "utf-8",
            "PYTHONUNBUFFERED" to "1",
            "TERM" to "dumb",
            "NO_COLOR" to "1",
            "COLUMNS" to "160",
        )

    /**
     * Only the runner kind "syntax" becomes a syntax problem. Every other guard kind is reported
     * as a guard problem.
     */
    private fun guarded(problem: GuardProblem, map: SourceMap) =
        SceneProblem(
            place = map.place(problem.line),
            message = problem.message,
            kind = if (problem.kind == "syntax") SceneProblem.SYNTAX else SceneProblem.GUARD,
        )

    private fun failed(error: PythonError, map: SourceMap): SceneProblem {
        val frame = error.sceneFrame
        // A frame whose code is "x = 1/0" gives the suffix " (at `x = 1/0`)". Blank or missing
        // code gives an empty suffix.
        val at = frame?.code?.takeIf { it.isNotBlank() }?.let { " (at `$it`)" }.orEmpty()
        val category =
            when (error.type) {
                "SyntaxError", "IndentationError" -> SceneProblem.SYNTAX
                else -> SceneProblem.RUNTIME
            }
        // Without a frame inside the scene, the problem is placed on the scene as a whole.
        return SceneProblem(
            place = frame?.let { map.place(it.line) } ?: SourcePlace.SCENE,
            message = "${error.type}: ${error.message}$at",
            kind = category,
        )
    }

    /**
     * The problem is placed at the id of the beat still running when time ran out, if one had
     * started and not ended.
     */
    private fun timedOut(reading: Reading): SceneProblem =
        SceneProblem(
            place = reading.running?.let { SourcePlace(it) } ?: SourcePlace.SCENE,
            message = "the render ran past ${limits.render} and was stopped; shorten run_time and wait, or loop less",
            kind = SceneProblem.TIMEOUT,
        )

    /**
     * For example, this yields "The render stopped (exit code 1) without an answer from the
     * runner." With log lines, the period becomes a colon followed by the lines, one per line.
     */
    private fun silent(
        what: String,
        outcome: ProcessOutcome,
        log: List<String>,
    ): SceneProblem =
        SceneProblem(
            place = SourcePlace.SCENE,
            message =
                "$what stopped " +
                    (if (outcome.timedOut) "(timed out)" else "(exit code ${outcome.exit})") +
                    " without an answer from the runner" +
                    if (log.isEmpty()) "." else ":\n" + log.joinToString("\n"),
            kind = SceneProblem.ENVIRONMENT,
        )

    /**
     * Holds the render's state while output is read. take fills it line by line, and render reads
     * it only after the process has returned. Later Refused, Failed or Written events overwrite
     * earlier ones, so the last one wins.
     */
    internal class Reading {
        val beats = mutableListOf<BeatReport>()
        // Insertion order lets running pick the most recent unfinished beat. A repeated id keeps
        // its first position but takes the newer event.
        val started = LinkedHashMap<String, RunnerEvent.BeatStarted>()
        val log = mutableListOf<String>()
        var refused: List<GuardProblem>? = null
        var error: PythonError? = null
        var written: RunnerEvent.Written? = null

        /** Records one line of runner output; lines that are no runner event are passed on as log. */
        suspend fun take(
            text: String,
            stderr: Boolean,
            onProgress: suspend (RenderProgress) -> Unit,
        ) {
            // Lines that are not runner events are treated as plain output.
            when (val event = RunnerProtocol.read(text)) {
                null -> {
                    // Every such line is forwarded as progress, but only lines RenderLog deems
                    // meaningful are kept for the failure message.
                    if (RenderLog.meaningful(text)) log += text
                    onProgress(RenderProgress.Log(text, stderr))
                }
                is RunnerEvent.BeatStarted -> {
                    started[event.id] = event
                    onProgress(RenderProgress.BeatStarted(event.index, event.id, event.title))
                }
                is RunnerEvent.BeatEnded -> {
                    // An end with no matching start still becomes a beat, with an empty title and
                    // a start of 0.0.
                    val start = started[event.report.id]
                    val report =
                        event.report.copy(
                            title = start?.title ?: "",
                            start = start?.start ?: 0.0,
                        )
                    beats += report
                    onProgress(RenderProgress.BeatEnded(report))
                }
                is RunnerEvent.Refused -> refused = event.problems
                is RunnerEvent.Failed -> error = event.error
                is RunnerEvent.Written -> written = event
                is RunnerEvent.Checked -> Unit
            }
        }

        /** The last beat that started without reporting an end. */
        val running: String?
            get() = started.keys.lastOrNull { id -> beats.none { it.id == id } }
    }
}
