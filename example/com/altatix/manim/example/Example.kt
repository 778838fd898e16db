/*
 * Runs one command of the Manim module per invocation against `~/.altatix-manim`, as the chat app
 * would. It builds one ManimService there and a ManimAgent whose supplier returns that service,
 * then dispatches on the first argument. `call` goes through the agent's tools, the other commands
 * go straight to the service, and results print as text or JSON.
 */
package com.altatix.manim.example

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.manim.ManimService
import com.altatix.manim.ManimSettings
import com.altatix.manim.chat.ManimAgent
import com.altatix.manim.render.RenderQuality
import java.nio.file.Paths
import kotlin.system.exitProcess
import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/**
 * Does what the chat app does with the module, one command a run, on the home folder
 * `~/.altatix-manim`: prompt | call <conversation> <tool> [json] | videos | video <job> |
 * delete <conversation> | probe | install | quality <draft|medium|high>.
 */
suspend fun main(args: Array<String>) {
    val json = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()
    val service = ManimService(Paths.get(System.getProperty("user.home"), ".altatix-manim"))
    val agent = ManimAgent(emptyList()) { service }
    fun usage(): Nothing {
        System.err.println("usage: prompt | call <conversation> <tool> [json] | videos | video <job> | delete <conversation> | probe | install | quality <draft|medium|high>")
        exitProcess(2)
    }
    // A missing argument, such as `video` with no job, goes to usage and exits with code 2 instead
    // of failing on an index.
    fun arg(at: Int): String = args.getOrNull(at) ?: usage()
    when (arg(0)) {
        "prompt" -> {
            // Probing first fills in the service's environment, which is null until a probe, so
            // the prompt reflects what was found.
            service.probe()
            println(agent.prompt(emptySet(), true))
            println("\nTools: " + agent.offered(emptySet(), true).joinToString { it.name })
        }
        "call" -> {
            // A name that matches no AiTool exits with code 2, and arg(2) itself exits if the tool
            // name is absent.
            val tool = agent.tools.tools.filterIsInstance<AiTool>().firstOrNull { it.name == arg(2) }
                ?: run { System.err.println("No tool ${arg(2)}."); exitProcess(2) }
            try {
                // The optional fourth argument holds the JSON arguments; without it the tool gets
                // an empty object.
                val result = tool.call(json.readTree(args.getOrNull(3) ?: "{}"), ToolContext(arg(1)))
                println(result.content)
                println("\n[${result.display}]" + (result.hint?.let { " next: $it" } ?: ""))
                result.artifact?.let { println(json.writeValueAsString(it.data)) }
            } catch (failure: ToolFailure) {
                println("Failed: ${failure.message}\nHint: ${failure.hint}")
                exitProcess(1)
            }
        }
        "videos" -> for (video in service.videos()) {
            println(json.writeValueAsString(video))
            println("  chapters: " + json.writeValueAsString(service.chats.state(video.conversation).versions.last().chapters))
        }
        "video" -> println(service.video(arg(1)) ?: "No video ${arg(1)}.")
        "delete" -> service.delete(arg(1)).also { println("Deleted ${arg(1)}.") }
        "probe" -> println(json.writerWithDefaultPrettyPrinter().writeValueAsString(service.probe()))
        "install" -> println(json.writerWithDefaultPrettyPrinter().writeValueAsString(service.install { println(it.text) }))
        "quality" -> println("Saved: " + json.writeValueAsString(service.settings.save(ManimSettings(RenderQuality.of(arg(1))))))
        else -> usage()
    }
    // Reached only when a command returns normally, because every exitProcess path ends the run
    // before this line.
    agent.close()
}
