package com.altatix.manim.chat

import com.altatix.ai.session.SessionSkill
import com.altatix.ai.session.SkillFiles

/**
 * The skills the Manim chat agent can pull in. Each skill body is loaded
 * from resources under `manim/skills` (see [SkillFiles.load]); the TRIGGER
 * is a [Regex] evaluated in code and so lives here with the id.
 *
 * A new skill is a file in resources plus an entry in [IDS] and [TRIGGERS].
 */
object ManimSkills {
    /** Ids in the order the catalog lists them. */
    val IDS = listOf("explain-flow", "explain-data", "explain-algorithm", "motion-craft")

    private val TRIGGERS: Map<String, Regex> = mapOf(
        "explain-flow" to Regex("(?i)\\b(request|call(s|ed)?|flow|path|endpoint|handler|pipeline|route|reaches?)\\b"),
        "explain-data" to Regex("(?i)\\b(cache|map|queue|stack|tree|list|array|table|rows?|schema|data|record)\\b"),
        "explain-algorithm" to Regex("(?i)\\b(algorithm|loop|sort|search|recurs\\w*|step by step|binary|iterat\\w*)\\b"),
        "motion-craft" to Regex("(?i)\\b(smooth\\w*|camera|zoom|animat\\w*|livel\\w*|pac(e|ing)|faster|slower)\\b"),
    )

    val all: List<SessionSkill> by lazy {
        SkillFiles.load("manim/skills", IDS, ManimSkills::class.java.classLoader)
            .map { it.copy(trigger = TRIGGERS.getValue(it.id)) }
    }
}
