/*
 * Drives WindowsKeychainBackend through CredAdvapi32 and reads raw entries with stored to check
 * their layout. A value lives under the target "service-user". A long value is gzip-compressed and
 * marked by the comment "gzip". A value still too long is split into -part-N entries with a
 * -chunks-count entry. Switching between layouts must remove the old entries, and failed writes
 * must keep the old value.
 */
package com.jetbrains.keychain

import com.jetbrains.keychain.interop.CREDENTIAL
import com.jetbrains.keychain.interop.CredAdvapi32
import com.jetbrains.keychain.interop.PCREDENTIAL
import com.jetbrains.keychain.stubs.StandIns
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class WindowsKeychainBackendTest {
  init {
    StandIns.install()
  }

  private val backend = WindowsKeychainBackend()

  /** The comment and blob size stored under [target], or null where nothing is. */
  private fun stored(target: String): Pair<String?, Int>? {
    val p = PCREDENTIAL()
    // CredRead returns false when no generic credential has that target, which maps to null.
    if (!CredAdvapi32.INSTANCE.CredRead(target, CredAdvapi32.CRED_TYPE_GENERIC, 0, p)) return null
    val credential = CREDENTIAL(p.credential!!)
    // Copies the fields before CredFree releases the native buffer, and returns them through also.
    return (credential.Comment?.toString() to credential.CredentialBlobSize).also { CredAdvapi32.INSTANCE.CredFree(p.credential!!) }
  }

  @Test
  fun `sets, reads and deletes a password`() {
    backend.setPassword("svc", "short", "s3cret")
    assertEquals("s3cret", backend.getPassword("svc", "short"))
    backend.setPassword("svc", "short", "")
    assertNull(backend.getPassword("svc", "short"))
  }

  @Test
  fun `a long password is stored gzip-compressed, and one still too long in chunks`() {
    // 5000 identical characters compress well, so one gzip entry is enough.
    val long = "a".repeat(5000)
    backend.setPassword("svc", "long", long)
    assertEquals(long, backend.getPassword("svc", "long"))
    assertEquals("gzip", stored("svc-long")!!.first)

    // 4000 random bytes give 8000 hex characters that compress poorly, so even gzipped the value
    // needs chunks.
    val random = Random(1).nextBytes(4000).joinToString("") { "%02x".format(it) }
    backend.setPassword("svc", "long", random)
    assertEquals(random, backend.getPassword("svc", "long"))
    // Moving to chunks removes the single entry under the plain target.
    assertNull(stored("svc-long"))
    assertNotNull(stored("svc-long-chunks-count"))
    assertEquals("gzip", stored("svc-long-part-1")!!.first)

    // Moving back to one entry removes the chunk count and the parts.
    backend.setPassword("svc", "long", long)
    assertNull(stored("svc-long-chunks-count"))
    assertNull(stored("svc-long-part-0"))
    assertEquals(long, backend.getPassword("svc", "long"))
  }

  @Test
  fun `an empty password deletes every chunk, and a missing chunk reads as null`() {
    val random = Random(2).nextBytes(4000).joinToString("") { "%02x".format(it) }
    backend.setPassword("svc", "chunked", random)
    // Deleting one part directly makes the stored value incomplete; the read must then be null,
    // not a partial value.
    CredAdvapi32.INSTANCE.CredDelete("svc-chunked-part-1", CredAdvapi32.CRED_TYPE_GENERIC, 0)
    assertNull(backend.getPassword("svc", "chunked"))

    backend.setPassword("svc", "chunked", "")
    assertNull(stored("svc-chunked-chunks-count"))
    assertNull(stored("svc-chunked-part-0"))
  }

  @Test
  fun `a failed write keeps the stored password`() {
    // Delegates everything except CredWrite, which fails for the plain target and for part-1, so
    // both a single-entry write and a chunked write fail.
    val failing = WindowsKeychainBackend(object : CredAdvapi32 by CredAdvapi32.INSTANCE {
      override fun CredWrite(credential: CREDENTIAL, flags: Int) =
        credential.TargetName.toString() !in setOf("svc-kept", "svc-kept-part-1") && CredAdvapi32.INSTANCE.CredWrite(credential, flags)
    })
    val random = Random(3).nextBytes(4000).joinToString("") { "%02x".format(it) }
    backend.setPassword("svc", "kept", "s3cret")
    failing.setPassword("svc", "kept", random)
    // The failed chunked write left the earlier short value readable.
    assertEquals("s3cret", backend.getPassword("svc", "kept"))

    backend.setPassword("svc", "kept", random)
    failing.setPassword("svc", "kept", "short")
    // The failed single-entry write left the chunked value intact.
    assertEquals(random, backend.getPassword("svc", "kept"))
  }
}
