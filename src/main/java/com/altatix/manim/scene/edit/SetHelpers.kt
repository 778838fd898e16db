package com.altatix.manim.scene.edit

import com.altatix.manim.scene.ManimScene

/**
 * Replaces the scene's shared helper code.
 *
 * @property code the new helper code; empty by default.
 */
internal data class SetHelpers(val code: String = "") : SceneEdit {

    override fun applyTo(scene: ManimScene): ManimScene {
        return scene.copy(helpers = code)
    }
}
