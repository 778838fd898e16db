/*
 * Rewrites text inside one field of one beat, picked by id and by the field name code, title or
 * narration, through Replacement.once. The beat is looked up first, so a missing id is reported
 * before an unknown field name.
 */
package com.altatix.manim.scene.edit

import com.altatix.manim.scene.Beat
import com.altatix.manim.scene.ManimScene

data class ReplaceInBeat(
    val id: String,
    val find: String = "",
    val replace: String = "",
    val field: String = CODE,
) : SceneEdit {

    override fun applyTo(scene: ManimScene): ManimScene {
        // position is treated as 1-based, so subtracting 1 gives the list index used below.
        val index = requireNotNull(scene.position(id)) { "there is no beat \"$id\"" } - 1
        val beat = scene.beats[index]
        // Label passed to Replacement.once naming where the text lives, for example beat "intro"'s
        // code.
        val where = "beat \"$id\"'s $field"
        val updated =
            when (field) {
                CODE -> beat.copy(code = Replacement.once(beat.code, find, replace, where))
                TITLE -> beat.copy(title = Replacement.once(beat.title, find, replace, where))
                NARRATION -> beat.copy(narration = Replacement.once(beat.narration, find, replace, where))
                else -> throw IllegalArgumentException("field must be code, narration or title")
            }
        // Only the slot at index is swapped; the other beats keep their order.
        return scene.copy(beats = scene.beats.toMutableList().also { it[index] = updated })
    }

    /**
     * These names are the accepted values of field, with code as the default.
     */
    companion object {
        const val CODE: String = "code"
        const val TITLE: String = "title"
        const val NARRATION: String = "narration"
    }
}
