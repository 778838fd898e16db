package com.altatix.manim

/** An error carrying a status code alongside its message. */
class ManimException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
