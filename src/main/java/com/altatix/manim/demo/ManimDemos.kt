package com.altatix.manim.demo

import com.altatix.manim.ManimJson
import com.altatix.manim.chat.ChatScenes
import com.altatix.manim.scene.ManimScene
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Installs the bundled demos as conversations, each made of a scene and a video resource.
 */
public class ManimDemos(home: Path, private val chats: ChatScenes) {
    internal val dir: Path = home.resolve("demos")
    private val seeded: Path = dir.resolve("seeded.txt")
    private val once = Mutex()
    @Volatile private var done = false

    /** Idempotent — only demos not yet recorded in the seeded file install. */
    public suspend fun seed() {
        if (done) return
        once.withLock {
            if (done) return
            val had = withContext(Dispatchers.IO) {
                if (Files.isRegularFile(seeded)) Files.readAllLines(seeded).map { it.trim() }.toSet()
                else emptySet()
            }
            for (id in IDS.filterNot { it in had }) {
                if (install(id)) withContext(Dispatchers.IO) { record(id) }
            }
            done = true
        }
    }

    /** The video file for [job], or null when [job] is no demo or the file does not exist. */
    public fun video(job: String): Path? =
        job.takeIf { JOB.matches(it) }?.let { dir.resolve("$it.mp4") }?.takeIf(Files::isRegularFile)

    public suspend fun delete(job: String) {
        if (!JOB.matches(job)) return
        withContext(Dispatchers.IO) { Files.deleteIfExists(dir.resolve("$job.mp4")) }
    }

    private suspend fun install(id: String): Boolean {
        val scene = scene(id) ?: return false
        val video = resource("$id.video.json")?.use { ManimJson.mapper.readValue(it, DemoVideo::class.java) }
            ?: return false
        val conversation = "$PREFIX$id"
        val copied = withContext(Dispatchers.IO, CopyClip(id, this, conversation))
        if (!copied) return false
        chats.change(conversation, FirstVersion(scene, conversation, video))
        return true
    }

    private fun record(id: String) {
        Files.createDirectories(dir)
        Files.writeString(
            seeded,
            "$id\n",
            Charsets.UTF_8,
            StandardOpenOption.CREATE,
            StandardOpenOption.APPEND,
        )
    }

    public companion object {
        /** The demos, in the order they are installed. */
        public val IDS: List<String> = listOf("binary-search", "agent-loop")

        public const val PREFIX: String = "demo-"

        private val JOB = Regex("$PREFIX[a-z0-9-]{1,60}")

        public fun isDemo(conversation: String): Boolean = JOB.matches(conversation)

        /** The bundled scene for [id], or null when there is none. */
        public fun scene(id: String): ManimScene? =
            resource("$id.scene.json")?.use { ManimJson.mapper.readValue(it, ManimScene::class.java) }

        internal fun resource(name: String): InputStream? =
            ManimDemos::class.java.getResourceAsStream("/manim/demos/$name")
    }
}
