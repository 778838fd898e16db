package com.altatix.manim.process

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await

/** Suspends until [process] has exited and returns the process. */
internal class AwaitExit(
  private val process: Process,
) : suspend (CoroutineScope) -> Process {
  override suspend fun invoke(scope: CoroutineScope): Process = process.onExit().await()
}
