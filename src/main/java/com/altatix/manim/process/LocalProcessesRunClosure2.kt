package com.altatix.manim.process

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Reads the output of a started [process], hands each line to [onLine] and waits for it to end. */
internal class LocalProcessesRunClosure2(
    private val spec: ProcessSpec,
    private val process: Process,
    private val onLine: suspend (ProcessLine) -> Unit,
    private val receiver: LocalProcesses,
) : suspend (CoroutineScope) -> ProcessOutcome {

    override suspend fun invoke(scope: CoroutineScope): ProcessOutcome {
        // Lines from both streams, buffered between the readers and onLine.
        val lines = Channel<ProcessLine>(256)
        val readerStdout =
            scope.launch(Dispatchers.IO) { LineSplitter.read(process.inputStream, LocalProcessesRunOutClosure2x1x1(lines)) }
        val readerStderr =
            scope.launch(Dispatchers.IO, block = LocalProcessesRunErrClosure2x1(process, lines))
        scope.launch(block = LocalProcessesRunClosure2x1(readerStdout, readerStderr, lines))
        val consumer = scope.launch { for (line in lines) onLine(line) }

        val ended =
            try {
                withTimeoutOrNull(spec.timeout, LocalProcessesRunEndedClosure2x1(process))
            } catch (cancelled: CancellationException) {
                // The caller cancelled us: the clean-up runs non-cancellable so it still completes.
                withContext(Dispatchers.IO + NonCancellable, LocalProcessesRunEndedClosure2x2(receiver, process))
                throw cancelled
            }
        if (ended == null) {
            // Timed out before the process exited.
            withContext(Dispatchers.IO, LocalProcessesRunClosure2x2(receiver, process))
        }
        consumer.join()
        return if (ended == null) ProcessOutcome(exit = null, timedOut = true) else ProcessOutcome(exit = process.exitValue())
    }
}
