package com.altatix.manim.render.protocol

/** A layout problem found in a beat. */
data class LayoutIssue(
    val kind: String = "",
    val message: String = "",
)
