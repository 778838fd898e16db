package com.altatix.manim.chat

import com.altatix.manim.ManimException
import com.altatix.manim.ManimJson
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.nameWithoutExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The kept scenes. A scene belongs to one conversation, so the id is part of the filename.
 *
 * Changes and deletes on one conversation sit behind one mutex per conversation, so they run one
 * after another on the same file.
 */
class ChatScenes(private val dir: Path) {
    private val kept = ConcurrentHashMap<String, ChatSceneState>()
    private val locks = ConcurrentHashMap<String, Mutex>()

    /** The scene as it is now. A conversation that has been kept nothing is an empty scene, and not an error. */
    suspend fun state(conversation: String): ChatSceneState {
        val id = checked(conversation)
        kept[id]?.let { return it }
        val load = withContext(Dispatchers.IO) { read(id) }
        return kept.putIfAbsent(id, load) ?: load
    }

    /**
     * The only place the scene changes. [change] gets the current scene and returns the new one along
     * with an answer for the caller.
     *
     * The map changes only after the file has been written, and nothing is written when the scene
     * stays the same.
     */
    suspend fun <T> change(
        conversation: String,
        change: suspend (ChatSceneState) -> Pair<ChatSceneState, T>,
    ): T {
        val id = checked(conversation)
        return locks.computeIfAbsent(id) { Mutex() }.withLock {
            val now = state(id)
            val (next, answer) = change(now)
            if (next != now) {
                withContext(Dispatchers.IO) { write(id, next) }
                kept[id] = next
            }
            answer
        }
    }

    /** Deletes everything kept for the conversation and returns the scene it had. */
    suspend fun delete(conversation: String): ChatSceneState {
        val id = checked(conversation)
        return locks.computeIfAbsent(id) { Mutex() }.withLock {
            // A scene that cannot be read is deleted all the same.
            val had = try { state(id) } catch (unreadable: ManimException) { ChatSceneState() }
            withContext(Dispatchers.IO) { Files.deleteIfExists(dir.resolve("$id.json")) }
            kept.remove(id)
            had
        }
    }

    /** Every conversation that has a kept scene with at least one version. */
    suspend fun list(): List<ChatSceneSummary> = withContext(Dispatchers.IO) {
        if (!Files.isDirectory(dir)) return@withContext emptyList()
        dir.listDirectoryEntries().asSequence()
            .filter { it.isRegularFile() && it.extension == "json" && ID.matches(it.nameWithoutExtension) }
            .map { file ->
                val id = file.nameWithoutExtension
                // One that cannot be read is left out of the list.
                val state = kept[id] ?: runCatching { read(id) }.getOrElse { ChatSceneState() }
                id to state
            }
            .filter { (_, state) -> state.versions.isNotEmpty() }
            .map { (id, state) -> ChatSceneSummary.of(id, state) }
            .sortedWith(NewestFirst())
            .toList()
    }

    /** The kept scene; one that is there but cannot be read is an error, so that no change writes over it. */
    private fun read(id: String): ChatSceneState {
        val file = dir.resolve("$id.json")
        if (!Files.exists(file)) return ChatSceneState()
        return runCatching { ManimJson.mapper.readValue(file.toFile(), ChatSceneState::class.java) }
            .getOrElse { throw ManimException(500, "The scene of $id could not be read: ${it.message}") }
    }

    private fun write(id: String, state: ChatSceneState) {
        Files.createDirectories(dir)
        // No torn file if it dies between the write and move.
        val temp = Files.createTempFile(dir, ".$id", ".tmp")
        Files.writeString(temp, ManimJson.write(state))
        Files.move(temp, dir.resolve("$id.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    private fun checked(conversation: String): String {
        if (!ID.matches(conversation)) throw ManimException(400, "That is not a conversation id.")
        return conversation
    }

    companion object {
        private val ID = Regex("[A-Za-z0-9_-]{1,100}")
    }
}
