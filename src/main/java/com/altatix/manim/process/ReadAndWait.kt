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
internal class ReadAndWait(
    private val spec: ProcessSpec,
    private val process: Process,
    private val onLine: suspend (ProcessLine) -> Unit,
    private val processes: LocalProcesses,
) : suspend (CoroutineScope) -> ProcessOutcome {

    override suspend fun invoke(scope: CoroutineScope): ProcessOutcome {
        // Lines from both streams, buffered between the readers and onLine.
        val lines = Channel<ProcessLine>(256)
        val readerStdout =
            scope.launch(Dispatchers.IO) { LineSplitter.read(process.inputStream, SendStdout(lines)) }
        val readerStderr =
            scope.launch(Dispatchers.IO, block = ReadStderr(process, lines))
        scope.launch(block = CloseLines(readerStdout, readerStderr, lines))
        val consumer = scope.launch { for (line in lines) onLine(line) }

        val ended =
            try {
                withTimeoutOrNull(spec.timeout, AwaitExit(process))
            } catch (cancelled: CancellationException) {
                // The caller cancelled us: the clean-up runs non-cancellable so it still completes.
                withContext(Dispatchers.IO + NonCancellable, EndProcess(processes, process))
                throw cancelled
            }
        if (ended == null) {
            // Timed out before the process exited.
            withContext(Dispatchers.IO, EndProcess(processes, process))
        }
        consumer.join()
        return if (ended == null) ProcessOutcome(exit = null, timedOut = true) else ProcessOutcome(exit = process.exitValue())
    }
}
