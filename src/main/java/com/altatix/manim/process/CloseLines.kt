/*
 * Ends the shared line channel for ReadAndWait.
 */
package com.altatix.manim.process

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/** Closes [lines] after both pump jobs finish. */
internal class CloseLines(
  private val out: Job,
  private val err: Job,
  private val lines: Channel<ProcessLine>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    out.join()
    err.join()
    // Closing only after both joins lets the consumer's loop finish once every line from both
    // readers has been sent.
    lines.close()
  }
}
