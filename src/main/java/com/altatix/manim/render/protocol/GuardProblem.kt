package com.altatix.manim.render.protocol

/** A problem found at a line and column of the source. */
data class GuardProblem(
    val line: Int = 0,
    val column: Int = 0,
    val kind: String = "guard",
    val message: String = "",
)
