package com.altatix.manim.process

import kotlinx.coroutines.channels.Channel

/** Sends each line to [lines] as an stdout [ProcessLine]. */
internal class SendStdout(
  private val lines: Channel<ProcessLine>,
) : suspend (String) -> Unit {
  override suspend fun invoke(text: String) {
    lines.send(ProcessLine(false, text))
  }
}
