/*
 * Exposes SecurityLibraryContext.load as a no-argument function returning its nullable result.
 */
package com.jetbrains.keychain

internal object SecurityLibraryContextLoader : () -> SecurityLibraryContext? {
    override fun invoke(): SecurityLibraryContext? = SecurityLibraryContext.load()
}
