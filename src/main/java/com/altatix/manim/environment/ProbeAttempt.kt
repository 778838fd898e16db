package com.altatix.manim.environment

/**
 * One probe pass over a single Python command, kept as part of the diagnostic trail of a discovery run.
 */
public data class ProbeAttempt(
    val source: String,
    val python: String,
    val ok: Boolean,
    val note: String,
)
