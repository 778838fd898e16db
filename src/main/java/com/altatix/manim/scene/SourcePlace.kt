package com.altatix.manim.scene

/**
 * Where a problem lies: a beat, the helpers, or the scene as a whole.
 *
 * [line] is local to that block of code; 0 means no particular line.
 */
data class SourcePlace(
    val beat: String? = null,
    val helpers: Boolean = false,
    val line: Int = 0,
) {
    override fun toString(): String {
        val where = when {
            beat != null -> "beat \"$beat\""
            helpers -> "helpers"
            else -> "the scene"
        }
        return if (line > 0) "$where, line $line" else where
    }

    companion object {
        val SCENE = SourcePlace()
    }
}
