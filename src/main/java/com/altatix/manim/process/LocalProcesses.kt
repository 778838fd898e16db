package com.altatix.manim.process

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * The [Processes] that starts a real child process with [ProcessBuilder].
 *
 * The child gets no inherited environment: its environment is cleared and set to
 * [ProcessSpec.environment], so it sees only what the caller passes.
 */
internal class LocalProcesses : Processes {

    override suspend fun run(spec: ProcessSpec, onLine: suspend (ProcessLine) -> Unit): ProcessOutcome {
        val process = withContext(Dispatchers.IO, LocalProcessesRunProcessClosure(spec))

        return coroutineScope(LocalProcessesRunClosure2(spec, process, onLine, this))
    }
}
