package com.altatix.manim.render.protocol

/**
 * One frame of a Python traceback: the file, the line number, the function, the
 * source text the line holds, and whether it is in the author's own script.
 */
data class PythonFrame(
  val file: String = "",
  val line: Int = 0,
  val function: String = "",
  val code: String = "",
  val scene: Boolean = false,
)
