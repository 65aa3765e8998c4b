/*
 * Loads the Security and CoreFoundation native libraries as a pair, returning a context holding
 * both, or null with a logged error if either load fails.
 */
package com.jetbrains.keychain

import com.sun.jna.NativeLibrary
import org.slf4j.LoggerFactory

@Suppress("unused")
internal class SecurityLibraryContext(
    val security: NativeLibrary,
    val coreFoundation: NativeLibrary
) {
    companion object {
        fun load(): SecurityLibraryContext? {
            val security = try {
                NativeLibrary.getInstance("Security")
            } catch (t: Throwable) {
                logger.error("Failed to load Security Framework NativeLibrary", t)
                return null
            }

            // Reached only after Security loaded, yet a failure here still returns null, so
            // callers never get a partial context.
            val coreFoundation = try {
                NativeLibrary.getInstance("CoreFoundation")
            } catch (t: Throwable) {
                logger.error("Failed to load CoreFoundation Framework NativeLibrary", t)
                return null
            }

            return SecurityLibraryContext(security, coreFoundation)
        }

        private val logger = LoggerFactory.getLogger(SecurityLibraryContext::class.java)
    }
}
