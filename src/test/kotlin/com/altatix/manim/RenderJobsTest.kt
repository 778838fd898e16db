/*
 * Runs write_scene, preview_scene and show_video through the agent against a real ManimGL,
 * checking the answers the model would see. The tests cover the static problems reported by beat
 * and line, previews of some or all beats with layout reports, keeping a rendered version with one
 * chapter per beat, and a beat that fails with its line and a hint.
 */
package com.altatix.manim

import com.altatix.chatagent.ToolFailure
import com.altatix.manim.chat.ManimAgent
import com.altatix.manim.scene.Beat
import com.altatix.manim.scene.ManimScene
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** write_scene, preview_scene and show_video, through ManimGL. */
class RenderJobsTest {
    @TempDir lateinit var home: Path

    private val service by lazy { ManimService(home) }
    private val agent by lazy { ManimAgent(emptyList()) { service } }

    /**
     * The "far" beat moves its text to RIGHT * 8, past the frame, which produces the layout issue
     * checked at 721.
     */
    private val scene = ManimScene(
        "Client and server", "", "",
        listOf(
            Beat("meet", "Meet", "A client and a server.", "self.client = node(\"client\")\nself.client.shift(LEFT * 3)\nself.play(Write(self.client))"),
            Beat("far", "Far", "Something far away.", "far = Text(\"far away\").move_to(RIGHT * 8)\nself.play(FadeIn(far))"),
        ),
    )

    /**
     * Runs a suspending call and returns the ToolFailure it must throw.
     */
    private fun failure(block: suspend () -> Unit) = assertThrows<ToolFailure> { runBlocking { block() } }

    @Test
    fun `write_scene lists what a scene may not do by beat and line`() = runBlocking {
        val bad = scene.copy(beats = listOf(Beat("peek", code = "import os\nx = self._x")))
        val answer = agent.call("c1", "write_scene", mapOf("scene" to bad)).content
        assertTrue("2 problems to fix" in answer, answer)
        assertTrue("- beat \"peek\", line 1: import os is not allowed" in answer, answer)
        assertTrue("- beat \"peek\", line 2: the attribute _x starts with _" in answer, answer)
    }

    @Test
    fun `preview plays the beats and show_video keeps a version with a chapter a beat`() = runBlocking {
        // The scene is passed here as a JSON string, while other tests pass the object.
        agent.call("c1", "write_scene", mapOf("scene" to ManimJson.write(scene)))
        // show_video is refused until a preview has played every beat.
        val unplayed = failure { agent.call("c1", "show_video") }
        assertTrue("has not played whole" in unplayed.message, unplayed.message)

        // through = 1 plays only the first beat, so the count reads "1 of 1" and the off-frame
        // text is never reached.
        val one = agent.call("c1", "preview_scene", mapOf("through" to 1))
        assertTrue(one.content.startsWith("Played 1 of 1 beats without an error, laid out cleanly."), one.content)

        val all = agent.call("c1", "preview_scene").content
        assertTrue(all.startsWith("Played 2 of 2 beats without an error; 1 layout issue to fix."), all)
        // shift(LEFT * 3) puts the client node at (-3.0, 0.0).
        assertTrue("Beat 1 \"meet\"" in all && "Node \"client\" at (-3.0, 0.0)" in all, all)
        assertTrue("Layout: Text \"far away\" reaches past the frame's right edge" in all, all)

        val shown = agent.call("c1", "show_video")
        assertTrue(shown.content.startsWith("The video is in the chat. Version 1"), shown.content)
        val version = service.chats.state("c1").versions.single()
        assertEquals(listOf("meet", "far"), version.chapters.map { it.id })
        val file = service.video(version.job)!!
        assertTrue(file.toString().endsWith(".mp4") && Files.size(file) > 1000, "$file")
        // The artifact's job matches the stored version, and video() resolves that job to a
        // nonempty .mp4.
        assertEquals(version.job, shown.artifact!!.data["job"])
    }

    @Test
    fun `a failing beat stops with its line and ManimGL's hint`() = runBlocking {
        val broken = scene.copy(beats = listOf(scene.beats[0], Beat("draw", code = "self.wait(0.1)\nself.play(Create(Circle()))")))
        agent.call("c1", "write_scene", mapOf("scene" to broken))
        val stopped = failure { agent.call("c1", "preview_scene") }
        assertTrue(stopped.message.startsWith("Stopped in beat \"draw\" after 1 of 2 beats played:"), stopped.message)
        assertTrue("beat \"draw\", line 2: NameError: name 'Create' is not defined" in stopped.message, stopped.message)
        assertTrue("Hint: ManimGL calls it ShowCreation." in stopped.message, stopped.message)
    }
}
