package com.jetbrains.keychain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Runs in its own JVM, with no stand-in for the Security framework on the library path. */
class MacosFallbackTest {
  @Test
  fun `without the Security framework reads nothing, stores nothing and lists no certificate`() {
    val backend = MacosKeychainBackend()
    backend.setPassword("svc", "me", "s3cret")
    assertNull(backend.getPassword("svc", "me"))
    assertEquals(emptyList<Any>(), backend.findCertificates())
  }
}
