package com.altatix.manim.chat.tool

import com.altatix.manim.chat.Chapter
import com.altatix.manim.chat.ChatSceneState
import com.altatix.manim.chat.ChatSceneVersion
import com.altatix.manim.render.RenderQuality
import com.altatix.manim.render.RenderResult
import com.altatix.manim.scene.ManimScene

/** Adds a finished render as the next version of the scene. */
internal class AddVersion(
  private val scene: ManimScene,
  private val rendered: RenderResult.Rendered,
  private val quality: RenderQuality,
) : suspend (ChatSceneState) -> Pair<ChatSceneState, ChatSceneVersion> {
  override suspend fun invoke(now: ChatSceneState): Pair<ChatSceneState, ChatSceneVersion> {
    val version =
      ChatSceneVersion(
        now.versions.size + 1,
        scene,
        rendered.job,
        rendered.seconds,
        quality,
        rendered.beats.map { beat ->
          Chapter(beat.id, beat.title, beat.start, beat.end)
        },
        rendered.layout,
      )
    // A scene changed while it rendered stays the draft, with its problems and preview.
    if (now.scene != scene) return now.copy(versions = now.versions + version) to version
    return now.copy(
      draft = null,
      problems = emptyList(),
      previewed = true,
      versions = now.versions + version,
    ) to version
  }
}
