package com.altatix.manim.render

import com.altatix.manim.process.ProcessLine
import com.altatix.manim.render.protocol.GuardProblem
import com.altatix.manim.render.protocol.RunnerEvent
import com.altatix.manim.render.protocol.RunnerProtocol
import java.util.concurrent.atomic.AtomicReference

// Read one line of the check's output. A Checked event records the guard problems; a line that is
// not a protocol event is kept as log text when meaningful; other events are ignored.
internal class ReadCheckLine(
    private val checked: AtomicReference<List<GuardProblem>?>,
    private val log: MutableList<String>,
) : suspend (ProcessLine) -> Unit {
    override suspend fun invoke(line: ProcessLine) {
        when (val event = RunnerProtocol.read(line.text)) {
            is RunnerEvent.Checked -> checked.set(event.problems)
            null -> if (RenderLog.meaningful(line.text)) log += line.text
            else -> Unit
        }
    }
}
