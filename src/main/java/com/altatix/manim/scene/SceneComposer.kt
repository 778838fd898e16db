package com.altatix.manim.scene

import com.altatix.manim.ManimJson

/**
 * Turns a structured [ManimScene] into one explainable scene plus a [SourceMap]. A beat with
 * no code gets a `pass` body, and the explain-kit import is always emitted.
 */
object SceneComposer {

    /** The indentation of statements inside the scene class body and `BEATS` entries. */
    private const val BODY = "        "

    /** Compose [scene] into explainable source and its source map. */
    fun compose(scene: ManimScene): ComposedScene {
        val lines = mutableListOf<String>()
        val regions = mutableListOf<SourceMap.Region>()

        fun region(code: List<String>, beat: String?, helper: Boolean, indent: String) {
            if (code.isEmpty()) return
            regions.add(
                SourceMap.Region(
                    first = lines.size + 1,
                    last = lines.size + code.size,
                    beat = beat,
                    helpers = helper,
                ),
            )
            code.forEach { lines.add(if (it.isBlank()) "" else indent + it) }
        }

        lines.add("from manimlib import *")
        lines.add("from explain_kit import *")
        lines.add("")

        clean(scene.helpers).takeIf { it.isNotEmpty() }?.let {
            lines.add("")
            region(it, beat = null, helper = true, indent = "")
        }

        lines.add("")
        lines.add("")
        lines.add("class ${ManimScene.CLASS_NAME}(BeatScene):")
        lines.add("    BEATS = [")
        for (beat in scene.beats) {
            lines.add("        (${literal(beat.id)}, ${literal(beat.title)}, ${literal(beat.narration)}),")
        }
        lines.add("    ]")

        for (beat in scene.beats) {
            lines.add("")
            lines.add("    def beat_${beat.id}(self):")
            val code = clean(beat.code)
            if (code.isEmpty()) {
                lines.add("        pass")
            } else {
                region(code, beat.id, helper = false, indent = BODY)
            }
        }
        return ComposedScene(source = lines.joinToString("\n", postfix = "\n"), map = SourceMap(regions))
    }

    /**
     * Normalize [code] to unindented lines. Tabs in leading whitespace are expanded to four
     * spaces and the common indent is removed; trailing whitespace and leading/trailing empty
     * lines are dropped.
     */
    internal fun clean(code: String): List<String> {
        if (code.isBlank()) return emptyList()
        val normalized = code.replace("\r\n", "\n")
            .lines()
            .joinToString("\n") { line ->
                val indent = line.takeWhile { it == ' ' || it == '\t' }
                indent.replace("\t", "    ") + line.substring(indent.length)
            }
        return normalized.trimIndent().lines()
            .map { it.trimEnd() }
            .dropWhile { it.isEmpty() }
            .dropLastWhile { it.isEmpty() }
    }

    /** [text] as a Python string literal. */
    internal fun literal(text: String): String = ManimJson.write(text)
}
