package com.altatix.manim.process

/**
 * How one process ended. [exit] is null when it was terminated on [timedOut] rather than exited on its
 * own.
 */
data class ProcessOutcome(val exit: Int?, val timedOut: Boolean = false) {

    /** Whether the process ran to completion and returned exit code 0. */
    val succeeded: Boolean
        get() = exit == 0
}
