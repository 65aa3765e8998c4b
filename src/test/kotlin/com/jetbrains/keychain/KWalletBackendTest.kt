/*
 * Checks that KWalletBackend stores passwords per service and user, that a second set replaces the
 * first, that a fresh instance sees stored values and that a missing user or service reads null.
 */
package com.jetbrains.keychain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** On the wallet stand-in of stubs/kwallet.py, under stubs/desktop-session. */
class KWalletBackendTest {
  @Test
  fun `sets, overwrites and reads passwords, and a missing one reads null`() {
    val backend = KWalletBackend()
    backend.setPassword("svc", "me", "first")
    backend.setPassword("svc", "you", "yours")
    backend.setPassword("svc", "me", "second")
    assertEquals("second", backend.getPassword("svc", "me"))
    assertEquals("yours", KWalletBackend().getPassword("svc", "you"))
    assertNull(backend.getPassword("svc", "nobody"))
    assertNull(backend.getPassword("other", "me"))
  }
}
