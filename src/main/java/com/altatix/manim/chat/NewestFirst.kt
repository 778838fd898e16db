package com.altatix.manim.chat

import java.util.Comparator

// Orders scene summaries by their update time, newest first.
class NewestFirst : Comparator<ChatSceneSummary> {
    override fun compare(a: ChatSceneSummary, b: ChatSceneSummary): Int = compareValues(b.updated, a.updated)
}
