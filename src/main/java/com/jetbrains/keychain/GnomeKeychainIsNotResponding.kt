/*
 * Not-responding failure for the GNOME keyring. Its factory returns the same fixed message on
 * every call.
 */
package com.jetbrains.keychain

class GnomeKeychainIsNotResponding(message: String) : KeychainBackend.KeychainIsNotResponding(message) {
    internal companion object {
        fun credentialsStorageFailed(): GnomeKeychainIsNotResponding {
            return GnomeKeychainIsNotResponding("Gnome keyring did not respond to the function calls. Cannot store the credentials in the keychain ")

        }
    }
}
