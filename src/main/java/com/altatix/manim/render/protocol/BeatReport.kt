package com.altatix.manim.render.protocol

/** Report for one beat: its time span, what is on screen and its layout issues. */
data class BeatReport(
    val id: String = "",
    val index: Int = 0,
    val title: String = "",
    val start: Double = 0.0,
    val end: Double = 0.0,
    val plays: Int = 0,
    val onScreen: List<OnScreen> = emptyList(),
    val issues: List<LayoutIssue> = emptyList(),
    val folded: Map<String, Int> = emptyMap(),
)
