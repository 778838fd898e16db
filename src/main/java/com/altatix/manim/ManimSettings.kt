package com.altatix.manim

import com.altatix.manim.render.RenderQuality

/**
 * Durable user preferences that aren't part of any one conversation: currently just which
 * [RenderQuality] preset rendering starts from.
 */
data class ManimSettings(
    val quality: RenderQuality = RenderQuality.DRAFT,
)
