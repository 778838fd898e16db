package com.altatix.manim.render

import com.altatix.manim.process.ProcessLine

// Feeds each line of a render's output, with its stream, to the reading that reports progress.
internal class ReadRenderLine(
    private val reading: LocalManimRenderer.Reading,
    private val onProgress: suspend (RenderProgress) -> Unit,
) : suspend (ProcessLine) -> Unit {
    override suspend fun invoke(line: ProcessLine) {
        reading.take(line.text, line.error, onProgress)
    }
}
