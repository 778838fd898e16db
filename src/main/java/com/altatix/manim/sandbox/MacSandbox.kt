/*
 * Confines a command with macOS sandbox-exec. wrap writes a generated profile to sandbox.sb inside
 * scratch and puts the sandbox-exec invocation in front of the command. Because of this, scratch
 * must already exist and be writable before wrap is called.
 */
package com.altatix.manim.sandbox

import java.nio.file.Files
import java.nio.file.Path

class MacSandbox : Sandbox {
    override val name: String = "sandbox-exec"

    override fun wrap(command: List<String>, writable: List<Path>, scratch: Path): List<String> {
        val profile: Path = scratch.resolve("sandbox.sb")
        Files.writeString(profile, profile(writable))

        return listOf(PROGRAM, "-f", profile.toString()) + command
    }

    // Denies network access and all file writes except under the writable paths and a few devices.
    internal fun profile(writable: List<Path>): String {
        val text = StringBuilder()

        text.append("(version 1)").append('\n')
        text.append("(allow default)").append('\n')
        text.append("(deny network*)").append('\n')
        text.append("(deny file-write*)").append('\n')
        text.append("(allow file-write*")

        // Paths are resolved to real paths, following symlinks when the path exists, and then
        // de-duplicated. Two links to one directory therefore produce one subpath rule.
        writable.map { real(it) }.distinct().forEach { text.append(" (subpath ${quote(it)})") }
        DEVICES.forEach { text.append(" (literal ${quote(it)})") }
        // This regex also closes the allow clause and makes any path starting with /dev/tty
        // writable.
        text.append(" (regex #\"^/dev/tty\"))").append('\n')

        return text.toString()
    }

    private fun real(path: Path): String {
        val resolved = if (Files.exists(path)) path.toRealPath() else path.toAbsolutePath().normalize()

        return resolved.toString()
    }

    /**
     * Backslashes are escaped before quotes, so the escapes added for quotes are not doubled; a"b
     * becomes "a\"b".
     */
    internal fun quote(text: String): String = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    companion object {

        const val PROGRAM: String = "/usr/bin/sandbox-exec"

        private val DEVICES: List<String> = listOf("/dev/null", "/dev/zero", "/dev/dtracehelper")
    }
}
