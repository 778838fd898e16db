// Stand-in for the host's chat framework (com.altatix.ai.session), which no registry serves.
package com.altatix.ai.session

/** A playbook an agent can read: [body] is its text, [trigger] matches requests it fits. */
data class SessionSkill(
    val id: String,
    val title: String,
    val body: String,
    val trigger: Regex? = null,
)

/** Loads skills from `<folder>/<id>.md` on the class path: the first `# ` line is the title, the rest the body. */
object SkillFiles {
    fun load(folder: String, ids: List<String>, classLoader: ClassLoader): List<SessionSkill> =
        ids.map { id ->
            val text = classLoader.getResourceAsStream("$folder/$id.md")?.use { String(it.readAllBytes()) }
                ?: error("No $folder/$id.md on the class path")
            val lines = text.trim().lines()
            val title = lines.first().removePrefix("#").trim()
            SessionSkill(id, title, lines.drop(1).joinToString("\n").trim())
        }
}
