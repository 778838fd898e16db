package com.altatix.manim.chat

import com.altatix.manim.render.RenderQuality
import com.altatix.manim.scene.ManimScene
import com.altatix.manim.scene.SceneProblem
import java.time.Instant

/** One rendered version of a scene. */
data class ChatSceneVersion(
    val number: Int,
    val scene: ManimScene,
    val job: String,
    val seconds: Double,
    val quality: RenderQuality,
    val chapters: List<Chapter> = emptyList(),
    val layout: List<SceneProblem> = emptyList(),
    val at: Instant = Instant.now(),
)
