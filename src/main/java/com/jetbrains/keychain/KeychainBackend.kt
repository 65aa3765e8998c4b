package com.jetbrains.keychain

/**
 * One operating-system credential store. Passwords are kept per (service, account) pair.
 */
interface KeychainBackend {
  val name: String

  val isAvailable: Boolean

  /** Returns the stored password, or null when there is none. */
  fun getPassword(service: String, account: String): String?

  /** Stores [password]; an empty [password] deletes the stored one. */
  fun setPassword(service: String, account: String, password: String)

  open class KeychainStorageFailed(message: String) : RuntimeException(message)

  open class KeychainIsNotResponding(message: String) : RuntimeException(message)
}
