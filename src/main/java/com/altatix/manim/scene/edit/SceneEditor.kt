package com.altatix.manim.scene.edit

import com.altatix.manim.scene.ManimScene

/**
 * Applies edits to a [ManimScene] in order and sorts what happened.
 *
 * An edit that fails is skipped and reported, and the rest still run on the scene as it stands.
 * If any edit failed, the outcome is a refusal listing the problems.
 *
 * @see SceneEdit
 * @see EditOutcome
 */
object SceneEditor {

    fun apply(scene: ManimScene, edits: List<SceneEdit>): EditOutcome {
        if (edits.isEmpty()) {
            return EditOutcome.Refused(listOf("no edits were given"))
        }

        val problems = mutableListOf<String>()
        var current = scene
        edits.forEachIndexed { index, edit ->
            try {
                current = edit.applyTo(current)
            } catch (e: IllegalArgumentException) {
                problems.add("edit ${index + 1}: ${e.message ?: "it cannot be made"}")
            }
        }

        return if (problems.isEmpty()) {
            EditOutcome.Applied(current)
        } else {
            EditOutcome.Refused(problems)
        }
    }
}
