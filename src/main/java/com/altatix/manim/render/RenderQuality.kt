package com.altatix.manim.render

import com.fasterxml.jackson.annotation.JsonValue

/**
 * Render quality with its Manim quality [flag]. [JsonValue] serializes it by its id (DRAFT -> "draft").
 */
enum class RenderQuality(@get:JsonValue val id: String, internal val flag: String) {
  DRAFT("draft", "l"),
  MEDIUM("medium", "m"),
  HIGH("high", "hd");

  companion object {
    /** Looks up a quality by id, ignoring case and surrounding whitespace; unknown or null ids give DRAFT. */
    fun of(id: String?): RenderQuality {
      val normalized = id?.trim()?.lowercase()
      return entries.firstOrNull { it.id == normalized } ?: DRAFT
    }
  }
}
