package com.altatix.manim.process

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/** Streams captured stderr into [lines] line by line with [LineSplitter]. */
internal class ReadStderr(
  private val process: Process,
  private val lines: Channel<ProcessLine>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    LineSplitter.read(process.errorStream) { lines.send(ProcessLine(true, it)) }
  }
}
