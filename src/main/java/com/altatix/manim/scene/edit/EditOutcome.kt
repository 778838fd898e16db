package com.altatix.manim.scene.edit

import com.altatix.manim.scene.ManimScene

/** The result of applying edits: either the edited scene, or the problems that refused it. */
sealed interface EditOutcome {

    data class Applied(
        val scene: ManimScene,
    ) : EditOutcome

    data class Refused(
        val problems: List<String>,
    ) : EditOutcome
}
