package com.altatix.manim.scene

/**
 * Structural rules a scene must meet: it has beats, not too many of them,
 * each beat has a unique, well-formed id and at least one statement of code,
 * and the whole scene stays within a size limit.
 */
object SceneRules {

    /** Comments are not statements: a beat that is only comments animates nothing. */
    fun problems(scene: ManimScene): List<SceneProblem> = buildList {
        fun refuse(place: SourcePlace, message: String) =
            add(SceneProblem(place, message, kind = SceneProblem.STRUCTURE))

        if (scene.beats.isEmpty())
            refuse(SourcePlace.SCENE, "the scene has no beats; add one with code that animates")
        if (scene.beats.size > MAX_BEATS)
            refuse(SourcePlace.SCENE, "the scene has ${scene.beats.size} beats; keep it to $MAX_BEATS or fewer")

        scene.beats.groupBy { it.id }.filter { it.value.size > 1 }.keys.forEach { id ->
            refuse(SourcePlace(beat = id), "two beats share the id \"$id\"")
        }

        for (beat in scene.beats) {
            val place = SourcePlace(beat = beat.id)
            if (!ID.matches(beat.id))
                refuse(place, "the id \"${beat.id}\" must be lowercase letters, digits and _, starting with a letter (at most 40)")
            if (SceneComposer.clean(beat.code).none { it.isNotBlank() && !it.trimStart().startsWith("#") })
                refuse(place, "the beat has no code; give it at least one statement")
        }

        val size = scene.helpers.length +
            scene.beats.sumOf { it.code.length + it.narration.length + it.title.length }
        if (size > MAX_SOURCE)
            refuse(SourcePlace.SCENE, "the scene is $size characters of code; a scene that explains one idea is far shorter")
    }

    val ID = Regex("[a-z][a-z0-9_]{0,39}")

    const val MAX_BEATS = 40
    const val MAX_SOURCE = 200_000
}
