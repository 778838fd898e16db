package com.altatix.manim.render

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** Job + shared-cache bookkeeping under one root (`<root>/jobs`, `<root>/cache`). */
class RenderStore(val root: Path) {
  private val jobs: Path
    get() = root.resolve("jobs")
  val cache: Path
    get() = root.resolve("cache")

  /** Allocate a fresh job directory; ids sort chronologically in listings. */
  fun job(still: Boolean = false): RenderJob {
    val id =
      String.format(
        "%013d-%s-%s",
        Instant.now().toEpochMilli(),
        UUID.randomUUID().toString().take(8),
        if (still) STILL else VIDEO,
      )
    val dir = Files.createDirectories(jobs.resolve(id))
    Files.createDirectories(cache)
    return RenderJob(
      id = id,
      dir = dir,
      scene = dir.resolve("scene.py"),
      out = Files.createDirectories(dir.resolve("out")),
      tmp = Files.createDirectories(dir.resolve("tmp")),
      home = Files.createDirectories(dir.resolve("home")),
    )
  }

  /** Resolve a job id to its directory; null for anything malformed or absent (no traversal). */
  fun find(id: String): Path? {
    if (!ID.matches(id)) return null
    return jobs.resolve(id).takeIf(Files::isDirectory)
  }

  /** Delete a job's directory entirely. */
  fun remove(id: String) {
    find(id)?.toFile()?.deleteRecursively()
  }

  /**
   * Drop the oldest jobs past the per-kind retention, except [pinned] ones. Still-frame and video
   * jobs are capped independently. A no-op until the jobs directory exists.
   */
  fun prune(videos: Int, stills: Int, pinned: Set<String> = emptySet()) {
    if (!Files.isDirectory(jobs)) return
    val all =
      jobs.listDirectoryEntries().filter { Files.isDirectory(it) && it.name.matches(ID) }.sortedByDescending {
        it.name
      }
    val (s, v) = all.partition { it.name.endsWith("-$STILL") }
    (v.drop(videos) + s.drop(stills)).filter { it.name !in pinned }.forEach { it.toFile().deleteRecursively() }
  }

  /** Delete a job's scratch directories (tmp and home). */
  fun tidy(job: RenderJob) {
    job.tmp.toFile().deleteRecursively()
    job.home.toFile().deleteRecursively()
  }

  companion object {
    // job-kind markers: "v" video, "s" still
    private const val VIDEO = "v"
    private const val STILL = "s"
    // ms timestamp, 8 hex chars of the job uuid, kind marker
    private val ID = Regex("""[0-9]{13}-[0-9a-f]{8}-[$VIDEO$STILL]""")
  }
}
