package com.altatix.manim.render

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Time limits for rendering and checking, and how many videos and stills to keep. */
data class RenderLimits(
    val render: Duration = 5.toDuration(DurationUnit.MINUTES),
    val check: Duration = 30.toDuration(DurationUnit.SECONDS),
    val keepVideos: Int = 60,
    val keepStills: Int = 20,
)
