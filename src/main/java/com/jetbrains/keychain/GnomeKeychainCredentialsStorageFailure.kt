/*
 * Storage failure for the GNOME keyring. Its factory adds the GError message, when one is given,
 * to a fixed text.
 */
package com.jetbrains.keychain

import com.jetbrains.keychain.interop.gio.GError

class GnomeKeychainCredentialsStorageFailure(message: String) : KeychainBackend.KeychainStorageFailed(message) {
    internal companion object {
        fun credentialsStorageFailed(errorDetails: GError?): GnomeKeychainCredentialsStorageFailure {
            // A null GError gives null here, so only the fixed text is used.
            val errorDetailsMsg = errorDetails?.let { "Error: ${it.messageString}" }
            return GnomeKeychainCredentialsStorageFailure("Cannot store the credentials in GnomeKeyring." + (errorDetailsMsg ?: ""))

        }
    }
}
