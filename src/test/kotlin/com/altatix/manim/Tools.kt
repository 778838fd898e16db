package com.altatix.manim

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.manim.chat.ManimAgent

/** Calls one of the agent's tools as the model's call would. */
suspend fun ManimAgent.call(conversation: String, tool: String, args: Map<String, Any?> = emptyMap()): ToolResult =
    tools.tools.filterIsInstance<AiTool>().first { it.name == tool }
        .call(ManimJson.mapper.valueToTree(args), ToolContext(conversation))
