// Stand-in for the host's chat framework (com.altatix.chatagent), which no registry serves.
package com.altatix.chatagent

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.session.SessionSkill

/** An agent the chat runs: its instructions, tools and playbooks. */
interface Agent {
    val id: String
    val skills: List<SessionSkill>
    val tools: ToolRegistry
    val discovery: ToolDiscovery?
    val rounds: Int
    val instructions: String
    val skillMenu: SkillMenu

    /** The tools sent with a step. */
    fun offered(active: Set<String>, canEdit: Boolean): List<AgentTool>

    fun kind(tool: AgentTool): String = tool.kind

    /** The system prompt: the instructions, then the playbooks the agent can read. */
    fun prompt(active: Set<String>, canEdit: Boolean): String =
        instructions + "\n\n" + skillMenu.heading + "\n" + skillMenu.text +
            skills.joinToString("") { "\n- ${it.id}: ${it.title}" }
}

data class SkillMenu(val heading: String, val text: String)

class ToolRegistry(val tools: List<AgentTool>)

/** Which tools a step is sent: the [permanent] ones always, the others when found by name or alias. */
class ToolDiscovery(
    private val tools: List<AgentTool>,
    private val permanent: Set<String>,
    private val aliases: Map<String, List<String>>,
) : AutoCloseable {
    /** The tools, beside the permanent ones, whose name or alias holds a word of [query]. */
    fun search(query: String): List<AgentTool> {
        val words = query.lowercase().split(Regex("[^a-z0-9_]+")).filter { it.isNotEmpty() }
        return tools.filter { tool ->
            val names = listOf(tool.name) + aliases[tool.name].orEmpty()
            tool.name !in permanent && words.any { word -> names.any { word in it || it in word } }
        }
    }

    override fun close() = Unit
}
