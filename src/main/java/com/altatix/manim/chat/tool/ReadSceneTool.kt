/*
 * Returns the current conversation's scene as text, whole or one beat, for the chat agent. Each
 * call fetches chat state through the ManimStudio supplier and formats it with SceneText. With no
 * scene it returns a normal result and a hint, while an unknown beat throws a failure naming the
 * valid ids.
 */
package com.altatix.manim.chat.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.manim.ManimStudio
import com.altatix.manim.chat.SceneText
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** The scene as it now is, with line numbers per beat. Optional `beat` reads just one. */
internal class ReadSceneTool(
  private val manim: () -> ManimStudio,
) : AiTool {
  override val name = "read_scene"
  override val title = "Reading the scene"
  override val description =
    "The scene as it now is, with line numbers per beat (the numbers problems are told by). " +
      "Give `beat` to read one beat."
  override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
    .addStringProperty("beat", "A beat's id, to read only it.")
    .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    // The supplier is invoked on every call, so the state read is whatever the context's
    // conversation holds at that moment.
    val state = manim().chats.state(ChatTools.conversation(context))
    val scene = state.scene
      ?: return ToolResult("There is no scene yet.", "No scene yet", hint = "write it with write_scene.")
    // Only a string counts, so a numeric, blank or whitespace-only beat falls back to reading the
    // whole scene.
    val id = args["beat"]?.takeIf(JsonNode::isString)?.asString()?.trim()?.ifEmpty { null }
    if (id == null) {
      return ToolResult(
        "The scene, ${scene.beats.size} beats:\n${SceneText.scene(scene)}",
        "Read the scene",
      )
    }
    val text = SceneText.beat(scene, id) ?: throw ToolFailure(
      "There is no beat \"$id\".",
      "use one of: ${scene.beats.joinToString { it.id }}.",
    )
    return ToolResult(text, "Read beat $id")
  }
}
