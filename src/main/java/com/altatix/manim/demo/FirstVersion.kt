package com.altatix.manim.demo

import com.altatix.manim.chat.ChatSceneState
import com.altatix.manim.chat.ChatSceneVersion
import com.altatix.manim.scene.ManimScene
import java.time.Instant

// Replaces the chat scene state with a visible one holding a single first version: the
// installed clip under `job`, with the demo's length, quality and chapters.
internal class FirstVersion(
  private val scene: ManimScene,
  private val job: String,
  private val video: DemoVideo,
) : suspend (ChatSceneState) -> Pair<ChatSceneState, Unit> {

  override suspend fun invoke(state: ChatSceneState): Pair<ChatSceneState, Unit> {
    val version = ChatSceneVersion(
      number = 1,
      scene = scene,
      job = job,
      seconds = video.seconds,
      quality = video.quality,
      chapters = video.chapters,
      at = Instant.now(),
    )
    return ChatSceneState(previewed = true, versions = listOf(version)) to Unit
  }
}
