package com.altatix.manim.render.protocol

/** One mobject on screen in a beat; [text] is null when there is none. */
data class OnScreen(
    val kind: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val width: Double = 0.0,
    val height: Double = 0.0,
    val text: String? = null,
)
