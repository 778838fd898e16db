/*
 * Deletes the beat with the given id, failing with IllegalArgumentException when no such beat
 * exists.
 */
package com.altatix.manim.scene.edit

import com.altatix.manim.scene.ManimScene

data class RemoveBeat(
    val id: String,
) : SceneEdit {

    override fun applyTo(scene: ManimScene): ManimScene {
        require(scene.beat(id) != null) { "there is no beat \"$id\"" }
        // filterNot drops every beat with that id, not only the first.
        return scene.copy(beats = scene.beats.filterNot { it.id == id })
    }
}
