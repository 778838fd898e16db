package com.altatix.manim.scene

/**
 * One explained moment. [id] names the `beat_<id>` method in the composed scene; [title] and
 * [narration] are listed with it in the scene's `BEATS`; [code] is the body of that method,
 * with its common indentation removed during composition.
 */
data class Beat(
    val id: String,
    val title: String = "",
    val narration: String = "",
    val code: String = "",
)
