/*
 * Runs a ProcessSpec, passing ProcessLine values to the suspending onLine callback and returning a
 * ProcessOutcome.
 */
package com.altatix.manim.process

interface Processes {
    suspend fun run(spec: ProcessSpec, onLine: suspend (ProcessLine) -> Unit): ProcessOutcome
}
