/*
 * A chat tool that parses a JSON array of edits and applies them to the conversation's current
 * scene through SceneEditor.apply. If the outcome is Refused, it becomes a ToolFailure that lists
 * each problem on its own line. If it is Applied, the renderer checks the new scene, and the scene
 * is saved into the chat state together with those problems. The reply's hint points to
 * preview_scene when no problems remain and back to edit_scene otherwise.
 */
package com.altatix.manim.chat.tool

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.manim.ManimStudio
import com.altatix.manim.chat.SceneText
import com.altatix.manim.scene.edit.EditOutcome
import com.altatix.manim.scene.edit.SceneEdit
import com.altatix.manim.scene.edit.SceneEditor
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

/**
 * Changes the scene with a list of edits, checks the result, and stores the scene with its
 * problems. A refused list applies nothing.
 */
internal class EditSceneTool(private val manim: () -> ManimStudio) : AiTool {
  override val name = "edit_scene"
  override val title = "Changing the scene"
  override val description = "Change the scene with a JSON array of edits, each with an op: replace_in_beat " +
    "{id, find, replace, field: code|narration|title} (exact text that occurs once), set_beat {beat} " +
    "(replace the beat with that id, or add it at the end), insert_beat {at, beat}, remove_beat {id}, " +
    "move_beat {id, to}, set_helpers {code}, replace_in_helpers {find, replace}, set_heading {title, summary}. " +
    "Beats count from 1. Answers whether the scene checks clean, with every problem."
  override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
    .addStringProperty("edits", "A JSON array of edits.")
    .required("edits")
    .build()

  override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
    val conversation = ChatTools.conversation(context)
    val edits = ChatTools.read(args, "edits", object : TypeReference<List<SceneEdit>>() {}, "a list of edits")
    // The studio is obtained by calling the supplied function on each call, not once when the tool
    // is built.
    val service = manim()
    val scene = service.chats.state(conversation).scene
      ?: throw ToolFailure(
        message = "There is no scene to change yet.",
        hint = "write it with write_scene.",
      )

    when (val outcome = SceneEditor.apply(scene, edits)) {
      is EditOutcome.Refused -> throw ToolFailure(
        message = "Not applied: nothing changed.\n" + outcome.problems.joinToString("\n") { "- $it" },
        hint = "read the scene with read_scene and fix the edits.",
      )
      is EditOutcome.Applied -> {
        val updated = outcome.scene
        // Checking happens before storing, so the saved problems always describe the saved scene.
        val problems = service.renderer.check(updated)
        // The new scene and its problems go into a single state change, which yields Unit as its
        // side value.
        service.chats.change(conversation) { state -> state.changed(updated, problems) to Unit }

        // Since the outcome is Applied, every requested edit took effect, so the count is the list
        // size: one edit reads "Applied 1 edit.", three read "Applied 3 edits."
        val count = edits.size
        return ToolResult(
          content = "Applied $count ${if (count == 1) "edit" else "edits"}. " + SceneText.verdict(problems),
          display = "Changed the scene (${count} ${if (count == 1) "edit" else "edits"})",
          hint = if (problems.isEmpty()) "preview_scene to run it." else "fix every problem with edit_scene.",
        )
      }
    }
  }
}
