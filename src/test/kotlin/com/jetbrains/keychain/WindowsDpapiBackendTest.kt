/*
 * Tests WindowsDpapiBackend, which keeps passwords in keystore.json under a given folder. Every
 * check goes through a new instance over the same folder, so values must come from the file. The
 * tests cover encryption at rest, recovery from a corrupt file and concurrent writers.
 */
package com.jetbrains.keychain

import com.jetbrains.keychain.stubs.StandIns
import java.nio.file.Path
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WindowsDpapiBackendTest {
  init {
    // Must run before any call into Kernel32 or Crypt32, because it changes the calling convention
    // JNA uses for them.
    StandIns.install()
  }

  @TempDir
  lateinit var dir: Path

  @Test
  fun `sets, reads and deletes a password, kept encrypted for a new instance`() {
    WindowsDpapiBackend(dir).setPassword("svc", "me", "s3cret")
    WindowsDpapiBackend(dir).setPassword("svc", "other", "kept")
    val json = dir.resolve("keystore.json").readText()
    // The file may hold neither the plain password nor its plain Base64 form, so the value must be
    // encrypted.
    assertFalse(json.contains("s3cret") || json.contains(Base64.getEncoder().encodeToString("s3cret".toByteArray())))

    val reopened = WindowsDpapiBackend(dir)
    assertEquals("s3cret", reopened.getPassword("svc", "me"))
    reopened.setPassword("svc", "me", "")
    assertNull(WindowsDpapiBackend(dir).getPassword("svc", "me"))
    assertEquals("kept", WindowsDpapiBackend(dir).getPassword("svc", "other"))
  }

  @Test
  fun `an unreadable store starts empty`() {
    // The backend must treat broken JSON as an empty store and overwrite it on the next set.
    dir.resolve("keystore.json").writeText("{ not json")
    val backend = WindowsDpapiBackend(dir)
    assertNull(backend.getPassword("svc", "me"))
    backend.setPassword("svc", "me", "new")
    assertEquals("new", WindowsDpapiBackend(dir).getPassword("svc", "me"))
  }

  @Test
  fun `passwords set from several threads at once all reach the file`() {
    val backend = WindowsDpapiBackend(dir)
    // Each round, 8 threads set distinct users at once. A lost update from overlapping
    // read-modify-write of the file shows up as a null in the reopened read.
    repeat(20) { round ->
      (0 until 8).map { t -> thread { backend.setPassword("svc", "$round-$t", "p") } }.forEach { it.join() }
      val reopened = WindowsDpapiBackend(dir)
      assertEquals(List(8) { "p" }, (0 until 8).map { reopened.getPassword("svc", "$round-$it") })
    }
  }
}
