/*
 * Binds the libsecret shared library secret-1 through JNA and passes strings as UTF-8.
 */
package com.jetbrains.keychain.interop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * The libsecret functions in use, and GLib's g_error_free. The attributes are name and value pairs
 * ended by null.
 */
interface LibSecret : Library {
  /**
   * The vararg attributes map onto libsecret's C varargs, so the list must end with null or the
   * library reads past it.
   */
  fun secret_schema_new(name: String, flags: Int, vararg attributes: Any?): Pointer

  fun secret_password_store_sync(
    schema: Pointer,
    collection: String?,
    label: String,
    password: String,
    cancellable: Pointer?,
    error: PointerByReference,
    vararg attributes: Any?
  ): Boolean

  /**
   * Returns null when no password matches. A non-null result must be released with
   * secret_password_free.
   */
  fun secret_password_lookup_sync(schema: Pointer, cancellable: Pointer?, error: PointerByReference, vararg attributes: Any?): Pointer?

  fun secret_password_clear_sync(schema: Pointer, cancellable: Pointer?, error: PointerByReference, vararg attributes: Any?): Boolean

  fun secret_password_free(password: Pointer)

  fun g_error_free(error: Pointer)

  companion object {
    const val SECRET_SCHEMA_NONE = 0
    const val SECRET_SCHEMA_ATTRIBUTE_STRING = 0
    const val SECRET_COLLECTION_DEFAULT = "default"

    // Loading happens on first access to INSTANCE and throws there if the library cannot be found.
    val INSTANCE: LibSecret =
      Native.load("secret-1", LibSecret::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8"))
  }
}
