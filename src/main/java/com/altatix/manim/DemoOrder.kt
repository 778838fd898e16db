/*
 * Sorts demo summaries in the order of ManimDemos.IDS, looking up each conversation after removing
 * ManimDemos.PREFIX.
 */
package com.altatix.manim

import com.altatix.manim.chat.ChatSceneSummary
import com.altatix.manim.demo.ManimDemos

/** Orders demo summaries by their position in [com.altatix.manim.demo.ManimDemos.IDS]. */
internal class DemoOrder : Comparator<ChatSceneSummary> {
    override fun compare(a: ChatSceneSummary, b: ChatSceneSummary): Int {
        val indexA = ManimDemos.IDS.indexOf(a.conversation.removePrefix(ManimDemos.PREFIX))
        val indexB = ManimDemos.IDS.indexOf(b.conversation.removePrefix(ManimDemos.PREFIX))
        // A conversation not in IDS gets -1 from indexOf, so it sorts before every demo.
        return compareValues(indexA, indexB)
    }
}
