/*
 * Adds a new beat at a 1-based position after checking that its id is non-blank and not already
 * used, then returns a scene copy built on a fresh list.
 */
package com.altatix.manim.scene.edit

import com.altatix.manim.scene.Beat
import com.altatix.manim.scene.ManimScene

data class InsertBeat(
    val at: Int,
    val beat: Beat,
) : SceneEdit {

    override fun applyTo(scene: ManimScene): ManimScene {
        require(beat.id.isNotBlank()) { "the beat needs an id" }
        require(scene.beat(beat.id) == null) {
            "a beat \"${beat.id}\" already exists; change it with set_beat, or pick another id"
        }
        // Allowing size + 1 lets the beat be appended: with 3 beats, at = 4 puts it last and at =
        // 1 puts it first.
        require(at in 1..scene.beats.size + 1) { "at must be from 1 to ${scene.beats.size + 1}" }
        val beats = scene.beats.toMutableList()
        beats.add(at - 1, beat)
        return scene.copy(beats = beats)
    }
}
