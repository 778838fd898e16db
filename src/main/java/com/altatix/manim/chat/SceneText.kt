package com.altatix.manim.chat

import com.altatix.manim.render.RenderResult
import com.altatix.manim.render.protocol.BeatReport
import com.altatix.manim.scene.ManimScene
import com.altatix.manim.scene.SceneComposer
import com.altatix.manim.scene.SceneProblem

/**
 * A scene rendered as text, for a model that cannot see it: numbered code,
 * numbered beats, and what was on screen at each beat's end.
 */
object SceneText {
    /** The whole scene: its helpers and every beat, each line with its
     *  number. */
    fun scene(scene: ManimScene): String {
        if (scene.beats.isEmpty() && scene.helpers.isBlank()) return "(no scene yet)"
        return buildString {
            appendLine("Title: ${scene.title.ifBlank { "(none)" }}")
            if (scene.summary.isNotBlank()) appendLine("Summary: ${scene.summary}")
            if (scene.helpers.isNotBlank()) {
                appendLine("Helpers:")
                numbered(scene.helpers)
            }
            scene.beats.forEachIndexed { i, beat ->
                appendBeat(i + 1, beat.id, beat.title, beat.narration, beat.code)
            }
        }.trimEnd()
    }

    /** One beat by id, or null when no such beat exists. */
    fun beat(scene: ManimScene, id: String): String? {
        val at = scene.position(id) ?: return null
        val beat = scene.beats[at - 1]
        return buildString {
            appendBeat(at, beat.id, beat.title, beat.narration, beat.code)
        }.trimEnd()
    }

    private fun StringBuilder.appendBeat(
        index: Int,
        id: String,
        title: String,
        narration: String,
        code: String,
    ) {
        appendLine("Beat $index \"$id\": ${title.ifBlank { "(no title)" }}")
        if (narration.isNotBlank()) appendLine("  Narration: $narration")
        numbered(code)
    }

    private fun StringBuilder.numbered(code: String) {
        SceneComposer.clean(code).forEachIndexed { i, line ->
            appendLine("  ${"%3d".format(i + 1)}| $line")
        }
    }

    /** Scene problems, one per line, each with its hint when one is known. */
    fun problems(problems: List<SceneProblem>): String =
        problems.joinToString("\n") { problem ->
            val hint = ManimGlHints.hint(problem.message)
            "- $problem${if (hint != null) " Hint: $hint" else ""}"
        }

    /** The verdict of a dry run: a clean bill of health or the problems to
     *  fix, with their hints. Never empty either way. */
    fun verdict(problems: List<SceneProblem>): String =
        if (problems.isEmpty()) {
            "It checks clean: preview it with preview_scene to run its code."
        } else {
            buildString {
                appendLine("${problems.size} ${if (problems.size == 1) "problem" else "problems"} to fix:")
                append(problems(problems))
            }
        }

    /** What came out of a render, for a model that cannot watch it. A clean
     *  run reports what is left on screen at each beat's end; a failed one
     *  names the beat that broke, lists its problems and, when no error was
     *  recognised, Manim's raw output. */
    fun render(result: RenderResult, total: Int): String =
        when (result) {
            is RenderResult.Refused ->
                "Not run: ${result.problems.size} " +
                    "${if (result.problems.size == 1) "problem" else "problems"} to " +
                    "fix first:\n${problems(result.problems)}"

            is RenderResult.Failed ->
                buildString {
                    val broken = result.problems.firstOrNull()?.place?.beat
                    val where = broken?.let { " in beat \"$it\"" } ?: ""
                    appendLine("Stopped$where after ${result.beats.size} of $total beats played:")
                    appendLine(problems(result.problems))
                    if (result.error == null && result.log.isNotEmpty()) {
                        appendLine("Manim's output:")
                        for (line in result.log) appendLine("  $line")
                    }
                    if (result.beats.isNotEmpty()) {
                        appendLine()
                        appendLine("Before it stopped:")
                        for (report in result.beats) appendLine(beat(report))
                    }
                }.trimEnd()

            is RenderResult.Rendered -> buildString {
                val issues = result.beats.sumOf { it.issues.size }
                appendLine(
                    "Played ${result.beats.size} of $total beats without an error" +
                        if (issues == 0) ", laid out cleanly." else "; $issues layout " +
                            "${if (issues == 1) "issue" else "issues"} to fix.",
                )
                for (report in result.beats) appendLine(beat(report))
            }.trimEnd()
        }

    private fun beat(report: BeatReport): String =
        buildString {
            append(
                "Beat ${report.index} \"${report.id}\" (${"%.1f".format(report.start)}s to " +
                    "${"%.1f".format(report.end)}s) ends with on screen: ",
            )
            append(
                if (report.onScreen.isEmpty()) "nothing"
                else report.onScreen.joinToString("; ") {
                    "${it.kind}${it.text?.let { text -> " \"$text\"" } ?: ""} at " +
                        "(${it.x}, ${it.y}) ${it.width}×${it.height}"
                },
            )
            if (report.folded.isNotEmpty()) {
                append("; and ${report.folded.entries.joinToString { "${it.value} more ${it.key}" }}")
            }
            for (issue in report.issues) append("\n  Layout: ${issue.message}")
        }
}
