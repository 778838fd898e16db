/*
 * A chat-agent tool that reads a whole scene from the "scene" argument, checks it with the
 * studio's renderer, and stores the scene and its problems in the current conversation's state.
 * The reply gives the beat count and the check verdict, and its hint points the model to
 * preview_scene when there are no problems or to edit_scene when there are.
 */
package com.altatix.manim.chat.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.manim.ManimStudio
import com.altatix.manim.chat.SceneText
import com.altatix.manim.scene.ManimScene
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

/** Writes the scene into the conversation's state, and answers whether it checks clean. */
class WriteSceneTool(private val manim: () -> ManimStudio) : AiTool {
  override val name: String = "write_scene"

  override val title: String = "Writing the scene"

  override val description: String =
    "Replace the scene with a whole one: JSON {\"title\", \"summary\", \"helpers\", \"beats\": [{\"id\", \"title\", \"narration\", \"code\"}]}. " +
      "Answers whether it checks clean (syntax, what a scene may do), with every problem by beat and line."

  override val parameters: JsonObjectSchema =
    JsonObjectSchema.builder()
      .addStringProperty("scene", "The whole scene as JSON.")
      .required("scene")
      .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    val id = ChatTools.conversation(context)
    val scene = ChatTools.read(args, "scene", object : TypeReference<ManimScene>() {}, "a scene")
    // The studio comes from the supplier on each call, not once when the tool is built.
    val service = manim()
    // The check runs before storing, so the saved state holds the same problems the reply reports;
    // a scene with problems is still stored.
    val problems = service.renderer.check(scene)
    // The change lambda returns a pair of the new state and a result, and here the result is Unit.
    service.chats.change(id) { state -> state.changed(scene, problems) to Unit }

    // The noun follows the count, so 1 gives "1 beat" and 3 gives "3 beats".
    val reply =
      "Wrote the scene: ${scene.beats.size} " +
        "${if (scene.beats.size == 1) "beat" else "beats"}. ${SceneText.verdict(problems)}"
    return ToolResult(
      content = reply,
      display = scene.title.ifBlank { "Scene" } + " · " + scene.beats.size + " beats",
      hint = if (problems.isEmpty()) "preview_scene to run it." else "fix every problem with edit_scene.",
    )
  }
}
