/*
 * Turns one line of runner output into a typed RunnerEvent, or null when the line is not a
 * protocol message. read checks the MARK prefix, parses the rest as JSON with the shared ManimJson
 * mapper and requires a JSON object. event then picks a RunnerEvent by the "event" field, and list
 * and problems decode the optional array fields. Parse and mapping failures are swallowed and give
 * null, so callers only receive events that decoded fully.
 */
package com.altatix.manim.render.protocol

import com.altatix.manim.ManimJson
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

object RunnerProtocol {

    const val MARK: String = "@@manim "

    fun read(line: String): RunnerEvent? {
        if (!line.startsWith(MARK)) {
            return null
        }

        // Only the text after the prefix is parsed; malformed JSON becomes null instead of an
        // exception.
        val tree: JsonNode? = runCatching { ManimJson.mapper.readTree(line.substring(MARK.length)) }.getOrNull()
        if (tree == null || !tree.isObject()) {
            return null
        }

        // A second runCatching catches mapping errors, such as an "error" payload that does not
        // fit PythonError.
        return runCatching { event(tree) }.getOrNull()
    }

    private fun event(node: JsonNode): RunnerEvent? {
        // Missing scalar fields fall back to "", 0 or 0.0 rather than failing, and an unknown
        // event name falls through to the null below.
        when (node.path("event").asString("")) {
            "beat" -> return RunnerEvent.BeatStarted(
                id = node.path("id").asString(""),
                index = node.path("index").asInt(0),
                title = node.path("title").asString(""),
                start = node.path("start").asDouble(0.0),
                plays = node.path("plays").asInt(0),
            )

            "beat_end" -> return RunnerEvent.BeatEnded(
                BeatReport(
                    id = node.path("id").asString(""),
                    index = node.path("index").asInt(0),
                    end = node.path("end").asDouble(0.0),
                    plays = node.path("plays").asInt(0),
                    onScreen = list(node, "on_screen", object : TypeReference<List<OnScreen>>() {}),
                    issues = list(node, "issues", object : TypeReference<List<LayoutIssue>>() {}),
                    folded = node.get("folded")
                        ?.takeIf { it.isObject() }
                        ?.let { ManimJson.mapper.treeToValue(it, object : TypeReference<Map<String, Int>>() {}) }
                        ?: emptyMap(),
                ),
            )

            "error" -> return RunnerEvent.Failed(ManimJson.mapper.treeToValue(node, PythonError::class.java))

            "checked" -> return RunnerEvent.Checked(problems(node))

            "refused" -> return RunnerEvent.Refused(problems(node))

            "written" -> return RunnerEvent.Written(
                file = node.path("file").asString(""),
                still = node.path("kind").asString("") == "still",
            )
        }

        return null
    }

    private fun problems(node: JsonNode): List<GuardProblem> =
        list(node, "problems", object : TypeReference<List<GuardProblem>>() {})

    /**
     * An absent or non-array field gives an empty list, so "issues": null yields emptyList().
     */
    private fun <T> list(node: JsonNode, field: String, type: TypeReference<List<T>>): List<T> {
        val value = node.get(field)

        return if (value != null && value.isArray()) ManimJson.mapper.treeToValue(value, type) else emptyList()
    }
}
