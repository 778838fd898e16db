/*
 * Wraps LocalProcesses.end for one process as a coroutine block, so it can be passed straight to
 * withContext.
 */
package com.altatix.manim.process

import kotlinx.coroutines.CoroutineScope

/** Ends the process and every descendant. */
internal class EndProcess(
  private val processes: LocalProcesses,
  private val process: Process,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    processes.end(process)
  }
}
