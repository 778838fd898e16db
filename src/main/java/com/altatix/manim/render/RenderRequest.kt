package com.altatix.manim.render

import com.altatix.manim.scene.ManimScene

/**
 * What to render: a [scene] rendered at [quality] (or a single [still] frame), optionally limited [through] a beat index.
 */
data class RenderRequest(
  val scene: ManimScene,
  val quality: RenderQuality = RenderQuality.DRAFT,
  val still: Boolean = false,
  val through: Int = 0,
)
