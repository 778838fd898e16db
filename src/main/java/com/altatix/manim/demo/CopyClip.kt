package com.altatix.manim.demo

import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineScope

// Copy the bundled `<id>.mp4` into the demos' folder as `<job>.mp4`; false when there is no such clip.
internal class CopyClip(
  private val id: String,
  private val demos: ManimDemos,
  private val job: String,
) : suspend (CoroutineScope) -> Boolean {

  override suspend fun invoke(scope: CoroutineScope): Boolean =
    ManimDemos.resource("$id.mp4")?.use { input ->
      Files.createDirectories(demos.dir)
      Files.copy(input, demos.dir.resolve("$job.mp4"), StandardCopyOption.REPLACE_EXISTING)
      true
    } ?: false
}
