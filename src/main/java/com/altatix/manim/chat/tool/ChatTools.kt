package com.altatix.manim.chat.tool

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.manim.ManimJson
import tools.jackson.core.JacksonException
import tools.jackson.core.type.TypeReference
import tools.jackson.databind.JsonNode

/** What one tool call reads from the conversation that made it. */
object ChatTools {
  /** The conversation id a tool call carries, or a failure for the agent to read. */
  fun conversation(context: ToolContext): String = context.conversationId
    ?: throw ToolFailure(
      message = "This works only in a conversation with the Manim agent.",
      hint = "answer in words.",
    )

  /**
   * Reads one tool argument as `T`.
   *
   * The value may come as structured JSON or as a JSON string holding it; both are accepted.
   * A missing, wrongly typed, or malformed value is a [ToolFailure] for the agent to read.
   */
  fun <T> read(args: JsonNode, field: String, type: TypeReference<T>, what: String): T {
    val node = args[field]?.takeIf { !it.isNull() }
      ?: throw ToolFailure(
        message = "$field is required.",
        hint = "send $what as JSON, as the tool's description shows.",
      )
    val asStructure = if (node.isString) {
      try {
        ManimJson.mapper.readTree(node.asString())
      }
      catch (e: JacksonException) {
        throw ToolFailure(
          message = "$field is not JSON: ${e.originalMessage}",
          hint = "send $what as JSON.",
        )
      }
    }
    else {
      node
    }

    return try {
      ManimJson.mapper.readerFor(type).readValue(asStructure)
    }
    catch (e: JacksonException) {
      throw ToolFailure(
        message = "$field is not $what: ${e.originalMessage}",
        hint = "send $what as the tool's description shows.",
      )
    }
  }
}
