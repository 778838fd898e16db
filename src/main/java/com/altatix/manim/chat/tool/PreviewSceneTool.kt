/*
 * Runs the conversation's stored scene as a quick draft still render and reports what played. The
 * call reads the scene from chat state, renders up to an optional beat count, and writes the
 * outcome back into that state before building the reply. A failed or refused render raises a
 * ToolFailure carrying the report; a success returns it with a hint naming the next tool.
 */
package com.altatix.manim.chat.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.manim.ManimStudio
import com.altatix.manim.chat.SceneText
import com.altatix.manim.render.RenderQuality
import com.altatix.manim.render.RenderRequest
import com.altatix.manim.render.RenderResult
import com.altatix.manim.scene.ManimScene
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * The studio is obtained through the supplier on each call, not at construction.
 */
class PreviewSceneTool(private val manim: () -> ManimStudio) : AiTool {
    override val name = "preview_scene"
    override val title = "Running the scene"
    override val description =
        "Run the scene's code in manim (animations skipped: seconds, not minutes) and get what played: errors by beat and line, and at each beat's end what is on screen where, with layout problems (past the frame, texts over each other, covering the caption). `through` previews only the first that many beats; leave it out to preview them all, which show_video needs."
    override val parameters =
        JsonObjectSchema
            .builder()
            .addIntegerProperty("through", "Preview only the first this many beats; leave out for all.")
            .build()
    override val timeoutMillis = 600_000L

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        val conversation = ChatTools.conversation(context)
        // A missing or non-numeric `through` becomes 0, which previews every beat.
        val through = args["through"]?.let { value -> if (value.isNumber) value.asInt().coerceAtLeast(0) else 0 } ?: 0
        val service = manim()
        val chats = service.chats
        val scene: ManimScene =
            chats.state(conversation).scene
                ?: throw ToolFailure(message = "There is no scene yet.", hint = "write it with write_scene.")
        val result = service.renderer.render(RenderRequest(scene, RenderQuality.DRAFT, still = true, through = through))
        // Only a successful render carries layout problems; otherwise this is empty.
        val problems = (result as? RenderResult.Rendered)?.layout.orEmpty()
        // Apply the result only if the stored scene is still the one that was previewed.
        val scoped = through in 1 until scene.beats.size
        chats.change(conversation) { state ->
            if (state.scene != scene) {
                // The lambda pairs the new state with a result; here the state stays as is because
                // the scene was replaced during the render.
                state to Unit
            } else {
                // A partial successful preview keeps earlier problems and the previewed flag, but
                // a failure or refusal records its problems even when partial.
                when (result) {
                    is RenderResult.Rendered ->
                        // Only a preview of every beat clears the problems and marks the whole scene as checked.
                        if (scoped) state to Unit else state.copy(problems = emptyList(), previewed = true) to Unit
                    is RenderResult.Failed -> state.copy(problems = result.problems, previewed = false) to Unit
                    is RenderResult.Refused -> state.copy(problems = result.problems, previewed = false) to Unit
                }
            }
        }
        // A through of 9 on 5 beats reports 5 beats.
        val text = SceneText.render(result, if (scoped) through else scene.beats.size)
        if (result !is RenderResult.Rendered) {
            // Thrown after the state change, so the failure's problems are already stored.
            throw ToolFailure(message = text, hint = "fix it with edit_scene, then preview_scene again.")
        }
        return ToolResult(
            content = text,
            display = "Played ${result.beats.size} beats" +
                if (problems.isEmpty()) {
                    ""
                } else {
                    ", ${problems.size} layout ${
                        if (problems.size == 1) {
                            "issue"
                        } else {
                            "issues"
                        }
                    }"
                },
            hint =
                when {
                    // Layout problems take precedence over a partial preview in the hint.
                    problems.isNotEmpty() ->
                        "fix the layout problems with edit_scene and preview again; then show_video."
                    scoped -> "preview the whole scene (no through) before show_video."
                    else -> "show_video to make the video the person watches."
                },
        )
    }
}
