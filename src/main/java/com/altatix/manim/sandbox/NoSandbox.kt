/*
 * Fallback sandbox that returns the command unchanged and ignores the writable paths and scratch.
 */
package com.altatix.manim.sandbox

import java.nio.file.Path

object NoSandbox : Sandbox {
    override val name: String = "none"

    override fun wrap(command: List<String>, writable: List<Path>, scratch: Path): List<String> = command
}
