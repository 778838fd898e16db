package com.altatix.manim.process

import java.io.InputStream

/**
 * Splits raw process output into display-friendly lines: carriage-return progress refreshes
 * become discrete lines and stray ANSI colour/cursor escapes are stripped.
 */
internal object LineSplitter {

    private val ANSI = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]")

    /** [text] with ANSI escapes removed and trailing whitespace trimmed. */
    fun clean(text: String): String = text.replace(ANSI, "").trimEnd()

    /** Streams [stream] to completion as cleaned, non-blank lines via [onLine]. */
    suspend fun read(stream: InputStream, onLine: suspend (String) -> Unit) {
        stream.reader(Charsets.UTF_8).use { reader ->
            val buffer = CharArray(8 * 1024)
            val line = StringBuilder()

            while (true) {
                val n = reader.read(buffer)
                if (n < 0) break
                for (i in 0 until n) {
                    when (val c = buffer[i]) {
                        '\n', '\r' -> emit(line, onLine)
                        else -> line.append(c)
                    }
                }
            }
            emit(line, onLine)
        }
    }

    /** Passes the cleaned contents of [line] to [onLine] unless blank, then resets [line]. */
    private suspend fun emit(line: StringBuilder, onLine: suspend (String) -> Unit) {
        val cleaned = clean(line.toString())
        line.setLength(0)
        if (cleaned.isNotBlank()) onLine(cleaned)
    }
}
