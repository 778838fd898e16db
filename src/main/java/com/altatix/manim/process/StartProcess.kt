package com.altatix.manim.process

import kotlinx.coroutines.CoroutineScope

/** Starts the child process described by [spec]. */
internal class StartProcess(
    private val spec: ProcessSpec,
) : suspend (CoroutineScope) -> Process {

    override suspend fun invoke(scope: CoroutineScope): Process =
        ProcessBuilder(spec.command).directory(spec.directory.toFile())
            .apply {
                // Give the child exactly spec.environment, nothing inherited.
                environment().clear()
                environment().putAll(spec.environment)
            }.start()
}
