package com.altatix.manim.render

/** Renderer log-line classifiers. */
object RenderLog {

  /** True for lines worth showing; blank lines and Manim's `NN%|` / `Nit/s` progress-bar output are dropped. */
  fun meaningful(line: String): Boolean =
    line.isNotBlank() && !PROGRESS.containsMatchIn(line)

  // `12it ...[`, `3it/s ...`, `45%|` — the progress-bar shapes.
  private val PROGRESS = Regex("(\\d+|\\?)it(/s)?\\b.*\\[|it/s]|^\\s*\\d+%\\|")
}
