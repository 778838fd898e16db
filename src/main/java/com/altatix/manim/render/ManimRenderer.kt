/*
 * Checks a ManimScene and returns its problems, or renders a request; the progress callback is
 * optional and defaults to doing nothing.
 */
package com.altatix.manim.render

import com.altatix.manim.scene.ManimScene
import com.altatix.manim.scene.SceneProblem

interface ManimRenderer {
    suspend fun check(scene: ManimScene): List<SceneProblem>

    suspend fun render(request: RenderRequest, onProgress: suspend (RenderProgress) -> Unit = {}): RenderResult
}
