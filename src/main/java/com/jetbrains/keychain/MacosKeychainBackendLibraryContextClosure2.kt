package com.jetbrains.keychain

internal object MacosKeychainBackendLibraryContextClosure2 : () -> SecurityLibraryContext? {
    override fun invoke(): SecurityLibraryContext? = SecurityLibraryContext.load()
}
