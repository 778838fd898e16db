package com.altatix.manim

import com.altatix.manim.render.LocalManimRenderer
import com.altatix.manim.render.ManimRenderer
import com.altatix.manim.render.RenderProgress
import com.altatix.manim.render.RenderRequest
import com.altatix.manim.render.RenderResult
import com.altatix.manim.scene.ManimScene
import com.altatix.manim.scene.SceneProblem

/**
 * A [ManimRenderer] that defers to whichever [LocalManimRenderer] the [ManimService] currently
 * resolves, falling back to the service's missing-environment problems when there is none.
 */
internal class ServiceRenderer(
    private val service: ManimService,
) : ManimRenderer {
    override suspend fun check(scene: ManimScene): List<SceneProblem> =
        service.ready()?.check(scene) ?: service.missing()

    override suspend fun render(request: RenderRequest, onProgress: suspend (RenderProgress) -> Unit): RenderResult =
        service.ready()?.render(request, onProgress)
            ?: RenderResult.Refused(service.missing())
}
