package com.altatix.manim.scene

/**
 * Where each beat's code sits in the generated module, so that a module line
 * can be mapped back to a line local to a beat or to the helpers.
 */
class SourceMap(private val regions: List<Region>) {

    data class Region(val first: Int, val last: Int, val beat: String?, val helpers: Boolean)

    /** Places one line of the module. Lines outside any region are the scene plumbing. */
    fun place(line: Int): SourcePlace {
        val region = regions.firstOrNull { line in it.first..it.last } ?: return SourcePlace.SCENE
        return SourcePlace(region.beat, region.helpers, line - region.first + 1)
    }

    /** First module line of the beat's region, or null if no region has that id. */
    fun firstLine(id: String): Int? = regions.firstOrNull { it.beat == id }?.first
}
