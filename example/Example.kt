package example

import com.jetbrains.keychain.GnomeKeychainBackend
import com.jetbrains.keychain.KWalletBackend
import com.jetbrains.keychain.MacosKeychainBackend
import com.jetbrains.keychain.WindowsDpapiBackend
import com.jetbrains.keychain.WindowsKeychainBackend
import java.nio.file.Path

/**
 * Stores a password with the backend of the given name, when one is given, and prints the one stored:
 * `<backend> <service> <account> [password]`. The windows-dpapi backend keeps its file in the folder
 * that the keystore.dir system property names.
 */
fun main(args: Array<String>) {
  if (args.size !in 3..4) {
    println("usage: <windows-system|windows-dpapi|macos-system|gnome-keyring|kwallet> <service> <account> [password]")
    return
  }
  val (name, service, account) = args
  val backends = listOf(
    WindowsKeychainBackend(),
    WindowsDpapiBackend(Path.of(System.getProperty("keystore.dir", "keystore"))),
    MacosKeychainBackend(),
    GnomeKeychainBackend(),
    KWalletBackend(),
  )
  val backend = backends.first { it.name == name }
  args.getOrNull(3)?.let { backend.setPassword(service, account, it) }
  println("$name: $service $account = ${backend.getPassword(service, account)}")
  if (backend is MacosKeychainBackend) {
    backend.findCertificates().forEach { println("certificate: ${it.subjectX500Principal}") }
  }
}
