/*
 * Defines the closed set of scene edits and how Jackson reads them from JSON: the op property
 * names the concrete edit, and each edit's applyTo takes a scene and returns an updated one.
 */
package com.altatix.manim.scene.edit

import com.altatix.manim.scene.ManimScene
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * A new edit needs an entry here so Jackson can map its op name to the class, e.g. {"op":
 * "remove_beat", "id": "x"} becomes RemoveBeat("x").
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "op")
@JsonSubTypes(
    JsonSubTypes.Type(value = SetHeading::class, name = "set_heading"),
    JsonSubTypes.Type(value = SetHelpers::class, name = "set_helpers"),
    JsonSubTypes.Type(value = ReplaceInHelpers::class, name = "replace_in_helpers"),
    JsonSubTypes.Type(value = SetBeat::class, name = "set_beat"),
    JsonSubTypes.Type(value = InsertBeat::class, name = "insert_beat"),
    JsonSubTypes.Type(value = RemoveBeat::class, name = "remove_beat"),
    JsonSubTypes.Type(value = MoveBeat::class, name = "move_beat"),
    JsonSubTypes.Type(value = ReplaceInBeat::class, name = "replace_in_beat"),
)
sealed interface SceneEdit {
    /**
     * InsertBeat, MoveBeat, RemoveBeat and ReplaceInBeat reject bad input with
     * IllegalArgumentException before building the new scene.
     */
    fun applyTo(scene: ManimScene): ManimScene
}
