/*
 * Models a render's three outcomes as a sealed interface, and every case exposes per-beat reports.
 * Rendered derives layout problems from those reports, Refused always has none, and Failed keeps
 * problems, an optional Python error, the beats and log lines.
 */
package com.altatix.manim.render

import com.altatix.manim.render.protocol.BeatReport
import com.altatix.manim.render.protocol.PythonError
import com.altatix.manim.scene.SceneProblem
import com.altatix.manim.scene.SourcePlace
import java.nio.file.Path

/** Outcome of a render; `Rendered` carries the layout hazard list (empty when clean). */
sealed interface RenderResult {
  val beats: List<BeatReport>

  data class Rendered(
    val job: String,
    val file: Path,
    val still: Boolean,
    override val beats: List<BeatReport>,
    val seconds: Double,
  ) : RenderResult {
    // Recomputed on each read, with one LAYOUT problem per issue placed at its beat's id, in beat
    // order and then issue order.
    val layout: List<SceneProblem>
      get() =
        beats.flatMap { beat ->
          beat.issues.map { issue -> SceneProblem(SourcePlace(beat.id), issue.message, SceneProblem.LAYOUT) }
        }
  }

  data class Refused(val problems: List<SceneProblem>) : RenderResult {
    /**
     * Fixed empty, so callers can read beats on any result without a type check.
     */
    override val beats: List<BeatReport>
      get() = emptyList()
  }

  data class Failed(
    val problems: List<SceneProblem>,
    val error: PythonError?,
    override val beats: List<BeatReport>,
    val log: List<String>,
  ) : RenderResult
}
