package com.altatix.manim.process

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * The [Processes] that starts a real child process with [ProcessBuilder].
 *
 * The child gets no inherited environment: its environment is cleared and set to
 * [ProcessSpec.environment], so it sees only what the caller passes.
 */
class LocalProcesses(private val grace: Long = 2_000) : Processes {
  override suspend fun run(spec: ProcessSpec, onLine: suspend (ProcessLine) -> Unit): ProcessOutcome {
    val process = withContext(Dispatchers.IO, StartProcess(spec))
    process.outputStream.close()
    return coroutineScope(ReadAndWait(spec, process, onLine, this))
  }

  /** Ends the process and every descendant, escalating to a forcible destroy after [grace] milliseconds. */
  internal fun end(process: Process) {
    // The descendants are captured before the parent is destroyed
    val family = process.descendants().use { it.toList() } + process.toHandle()
    family.forEach { it.destroy() }
    if (!process.waitFor(grace, TimeUnit.MILLISECONDS)) {
      family.forEach { it.destroyForcibly() }
    }
    process.waitFor(grace, TimeUnit.MILLISECONDS)
  }
}
