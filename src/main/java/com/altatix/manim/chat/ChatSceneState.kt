package com.altatix.manim.chat

import com.altatix.manim.scene.ManimScene
import com.altatix.manim.scene.SceneProblem
import com.fasterxml.jackson.annotation.JsonIgnore
import java.time.Instant

/**
 * Scene state of one conversation: the pending draft, its problems, and the
 * rendered versions.
 */
data class ChatSceneState(
    val draft: ManimScene? = null,
    val problems: List<SceneProblem> = emptyList(),
    val previewed: Boolean = false,
    val versions: List<ChatSceneVersion> = emptyList(),
    val updated: Instant = Instant.now(),
) {
    /** Current scene; the draft wins over the last rendered version. */
    @get:JsonIgnore
    val scene: ManimScene? get() = draft ?: versions.lastOrNull()?.scene

    /** Draft changed since the last render, or has not been rendered yet. */
    @get:JsonIgnore
    val pending: Boolean get() = draft != null && draft != versions.lastOrNull()?.scene

    /** Replaces the draft and its problems, clearing the preview flag. */
    fun changed(next: ManimScene, problems: List<SceneProblem>): ChatSceneState =
        copy(draft = next, problems = problems, previewed = false, updated = Instant.now())
}
