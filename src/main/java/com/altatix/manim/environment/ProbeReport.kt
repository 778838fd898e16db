package com.altatix.manim.environment

/**
 * Result of a discovery run: either a usable [environment] (and [ready] is true) or a diagnostic
 * trail in [tried].
 */
public data class ProbeReport(
    val environment: ManimEnvironment?,
    val tried: List<ProbeAttempt>,
    /** Ready-to-run commands offering to fix whatever discovery fell back past or couldn't resolve. */
    val fixes: List<String>,
) {
    public val ready: Boolean get() = environment != null
}
