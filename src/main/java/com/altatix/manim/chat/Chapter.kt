/*
 * A titled span with an id, bounded by start and end values.
 */
package com.altatix.manim.chat

data class Chapter(
    val id: String,
    val title: String,
    val start: Double,
    val end: Double,
)
