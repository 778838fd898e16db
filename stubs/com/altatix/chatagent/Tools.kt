// Stand-in for the host's chat framework (com.altatix.chatagent), which no registry serves.
package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import java.util.UUID
import tools.jackson.databind.JsonNode

/** A tool the model calls with JSON arguments. */
interface AiTool : AgentTool {
    override val name: String
    val title: String
    val description: String
    val parameters: JsonObjectSchema
    val timeoutMillis: Long get() = 60_000

    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}

/** Whether the tool changes the person's files. */
val AgentTool.writes: Boolean get() = !readOnly

/** How the chat shows a call of the tool: "act" for one that changes things, else "read". */
val AgentTool.kind: String get() = if (writes) "act" else "read"

/** Where a tool call comes from: its conversation, and the call's own id. */
data class ToolContext(
    val conversationId: String?,
    val callId: String = UUID.randomUUID().toString(),
)

/** What a tool answers: [content] for the model, [display] for the person, [hint] the model's next step. */
data class ToolResult(
    val content: String,
    val display: String,
    val hint: String? = null,
    val artifact: WidgetResponse? = null,
)

/** A tool call that failed, with what the model should do next. */
class ToolFailure(override val message: String, val hint: String) : Exception(message)

object Widgets {
    /** One widget a tool call. */
    fun id(context: ToolContext): String = "widget-${context.callId}"
}
