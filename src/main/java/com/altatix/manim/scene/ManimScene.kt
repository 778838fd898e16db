package com.altatix.manim.scene

/**
 * The structured form of one explanation: the metadata, optional [helpers] source, and an
 * **ordered** list of [beats].
 */
data class ManimScene(
    val title: String = "",
    val summary: String = "",
    val helpers: String = "",
    val beats: List<Beat> = emptyList(),
) {
    /** The beat with [id], or `null`. */
    fun beat(id: String): Beat? = beats.firstOrNull { it.id == id }

    /** The 1-based position of the beat with [id], or `null`. */
    fun position(id: String): Int? = beats.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.plus(1)

    companion object {
        /** The scene class name every composed explanation exposes. */
        const val CLASS_NAME = "Explain"
    }
}
