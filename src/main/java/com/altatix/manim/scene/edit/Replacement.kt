package com.altatix.manim.scene.edit

/** The one rule behind the replace_in_* edits: the find text occurs exactly once. */
object Replacement {

    fun once(text: String, find: String, replace: String, where: String): String {
        require(find.isNotEmpty()) { "find is empty; give the exact text to replace in $where" }
        val at = text.indexOf(find)
        require(at >= 0) { "\"$find\" is not in $where; read the scene and copy the text exactly" }
        require(text.indexOf(find, at + 1) < 0) {
            "\"$find\" occurs more than once in $where; include more of the line around it"
        }
        return text.substring(0, at) + replace + text.substring(at + find.length)
    }
}
