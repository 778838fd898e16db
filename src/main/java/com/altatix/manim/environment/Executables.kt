package com.altatix.manim.environment

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Finds executables by their bare name (`python3`, `manim`, `ffmpeg`, `pdflatex`) across the
 * folders that hold them for a given OS — so callers never have to spell out a path or a
 * `.exe`.
 *
 * The process `PATH` is only the starting point: [EXTRA] folders are always searched too.
 */
class Executables(
  private val env: Map<String, String> = System.getenv(),
  private val executable: (Path) -> Boolean = Files::isExecutable,
) {

  /**
   * The full path of [name] in the first folder that holds it, or null when it isn't installed.
   * On Windows `name` matches `name.exe` or `name.cmd` as well as the bare name.
   */
  fun find(name: String): Path? {
    val names = if (windows) listOf("$name.exe", "$name.cmd", name) else listOf(name)
    return folders().asSequence()
      .flatMap { dir -> names.asSequence().map { dir.resolve(it) } }
      .firstOrNull(executable)
  }

  // The folders to search: the process PATH, then the well-known extras.
  private fun folders(): List<Path> {
    val entries = (env["PATH"]?.split(File.pathSeparator) ?: emptyList<String>())
        .filter { it.isNotBlank() } + EXTRA
    return entries.distinct().mapNotNull {
      runCatching { Paths.get(it) }.getOrNull()
    }
  }

  private val windows: Boolean
    get() = System.getProperty("os.name").lowercase().contains("win")

  companion object {
    val EXTRA = listOf("/opt/homebrew/bin", "/usr/local/bin", "/opt/local/bin", "/Library/TeX/texbin", "/usr/bin", "/bin")
  }
}
