package com.altatix.manim.chat

import com.altatix.manim.demo.ManimDemos
import com.altatix.manim.render.RenderQuality
import java.time.Instant

/** Summary of a conversation's latest rendered scene. */
data class ChatSceneSummary(
    val conversation: String,
    val title: String,
    val videos: Int,
    val latest: String?,
    val updated: Instant,
    val summary: String = "",
    val seconds: Double = 0.0,
    val quality: RenderQuality? = null,
    val beats: Int = 0,
    /** Poster frame second. */
    val poster: Double = 0.0,
    /** Whether the conversation is a demo. */
    val demo: Boolean = false,
) {
    companion object {
        fun of(conversation: String, state: ChatSceneState): ChatSceneSummary {
            val last = state.versions.last()
            return ChatSceneSummary(
                conversation = conversation,
                title = last.scene.title,
                videos = state.versions.size,
                latest = last.job,
                updated = state.updated,
                summary = last.scene.summary,
                seconds = last.seconds,
                quality = last.quality,
                beats = last.scene.beats.size,
                poster = posterOf(last),
                demo = ManimDemos.isDemo(conversation),
            )
        }

        /** Midpoint of the final chapter; half the video length when there are no chapters. */
        internal fun posterOf(version: ChatSceneVersion): Double =
            version.chapters.lastOrNull()?.let { (it.start + it.end) / 2 } ?: version.seconds / 2
    }
}
