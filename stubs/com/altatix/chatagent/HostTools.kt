// Stand-in for the host's chat framework (com.altatix.chatagent), which no registry serves.
package com.altatix.chatagent

import com.altatix.ai.session.SessionSkill
import com.altatix.client.response.WidgetResponse
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

private fun strings(args: JsonNode, field: String): List<String> =
    (args[field]?.takeIf { it.isArray }?.toList() ?: emptyList()).map { it.asString() }

/** Answers the playbooks asked for by id. */
class RequestSkillsTool(private val skills: List<SessionSkill>) : AiTool {
    override val name = "request_skills"
    override val title = "Reading a playbook"
    override val description = "Read playbooks by id: " + skills.joinToString { it.id } + "."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addProperty("ids", JsonArraySchema.builder().items(JsonStringSchema()).build())
        .required("ids")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val ids = strings(args, "ids")
        val asked = skills.filter { it.id in ids }
        if (asked.isEmpty()) throw ToolFailure("No playbook has those ids.", "use one of: ${skills.joinToString { it.id }}.")
        return ToolResult(asked.joinToString("\n\n") { "# ${it.title}\n${it.body}" }, "Read ${asked.joinToString { it.id }}")
    }
}

/** Puts a question with its choices in the chat. */
class ShowChoicesTool : AiTool {
    override val name = "show_choices"
    override val title = "Asking"
    override val description = "Ask the person one short question with 3 to 5 choices."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("question", "The question.")
        .addProperty("choices", JsonArraySchema.builder().items(JsonStringSchema()).build())
        .required("question", "choices")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val question = args["question"]?.asString().orEmpty()
        val choices = strings(args, "choices")
        if (question.isBlank() || choices.isEmpty()) throw ToolFailure("A question and its choices are needed.", "send both.")
        return ToolResult(
            "Asked: $question",
            question,
            artifact = WidgetResponse(Widgets.id(context), "choices", question, mapOf("choices" to choices)),
        )
    }
}

/** Finds the agent's tools by name or alias. */
class SearchToolsTool(private val agent: () -> Agent) : AiTool {
    override val name = "search_tools"
    override val title = "Finding a tool"
    override val description = "Find a tool by its name, or by what it does in a few words."
    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("query", "A tool's name, or what you need.")
        .required("query")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val query = args["query"]?.asString().orEmpty()
        val found = agent().discovery?.search(query).orEmpty()
        if (found.isEmpty()) return ToolResult("No tool fits \"$query\".", "Found no tool")
        return ToolResult("Yours from the next step: ${found.joinToString { it.name }}.", "Found ${found.size} tools")
    }
}
