/*
 * Runs MacosKeychainBackend on the test keychain. Passwords are added, updated and deleted.
 * findCertificates must return the certificate files found in a folder and skip any other file
 * there.
 */
package com.jetbrains.keychain

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MacosKeychainBackendTest {
  private val backend = MacosKeychainBackend()

  @Test
  fun `adds, reads, updates and deletes a password`() {
    assertNull(backend.getPassword("svc", "me"))
    backend.setPassword("svc", "me", "first")
    assertEquals("first", backend.getPassword("svc", "me"))
    backend.setPassword("svc", "me", "second")
    assertEquals("second", backend.getPassword("svc", "me"))
    // An empty password deletes the item, so the read after it is null.
    backend.setPassword("svc", "me", "")
    assertNull(backend.getPassword("svc", "me"))
  }

  @Test
  fun `lists the certificates of the keychain and skips what is no certificate`(@TempDir keys: Path) {
    // The stand-in keychain holds the files of this folder.
    val folder = Files.createDirectories(Path.of(System.getenv("KEYCHAIN_CERTIFICATES")))
    // Uses the keytool of the running JDK, so nothing depends on the PATH.
    val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
    for (name in listOf("first", "second")) {
      val store = listOf("-keystore", "$keys/store.p12", "-storepass", "changeit", "-alias", name)
      // For each alias, -genkeypair makes an EC key with a self-signed certificate, and
      // -exportcert writes that certificate as <alias>.cer into the keychain folder; every command
      // must exit 0.
      for (command in listOf(listOf("-genkeypair", "-keyalg", "EC", "-dname", "CN=$name"), listOf("-exportcert", "-file", "$folder/$name.cer"))) {
        assertEquals(0, ProcessBuilder(listOf(keytool) + command + store).inheritIO().start().waitFor())
      }
    }
    // A file that is no certificate must be skipped, not make the listing fail.
    folder.resolve("notes.txt").writeText("no certificate")

    // Subject names are compared as a set, so listing order does not matter.
    assertEquals(setOf("CN=first", "CN=second"), backend.findCertificates().map { it.subjectX500Principal.name }.toSet())
  }
}
