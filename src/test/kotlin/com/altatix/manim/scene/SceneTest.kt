/*
 * Checks the scene model from three sides: SceneRules turning bad scenes into placed STRUCTURE
 * problems, SceneEditor refusing or applying edit lists, and SceneComposer emitting Python source
 * with a map from module lines back to beats and helpers. All tests share one fixture scene that
 * passes the rules.
 */
package com.altatix.manim.scene

import com.altatix.manim.scene.edit.EditOutcome
import com.altatix.manim.scene.edit.InsertBeat
import com.altatix.manim.scene.edit.MoveBeat
import com.altatix.manim.scene.edit.RemoveBeat
import com.altatix.manim.scene.edit.ReplaceInBeat
import com.altatix.manim.scene.edit.ReplaceInHelpers
import com.altatix.manim.scene.edit.SceneEdit
import com.altatix.manim.scene.edit.SceneEditor
import com.altatix.manim.scene.edit.SetBeat
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SceneTest {
    /**
     * Beat b's code holds "x = 1" twice, so replacing that text is refused as ambiguous; its
     * narration carries quotes the composer must escape.
     */
    private val scene = ManimScene(
        "T", "", "def twice(x):\n    return x * 2",
        listOf(Beat("a", code = "self.wait(1)"), Beat("b", narration = "Say \"hi\"", code = "x = 1\nself.wait(x)\nx = 1")),
    )

    @Test
    fun `scene rules refuse what cannot be composed`() {
        assertEquals(listOf("the scene has no beats; add one with code that animates"), SceneRules.problems(ManimScene()).map { it.message })
        val bad = ManimScene(beats = listOf(Beat("Up"), Beat("ok", code = "# only a comment"), Beat("ok", code = "self.wait()")))
        // Problems do not follow beat order: both "ok" places wrap the two "Up" ones.
        assertEquals(
            listOf("beat \"ok\"", "beat \"Up\"", "beat \"Up\"", "beat \"ok\""),
            SceneRules.problems(bad).map { it.place.toString() },
        )
        assertTrue(SceneRules.problems(bad).all { it.kind == SceneProblem.STRUCTURE })
        // Forty-one beats whose code is just pass give one problem in total, not one per beat.
        assertEquals(1, SceneRules.problems(ManimScene(beats = (0..40).map { Beat("b$it", code = "pass") })).size)
        assertTrue(SceneRules.problems(scene).isEmpty())
    }

    @Test
    fun `each edit refuses what it cannot do and a refused list applies nothing`() {
        val refusals = listOf<SceneEdit>(
            InsertBeat(1, Beat("a")), InsertBeat(4, Beat("c")), MoveBeat("z", 1), MoveBeat("a", 3), RemoveBeat("z"),
            ReplaceInBeat("a", "", "y"), ReplaceInBeat("a", "nowhere", "y"), ReplaceInBeat("b", "x = 1", "y"),
            ReplaceInBeat("a", "wait", "y", field = "note"), ReplaceInHelpers("nowhere", "y"), SetBeat(Beat(" ")),
        )
        val outcome = SceneEditor.apply(scene, refusals) as EditOutcome.Refused
        // Each refused edit yields one message, in list order; the text up to ": " and any tail
        // after ";" are cut so only the reason is compared. With two beats, an insert may go at 1
        // to 3 and a move to 1 to 2.
        assertEquals(
            listOf(
                "a beat \"a\" already exists", "at must be from 1 to 3", "there is no beat \"z\"", "to must be from 1 to 2",
                "there is no beat \"z\"", "find is empty", "\"nowhere\" is not in beat \"a\"'s code",
                "\"x = 1\" occurs more than once in beat \"b\"'s code", "field must be code, narration or title", "\"nowhere\" is not in the helpers",
                "the beat needs an id",
            ),
            outcome.problems.map { it.substringAfter(": ").substringBefore(";") },
        )
        assertEquals(EditOutcome.Refused(listOf("no edits were given")), SceneEditor.apply(scene, emptyList()))
        // Edits run in order: once b moves to the front, a sits at index 1 and its single "1"
        // becomes "2".
        val moved = SceneEditor.apply(scene, listOf(MoveBeat("b", 1), ReplaceInBeat("a", "1", "2"))) as EditOutcome.Applied
        assertEquals(listOf("b", "a"), moved.scene.beats.map { it.id })
        assertEquals("self.wait(2)", moved.scene.beats[1].code)
    }

    @Test
    fun `the composer's source map places a module line in its beat or the helpers`() {
        val composed = SceneComposer.compose(scene.copy(helpers = "\tdef twice(x):\n\t    return x * 2"))
        val lines = composed.source.lines()
        // indexOf is zero-based; adding 1 gives the one-based module line the map takes.
        val wait = lines.indexOf("        self.wait(x)") + 1
        assertEquals(SourcePlace("b", line = 2), composed.map.place(wait))
        // The helpers were given tab-indented, yet their second line is expected with four spaces,
        // so the tab is gone in the module.
        assertEquals(SourcePlace(helpers = true, line = 2), composed.map.place(lines.indexOf("    return x * 2") + 1))
        assertEquals(SourcePlace.SCENE, composed.map.place(1))
        // firstLine gives the module line of b's first code line, just above self.wait(x).
        assertEquals(wait - 1, composed.map.firstLine("b"))
        // The narration's quotes must reach the Python tuple backslash-escaped; the source serves
        // as the failure message.
        assertTrue("        (\"b\", \"\", \"Say \\\"hi\\\"\")," in lines && "class Explain(BeatScene):" in lines, composed.source)
    }
}
