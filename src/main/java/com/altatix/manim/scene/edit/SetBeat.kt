package com.altatix.manim.scene.edit

import com.altatix.manim.scene.Beat
import com.altatix.manim.scene.ManimScene

/**
 * Adds one beat, or replaces the beat with the same id.
 *
 * @property beat the beat to add, or to put in place of the one with the same id.
 */
internal data class SetBeat(val beat: Beat) : SceneEdit {

    override fun applyTo(scene: ManimScene): ManimScene {
        require(beat.id.isNotBlank()) { "the beat needs an id" }
        val at = scene.position(beat.id)
        if (at != null) {
            val beats = scene.beats.toMutableList()
            beats[at - 1] = beat
            return scene.copy(beats = beats)
        }
        return scene.copy(beats = scene.beats + beat)
    }
}
