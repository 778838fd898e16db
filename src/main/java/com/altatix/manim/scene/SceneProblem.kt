package com.altatix.manim.scene

/**
 * One problem found in a scene: where it is ([place]), what is wrong ([message]), and its
 * [kind], one of the constants below.
 */
data class SceneProblem(
    val place: SourcePlace,
    val message: String,
    val kind: String,
) {
    override fun toString(): String = "$place: $message"

    companion object {
        const val STRUCTURE = "structure"
        const val SYNTAX = "syntax"
        const val GUARD = "guard"
        const val RUNTIME = "runtime"
        const val TIMEOUT = "timeout"
        const val LAYOUT = "layout"
        const val ENVIRONMENT = "environment"
    }
}
