// Stand-in for the host's chat framework (com.altatix.ai.agent), which no registry serves.
package com.altatix.ai.agent

/** A tool an agent can be given. [readOnly] is false for a tool that changes the person's files. */
interface AgentTool {
    val name: String
    val readOnly: Boolean get() = true
}
