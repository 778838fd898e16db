/*
 * Abstracts how a child command is confined: wrap returns the argument list to launch in place of
 * the command.
 */
package com.altatix.manim.sandbox

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

interface Sandbox {

    val name: String

    fun wrap(command: List<String>, writable: List<Path>, scratch: Path): List<String>

    companion object {

        fun detect(
            os: String = System.getProperty("os.name"),
            exists: (Path) -> Boolean = { Files.isExecutable(it) },
        ): Sandbox {
            // The && short-circuits, so for an os such as "Linux" exists is never called and
            // NoSandbox is returned.
            return if (os.lowercase().contains("mac") && exists(Paths.get(MacSandbox.PROGRAM))) MacSandbox() else NoSandbox
        }
    }
}
