package com.altatix.manim.chat

/**
 * Turns a failed check's message into what the agent should write
 * instead, for the common slips from Manim Community to ManimGL.
 */
internal object ManimGlHints {
    /** Names ManimGL does not have, with what to write instead. */
    private val NAMES =
        mapOf(
            "Create" to "ManimGL calls it ShowCreation.",
            "MathTex" to "ManimGL calls it Tex (it needs LaTeX; use Text without it).",
            "Table" to "ManimGL has no Table: make a VGroup of Text and lay it out with arrange_in_grid.",
            "DoubleArrow" to "ManimGL has no DoubleArrow: draw two Arrows, one each way.",
            "Unwrite" to "ManimGL has no Unwrite: use FadeOut, or Uncreate.",
            "Circumscribe" to "ManimGL has no Circumscribe: use FlashAround.",
            "MarkupText" to "MarkupText fails in ManimGL 1.7.2: use Text with t2c, or code_block for code.",
            "Paragraph" to "ManimGL has no Paragraph: use Text with \\n between lines.",
            "config" to "ManimGL has no config object in scenes: FRAME_WIDTH and FRAME_HEIGHT are the frame's size.",
            "Code" to "Use code_block(source, language) for code on screen.",
        )

    private val MISSING_NAME = Regex("""NameError: name '(\w+)' is not defined""")
    private val MISSING_ARG = Regex("""unexpected keyword argument '(\w+)'""")

    /** A next step for this failure, or null when no hint fits. */
    fun hint(message: String): String? {
        MISSING_NAME.find(message)?.groupValues?.get(1)?.let { name ->
            NAMES[name]?.let { return it }
        }
        MISSING_ARG.find(message)?.groupValues?.get(1)?.let { arg ->
            return "ManimGL's signature differs from Manim Community's: it takes no '$arg'. " +
                "Set it after making the mobject (set_color, set_stroke, set_fill, scale)."
        }
        if ("latex" in message.lowercase()) {
            return "LaTeX is needed for Tex, TexText and Brace: use Text instead."
        }
        return null
    }
}
