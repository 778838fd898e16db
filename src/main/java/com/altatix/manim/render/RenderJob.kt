package com.altatix.manim.render

import java.nio.file.Path

// The paths used by one render job: its directory, the staged scene, output, temp and home.
data class RenderJob(
    val id: String,
    val dir: Path,
    val scene: Path,
    val out: Path,
    val tmp: Path,
    val home: Path,
)
