/*
 * Tests the chat side of ManimService and ManimAgent on a temporary home. It covers saved
 * settings, kept scenes that outlive an instance, read_scene and edit_scene called as the model
 * would call them, the prompt and offered tools after a probe, the playbooks, and the demos'
 * seeding, order and deletion. Fresh instances over the same folder show what actually reached
 * disk.
 */
package com.altatix.manim

import com.altatix.chatagent.ToolFailure
import com.altatix.manim.chat.ChatSceneVersion
import com.altatix.manim.chat.ChatScenes
import com.altatix.manim.chat.ManimAgent
import com.altatix.manim.chat.ManimSkills
import com.altatix.manim.render.RenderQuality
import com.altatix.manim.scene.Beat
import com.altatix.manim.scene.ManimScene
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class ChatJobsTest {
    @TempDir lateinit var home: Path

    private val scene = ManimScene(
        "Cache", "How a lookup goes", "",
        listOf(Beat("ask", "Ask", "The client asks.", "t = Text(\"ask\")\nself.play(Write(t))"), Beat("answer", code = "self.wait(0.5)")),
    )

    @Test
    fun `settings are saved and read back`() = runBlocking {
        ManimSettingsStore(home.resolve("settings.json")).save(ManimSettings(RenderQuality.MEDIUM))
        assertEquals(RenderQuality.MEDIUM, ManimSettingsStore(home.resolve("settings.json")).get().quality)
    }

    @Test
    fun `chat scenes keep a state across instances, list it and delete it`() = runBlocking {
        // Writing through one instance and reading through a new one at 507 proves the state was
        // stored on disk.
        ChatScenes(home).change("c1") { it.copy(versions = listOf(ChatSceneVersion(1, scene, "job", 4.0, RenderQuality.DRAFT))) to Unit }
        val again = ChatScenes(home)
        assertEquals(scene, again.state("c1").scene)
        assertEquals(listOf("c1"), again.list().map { it.conversation })
        assertEquals(1, again.delete("c1").versions.size)
        // A conversation id that looks like a relative path is refused with ManimException rather
        // than resolved outside the folder.
        assertThrows<ManimException> { runBlocking { again.state("../c1") } }
        // A kept scene that cannot be read is an error, and no change writes over it.
        Files.writeString(home.resolve("c2.json"), "{\"versions\":[{\"quality\":\"ultra\"}]}")
        assertThrows<ManimException> { runBlocking { again.change("c2") { it.changed(scene, emptyList()) to Unit } } }
        // The file still holds "ultra" after the failed change, so the unreadable content was left
        // in place.
        assertTrue("ultra" in Files.readString(home.resolve("c2.json")))
        // The list is empty because c1 was deleted and the unreadable c2 is left out of the
        // listing.
        assertTrue(ChatScenes(home).list().isEmpty())
    }

    @Test
    fun `read_scene numbers a beat's lines and a refused edit list changes nothing`() = runBlocking {
        val service = ManimService(home)
        val agent = ManimAgent(emptyList()) { service }
        service.chats.change("c1") { it.changed(scene, emptyList()) to Unit }

        val beat = agent.call("c1", "read_scene", mapOf("beat" to "ask")).content
        // The second code line of "ask" comes back as "    2| …", with the number padded and a bar
        // before the code.
        assertTrue("Beat 1 \"ask\": Ask" in beat && "    2| self.play(Write(t))" in beat, beat)

        val refused = assertThrows<ToolFailure> {
            runBlocking {
                // The first edit is valid and the second names a missing beat; 536–537 show that
                // the message numbers the failing edit and that the scene stays unchanged.
                agent.call("c1", "edit_scene", mapOf("edits" to listOf(
                    mapOf("op" to "set_heading", "title" to "New"),
                    mapOf("op" to "remove_beat", "id" to "nope"),
                )))
            }
        }
        assertTrue("edit 2: there is no beat \"nope\"" in refused.message, refused.message)
        assertEquals(scene, service.chats.state("c1").scene)

        // Edits may also arrive as a JSON string; moving "answer" to position 1 puts it before
        // "ask".
        val applied = agent.call("c1", "edit_scene", mapOf("edits" to "[{\"op\":\"move_beat\",\"id\":\"answer\",\"to\":1}]"))
        assertTrue(applied.content.startsWith("Applied 1 edit. It checks clean"), applied.content)
        assertEquals(listOf("answer", "ask"), service.chats.state("c1").scene!!.beats.map { it.id })
    }

    @Test
    fun `the prompt names the scene tools and says what the probe found`() = runBlocking {
        val service = ManimService(home)
        val agent = ManimAgent(emptyList()) { service }
        // Before any probe the service reports no environment.
        assertNull(service.environment)
        service.probe()
        val prompt = agent.prompt(emptySet(), true)
        assertTrue("ManimGL 1.7.2. LaTeX" in prompt, prompt)
        assertTrue("- explain-flow: " in prompt && "## Finding tools" in prompt, prompt)
        val offered = agent.offered(emptySet(), true).map { it.name }
        assertTrue(offered.containsAll(listOf("read_scene", "write_scene", "edit_scene", "preview_scene", "show_video")), "$offered")
        // edit_scene is classed as an "act" tool by the agent.
        assertEquals("act", agent.kind(agent.tools.tools.first { it.name == "edit_scene" }))
    }

    @Test
    fun `the playbooks load with their triggers and request_skills answers one`() = runBlocking {
        // The skills load in the same order as ManimSkills.IDS.
        assertEquals(ManimSkills.IDS, ManimSkills.all.map { it.id })
        assertTrue(ManimSkills.all.first { it.id == "explain-algorithm" }.trigger!!.containsMatchIn("a binary search"))
        val agent = ManimAgent(emptyList()) { ManimService(home) }
        val answer = agent.call("c1", "request_skills", mapOf("ids" to listOf("motion-craft"))).content
        assertTrue(answer.startsWith("# Pacing and motion\n"), answer)
    }

    @Test
    fun `the demos install once, list in their order with their chapters, and delete with their clip`() = runBlocking {
        val service = ManimService(home)
        val listed = service.videos()
        // videos() seeds the demos first, then DemoOrder puts them in IDS order.
        assertEquals(listOf("demo-binary-search", "demo-agent-loop"), listed.map { it.conversation })
        assertTrue(listed.all { it.demo && it.beats in 4..6 && it.seconds > 10 }, "$listed")
        // Each demo has a single version whose chapter count matches the beats in its summary.
        assertEquals(listed[0].beats, service.chats.state("demo-binary-search").versions.single().chapters.size)
        val clip = service.video("demo-binary-search")!!
        assertTrue(Files.size(clip) > 10_000)
        // A second call returns the same list, so seeding again adds no duplicates.
        assertEquals(listed, service.videos())

        service.delete("demo-binary-search")
        assertFalse(Files.exists(clip))
        // A new service no longer lists the deleted demo, so seeding does not bring it back.
        assertEquals(listOf("demo-agent-loop"), ManimService(home).videos().map { it.conversation })
    }
}
