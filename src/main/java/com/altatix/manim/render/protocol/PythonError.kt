package com.altatix.manim.render.protocol

/**
 * Structured form of a Python exception: its type, its message and the frames
 * of its traceback.
 *
 * [sceneFrame] picks the last of [frames] that lies in the author's own script.
 */
data class PythonError(
  val type: String = "",
  val message: String = "",
  val frames: List<PythonFrame> = emptyList(),
) {
  /** The last frame that is in the author's own script, or null if there is none. */
  val sceneFrame: PythonFrame?
    get() = frames.lastOrNull { it.scene }
}
