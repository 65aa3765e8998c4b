/*
 * Exercises GnomeKeychainBackend against a live Secret Service daemon on the session D-Bus, in the
 * fixed order set by @Order. The first test round-trips values through the keyring. The second
 * freezes the daemon to force a timeout. The third locks the login collection and never unlocks
 * it, so it must stay last.
 */
package com.jetbrains.keychain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows

/** On the real gnome-keyring-daemon of stubs/desktop-session. The last test leaves the keyring locked. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class GnomeKeychainBackendTest {
  private val backend = GnomeKeychainBackend()

  /**
   * Reads all of standard output before waiting for exit, so a child with a full pipe cannot block
   * forever; standard error is not read.
   */
  private fun run(vararg command: String): String =
    ProcessBuilder(*command).start().run { inputStream.readAllBytes().decodeToString().also { waitFor() } }

  @Test
  @Order(1)
  fun `sets, updates, reads and deletes a password`() {
    assertNull(backend.getPassword("svc", "me"))
    backend.setPassword("svc", "me", "first")
    backend.setPassword("svc", "you", "yours")
    backend.setPassword("svc", "me", "second ü")
    // A fresh instance reads the value, so it must come from the keyring, and the non-ASCII
    // character must survive the round trip.
    assertEquals("second ü", GnomeKeychainBackend().getPassword("svc", "me"))
    // An empty password deletes the entry instead of storing an empty string, as the null read
    // below shows.
    backend.setPassword("svc", "me", "")
    assertNull(backend.getPassword("svc", "me"))
    assertEquals("yours", backend.getPassword("svc", "you"))
  }

  @Test
  @Order(2)
  fun `a keyring that does not answer in time is not responding`() {
    // Asks the bus for the PID owning org.freedesktop.secrets; the printed reply holds "uint32
    // <pid>", so the text after "uint32", trimmed, is the PID.
    val pid = run(
      "dbus-send", "--session", "--print-reply", "--dest=org.freedesktop.DBus", "/org/freedesktop/DBus",
      "org.freedesktop.DBus.GetConnectionUnixProcessID", "string:org.freedesktop.secrets",
    ).substringAfter("uint32").trim()
    // SIGSTOP freezes the daemon, so its D-Bus calls get no reply.
    run("kill", "-STOP", pid)
    try {
      // The constructor argument bounds the wait, so the store fails with
      // GnomeKeychainIsNotResponding instead of hanging.
      assertThrows<GnomeKeychainIsNotResponding> { GnomeKeychainBackend(1_000).setPassword("svc", "me", "late") }
    } finally {
      // SIGCONT in finally resumes the daemon even when the assertion fails, which the next test
      // needs.
      run("kill", "-CONT", pid)
    }
  }

  @Test
  @Order(3)
  fun `a store that fails carries the keyring's error`() {
    run(
      "dbus-send", "--session", "--print-reply", "--dest=org.freedesktop.secrets", "/org/freedesktop/secrets",
      "org.freedesktop.Secret.Service.Lock", "array:objpath:/org/freedesktop/secrets/collection/login",
    )
    val failure = assertThrows<GnomeKeychainCredentialsStorageFailure> { backend.setPassword("svc", "me", "locked") }
    // The message must end with the daemon's own D-Bus error text, so the backend passes that text
    // through.
    assertTrue(failure.message!!.endsWith("Error: Cannot create an item in a locked collection"), failure.message)
  }
}
