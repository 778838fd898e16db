package com.altatix.manim.scene

/** A composed Manim source together with the [map] relating it back to the raw blocks. */
data class ComposedScene(val source: String, val map: SourceMap)
