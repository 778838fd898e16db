package com.altatix.manim.demo

import com.altatix.manim.chat.Chapter
import com.altatix.manim.render.RenderQuality

// What `install()` needs to turn a bundled clip into an animate-mode version: the clip's
// length, the quality it was rendered at, and its chapters.
internal data class DemoVideo(
    val seconds: Double,
    val quality: RenderQuality,
    val chapters: List<Chapter>,
)
