/*
 * Holds the command arguments, working directory, environment and timeout that describe one
 * process run.
 */
package com.altatix.manim.process

import java.nio.file.Path
import kotlin.time.Duration

data class ProcessSpec(
    val command: List<String>,
    val directory: Path,
    val environment: Map<String, String>,
    val timeout: Duration,
)
