package com.jetbrains.keychain

import com.jetbrains.keychain.interop.LibSecret
import com.jetbrains.keychain.interop.gio.GError
import com.sun.jna.Platform
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * GNOME Keyring, through libsecret. Passwords are kept in the default collection under the
 * service and account attributes.
 *
 * @param timeoutMillis how long a call waits for the keyring before it gives up.
 */
class GnomeKeychainBackend(private val timeoutMillis: Long = 10_000) : KeychainBackend {
  private val library by lazy { LibSecret.INSTANCE }

  private val schema by lazy {
    library.secret_schema_new(
      "com.jetbrains.keychain", LibSecret.SECRET_SCHEMA_NONE,
      "service", LibSecret.SECRET_SCHEMA_ATTRIBUTE_STRING,
      "account", LibSecret.SECRET_SCHEMA_ATTRIBUTE_STRING,
      null,
    )
  }

  /** A call that the keyring never answers keeps its thread, so each call may take a new one. */
  private val executor = Executors.newCachedThreadPool { Thread(it, "gnome-keyring").apply { isDaemon = true } }

  override val name: String
    get() = "gnome-keyring"

  override val isAvailable: Boolean
    get() = Platform.isLinux()

  override fun getPassword(service: String, account: String): String? = call { error ->
    library.secret_password_lookup_sync(schema, null, error, *attributes(service, account))
      ?.let { password ->
        try {
          password.getString(0, "UTF-8")
        } finally {
          library.secret_password_free(password)
        }
      }
  }

  override fun setPassword(service: String, account: String, password: String) {
    call { error ->
      if (password.isEmpty()) {
        library.secret_password_clear_sync(schema, null, error, *attributes(service, account))
      } else {
        library.secret_password_store_sync(
          schema, LibSecret.SECRET_COLLECTION_DEFAULT, "$service $account", password, null, error,
          *attributes(service, account),
        )
      }
    }
  }

  /** The schema's attributes, as libsecret takes them: name and value pairs ended by null. */
  private fun attributes(service: String, account: String): Array<Any?> =
    arrayOf("service", service, "account", account, null)

  /**
   * Runs [block] with a place for a GError, and waits for it at most [timeoutMillis]. A GError that
   * it sets is thrown as [GnomeKeychainCredentialsStorageFailure].
   */
  private fun <T> call(block: (PointerByReference) -> T): T {
    val error = PointerByReference()
    val result = try {
      executor.submit<T> { block(error) }.get(timeoutMillis, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
      throw GnomeKeychainIsNotResponding.credentialsStorageFailed()
    } catch (e: ExecutionException) {
      throw e.cause ?: e
    }
    val errorPointer = error.value ?: return result
    try {
      throw GnomeKeychainCredentialsStorageFailure.credentialsStorageFailed(GError(errorPointer).apply { read() })
    } finally {
      library.g_error_free(errorPointer)
    }
  }
}
