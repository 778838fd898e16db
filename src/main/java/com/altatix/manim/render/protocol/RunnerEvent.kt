package com.altatix.manim.render.protocol

/**
 * One event emitted by the runner.
 */
sealed interface RunnerEvent {

  /** The guard checked the script; [problems] lists what it found. */
  data class Checked(val problems: List<GuardProblem>) : RunnerEvent

  /** The guard refused the script; [problems] lists why. */
  data class Refused(val problems: List<GuardProblem>) : RunnerEvent

  /** A beat is starting to render. */
  data class BeatStarted(
    val id: String,
    val index: Int,
    val title: String,
    val start: Double,
    val plays: Int,
  ) : RunnerEvent

  /** A beat has rendered; [report] is its report. */
  data class BeatEnded(val report: BeatReport) : RunnerEvent

  /** The render failed; [error] carries the traceback as structured frames. */
  data class Failed(val error: PythonError) : RunnerEvent

  /** The render wrote [file]. */
  data class Written(val file: String, val still: Boolean) : RunnerEvent
}
