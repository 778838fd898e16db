/*
 * Applies Replacement.once to the scene's helpers text and returns a scene copy holding the
 * result.
 */
package com.altatix.manim.scene.edit

import com.altatix.manim.scene.ManimScene

data class ReplaceInHelpers(
    val find: String = "",
    val replace: String = "",
) : SceneEdit {

    override fun applyTo(scene: ManimScene): ManimScene =
        scene.copy(helpers = Replacement.once(scene.helpers, find, replace, "the helpers"))
}
