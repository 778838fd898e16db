/*
 * Moves an existing beat, found by id, to a 1-based position and returns a scene copy with the
 * reordered list.
 */
package com.altatix.manim.scene.edit

import com.altatix.manim.scene.ManimScene

data class MoveBeat(
    val id: String,
    val to: Int,
) : SceneEdit {

    override fun applyTo(scene: ManimScene): ManimScene {
        val from = requireNotNull(scene.position(id)) { "there is no beat \"$id\"" }
        require(to in 1..scene.beats.size) { "to must be from 1 to ${scene.beats.size}" }
        val beats = scene.beats.toMutableList()
        // The target index applies to the list after removal: for [a, b, c], moving a to 3 gives
        // [b, c] and then [b, c, a].
        beats.add(to - 1, beats.removeAt(from - 1))
        return scene.copy(beats = beats)
    }
}
