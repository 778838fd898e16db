package com.altatix.manim.scene.edit

import com.altatix.manim.scene.ManimScene

/**
 * Replaces the title or summary, or both.
 *
 * Example:
 * ```kotlin
 * val outcome = SceneEditor.apply(scene, listOf(SetHeading(title = "How hashing works")))
 * ```
 *
 * @property title the new title, or null to keep the current one.
 * @property summary the new summary, or null to keep the current one.
 */
internal data class SetHeading(
    val title: String? = null,
    val summary: String? = null,
) : SceneEdit {

    override fun applyTo(scene: ManimScene): ManimScene {
        return scene.copy(title = title ?: scene.title, summary = summary ?: scene.summary)
    }
}
