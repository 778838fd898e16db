package com.altatix.manim.environment

import java.io.File
import java.nio.file.Path

/** Everything needed to run a render. */
data class ManimEnvironment(
  /** The interpreter that has Manim installed. */
  val python: Path,
  /** ManimGL's version, e.g. "1.7.2". */
  val version: String,
  /** ffmpeg, needed to encode `.mp4` videos. Optional. */
  val ffmpeg: Path? = null,
  /** LaTeX. Optional. */
  val latex: Path? = null,
) {
  /** Whether a render can produce a video (needs ffmpeg to encode `.mp4`). */
  val videos: Boolean
    get() = ffmpeg != null

  /**
   * A `PATH` covering the folders of the interpreter, ffmpeg, and LaTeX, followed by
   * `/usr/bin` and `/bin`.
   */
  fun path(): String {
    val dirs = listOfNotNull(python.parent, ffmpeg?.parent, latex?.parent).map(Path::toString)
    return (dirs + listOf("/usr/bin", "/bin")).distinct().joinToString(File.pathSeparator)
  }
}
