/*
 * Renders the chat's current scene as a video and hands it to the chat as a widget, or shows the
 * last video again when nothing has changed. `call` reads the chat's state from the studio that
 * the constructor's function supplies, picks a quality, checks that the scene may be rendered,
 * renders it and records a new version through `chats.change`. `shown` turns that version into the
 * message, label and widget the chat receives. A failed or refused render puts its problems back
 * on the scene and throws a ToolFailure that names the next steps.
 */
package com.altatix.manim.chat.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.client.response.WidgetResponse
import com.altatix.manim.ManimStudio
import com.altatix.manim.chat.ChatSceneVersion
import com.altatix.manim.chat.SceneText
import com.altatix.manim.render.RenderQuality
import com.altatix.manim.render.RenderRequest
import com.altatix.manim.render.RenderResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Render the scene and put the video in the chat.
 *
 * The tool refuses scenes with problems and scenes the preview has not
 * played whole since they last changed.
 */
class ShowVideoTool(
    private val manim: () -> ManimStudio,
) : AiTool {

    override val name: String = "show_video"

    override val title: String = "Rendering the video"

    override val description: String =
        "Render the scene as a video and put it in the chat, where the person " +
            "watches it. Call it after preview_scene played every beat. " +
            "`quality`: draft (480p), medium (720p) or high (1080p), only when " +
            "the person asks for one in the chat; left out, the video is " +
            "rendered at the quality the person chose in Settings."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addEnumProperty(
            "quality",
            listOf("draft", "medium", "high"),
            "The video's quality, only when the person asks for one; " +
                "left out, their setting.",
        )
        .build()

    /**
     * Ten minutes, since rendering at high quality can take long.
     */
    override val timeoutMillis: Long = 600_000

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val chatId = ChatTools.conversation(context)
        val studio = manim()
        // The quality the person asked for in the chat; otherwise the one
        // chosen in Settings.
        val asked = args["quality"]?.takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }
        val quality = if (asked != null) RenderQuality.of(asked) else studio.settings.get().quality

        val state = studio.chats.state(chatId)
        val scene = state.scene
            ?: throw ToolFailure(
                "There is no scene yet.",
                "write it with write_scene, preview it, then show_video.",
            )

        // This scene's video at this quality is already made: show it again.
        val last = state.versions.lastOrNull()
        // Reuse needs both an unchanged scene and the same quality. If the last version is draft
        // and high is asked, the code falls through and renders again.
        if (!state.pending && last != null && last.quality == quality) {
            return shown(last, context, repeated = true)
        }

        // The problem and preview checks apply only to a pending scene. An unchanged scene asked
        // at a new quality goes straight to rendering.
        if (state.pending && state.problems.isNotEmpty()) {
            throw ToolFailure(
                "The scene has problems:\n${SceneText.problems(state.problems)}",
                "fix them with edit_scene, then preview_scene.",
            )
        }
        if (state.pending && !state.previewed) {
            throw ToolFailure(
                "The scene has not played whole since it last changed.",
                "preview_scene with no `through`, fix what it finds, then show_video.",
            )
        }

        // `scene` was read before rendering, so the chat's state may have changed by the time the
        // result comes back; the failure branch below checks for that.
        val result = studio.renderer.render(RenderRequest(scene = scene, quality = quality))
        if (result is RenderResult.Rendered) {
            // The version that `chats.change` returns is the one shown, so its number and layout
            // come from the stored record.
            val version = studio.chats.change(chatId, AddVersion(scene, result, quality))
            return shown(version, context, repeated = false)
        }

        // Failed and Refused both carry a problems list, which the scene keeps after a failed
        // render.
        val problems = if (result is RenderResult.Failed) {
            result.problems
        } else {
            (result as RenderResult.Refused).problems
        }
        // Keep the render's problems on the scene, which then has to be previewed again, unless it changed meanwhile.
        studio.chats.change(chatId) { state ->
            if (state.scene != scene) state to Unit else state.copy(problems = problems, previewed = false) to Unit
        }
        // The beat count is passed so the render's report can be read against the scene's beats.
        throw ToolFailure(
            "The video could not be made.\n${SceneText.render(result, scene.beats.size)}",
            "fix it with edit_scene, preview_scene, then show_video again.",
        )
    }

    /**
     * Builds the text the model reads, a short label, and the widget that the chat plays.
     * `repeated` changes only the first sentence.
     */
    private fun shown(version: ChatSceneVersion, context: ToolContext, repeated: Boolean): ToolResult {
        val scene = version.scene
        val number = version.number

        val message = buildString {
            append(
                if (repeated) "The video was already made of this scene: shown again. "
                else "The video is in the chat. ",
            )
            // For 12.34 seconds this writes "12.3 s". The label below rounds the same value to "12
            // s".
            append("Version $number: \"${scene.title}\", ${"%.1f".format(version.seconds)} s, ")
            append("${scene.beats.size} beats.")
            // Layout notes are added only when the version has some, each joined by "; ".
            if (version.layout.isNotEmpty()) {
                append("\nLaid out badly: ${version.layout.joinToString("; ")}")
            }
        }

        // For a blank title, version 3 and 12.34 seconds, this gives "Video · v3 · 12 s".
        val label = scene.title.ifBlank { "Video" } + " · v${version.number} · ${"%.0f".format(version.seconds)} s"

        // The widget data carries the render job, the conversation, each beat with its code, and
        // the layout notes as strings, so the chat can play the video and show its chapters.
        val artifact = WidgetResponse(
            id = Widgets.id(context),
            type = "manim_video",
            label = scene.title.ifBlank { "Video" },
            data = mapOf(
                "job" to version.job,
                "conversation" to context.conversationId,
                "version" to version.number,
                "summary" to scene.summary,
                "seconds" to version.seconds,
                "quality" to version.quality.id,
                "chapters" to version.chapters,
                "beats" to scene.beats.map { beat ->
                    mapOf(
                        "id" to beat.id,
                        "title" to beat.title,
                        "narration" to beat.narration,
                        "code" to beat.code,
                    )
                },
                "layout" to version.layout.map { it.toString() },
            ),
        )

        // The hint asks the model for a short answer about the video rather than a retelling of
        // every beat.
        return ToolResult(
            message,
            label,
            artifact = artifact,
            hint = "the video plays in the chat. Answer in a few sentences: " +
                "what it shows and what to watch for. Do not retell every beat.",
        )
    }
}
