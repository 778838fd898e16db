package com.altatix.manim.render

import com.altatix.manim.render.protocol.BeatReport

/** A streamed notification from a running render. */
sealed interface RenderProgress {
  /** A log line from the renderer; [error] flags it as an error line. */
  data class Log(val text: String, val error: Boolean) : RenderProgress

  /** Beat `index` started rendering. */
  data class BeatStarted(val index: Int, val id: String, val title: String) : RenderProgress

  /** A beat finished; [report] carries the outcome. */
  data class BeatEnded(val report: BeatReport) : RenderProgress
}
