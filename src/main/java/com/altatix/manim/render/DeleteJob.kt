package com.altatix.manim.render

import kotlinx.coroutines.CoroutineScope

// Deletes the job's directory tree once the check is done.
internal class DeleteJob(
    private val job: RenderJob,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = job.dir.toFile().deleteRecursively()
}
