/*
 * Connects the keychain backend to the macOS Security framework through JNA. getPassword and
 * setPassword look up generic-password items by the UTF-8 bytes of service and account.
 * setPassword then adds, modifies or deletes an item, depending on what that lookup found. Every
 * framework status code passes through checkForError, which logs failures with the framework's
 * message text and returns the code unchanged so that callers can branch on it. findCertificates
 * builds a Core Foundation query from library constants, cached by name, and parses each returned
 * blob as an X.509 certificate.
 */
package com.jetbrains.keychain

import com.jetbrains.keychain.interop.MacOsKeychainLibrary
import com.jetbrains.keychain.interop.SecKeychainAttribute
import com.jetbrains.keychain.interop.SecKeychainAttributeList
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.platform.mac.CoreFoundation
import com.sun.jna.platform.mac.CoreFoundation.CFArrayRef
import com.sun.jna.platform.mac.CoreFoundation.CFBooleanRef
import com.sun.jna.platform.mac.CoreFoundation.CFDataRef
import com.sun.jna.platform.mac.CoreFoundation.CFStringRef
import com.sun.jna.platform.mac.CoreFoundation.CFTypeRef
import com.sun.jna.ptr.PointerByReference
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MacosKeychainBackend : KeychainBackend {
    private val logger: Logger = LoggerFactory.getLogger(MacosKeychainBackend::class.java)

    /**
     * Bindings to the macOS Security framework, or a stand-in library if the framework
     * couldn't be loaded.
     */
    private val library: MacOsKeychainLibrary = try {
        // Any Throwable from loading is caught here, including linkage errors, so constructing the
        // backend never fails on this step; later calls then go to FallbackMacOsKeychainLibrary.
        Native.load("Security", MacOsKeychainLibrary::class.java)
    } catch (t: Throwable) {
        logger.error("Failed to load Security Framework", t)
        FallbackMacOsKeychainLibrary()
    }

    /**
     * [lazy] is thread-safe by default, which suits our needs.
     */
    private val libraryContext by lazy { SecurityLibraryContext.load() }

    override val name: String
        get() = "macos-system"

    /**
     * Availability depends only on the operating system, not on whether the Security framework
     * actually loaded above.
     */
    override val isAvailable: Boolean
        get() = Platform.isMac()

    /**
     * Retrieves a password from the macOS keychain
     */
    override fun getPassword(service: String, account: String): String? {
        val accountBytes = account.toByteArray()
        val serviceBytes = service.toByteArray()

        // A one-element array serves as the out parameter into which the framework writes the
        // password length.
        val passwordLengthHolder = IntArray(1)
        val outAddress = PointerByReference()
        val itemRef = PointerByReference()
        // checkForError only logs; it returns the status code unchanged, so not-found and success
        // pass through silently.
        val result = checkForError(
            "find",
            library.SecKeychainFindGenericPassword(
                null,
                serviceBytes.size,
                serviceBytes,
                accountBytes.size,
                accountBytes,
                passwordLengthHolder,
                outAddress,
                itemRef,
            ),
        )

        // Authentication failure and user cancellation are both reported as "no password" rather
        // than raised.
        when (result) {
            // errSecAuthFailed
            -25293,
            // userCanceledErr
            -128,
            -> return null
        }

        // When the item is not found (-25300), no buffer is written, so outAddress stays null and
        // the method returns null.
        val passwordPointer = outAddress.value ?: return null

        // The held length bounds the copy; a 12-byte password reads exactly 12 bytes, with no
        // terminator expected.
        val passwordBytes = passwordPointer.getByteArray(0, passwordLengthHolder[0])
        val password = String(passwordBytes)

        // The framework-owned buffer is freed only after its bytes are copied into a JVM String;
        // it must not be read after this call.
        library.SecKeychainItemFreeContent(null, passwordPointer)
        // The item reference returned by the find is owned here as well.
        itemRef.value?.let { library.CFRelease(it) }

        return password
    }

    private fun checkForError(message: String, errorCode: Int): Int {
        when (errorCode) {
            // errSecItemNotFound
            -25300,
            -> return errorCode
            // errSecSuccess
            0,
            -> return errorCode
        }

        // Looks up the framework's human-readable text for the code; when none comes back, only
        // the number is logged.
        val errorMessageRef = library.SecCopyErrorMessageString(errorCode, null)
        val formatted = StringBuilder(message).append(": ")
        if (errorMessageRef == null) {
            formatted.append(errorCode)
        } else {
            // Copies the CFString one UTF-16 unit at a time, using its reported length.
            val chars = CharArray(library.CFStringGetLength(errorMessageRef).toInt())
            for (i in chars.indices) {
                chars[i] = library.CFStringGetCharacterAtIndex(errorMessageRef, i.toLong())
            }
            // The message string comes from a Copy function, so the caller owns it and must
            // release it once it has been copied.
            library.CFRelease(errorMessageRef)
            // Produces text such as "save (new): <framework message> (-25299)".
            formatted.append(chars).append(" (").append(errorCode).append(')')
        }

        // Duplicate items, authentication failure and cancellation are expected outcomes, so they
        // log at warn; every other code logs at error.
        when (errorCode) {
            // errSecDuplicateItem
            -25299,
            // errSecAuthFailed
            -25293,
            // userCanceledErr
            -128,
            -> logger.warn(formatted.toString())
            else -> logger.error(formatted.toString())
        }

        return errorCode
    }

    /**
     * Saves [password] for the targeted [service] + [account] on a macOS keychain.
     * [password] is stored in UTF-8 [String] bytes representation.
     * An empty [password] deletes the stored item.
     *
     * @param service defines a service the password applies to.
     * @param account defines an account the password applies to.
     * @param password [String] to be stored in the UTF-8 [String] bytes representation
     */
    override fun setPassword(service: String, account: String, password: String) {
        val serviceBytes = service.toByteArray()
        val accountBytes = account.toByteArray()

        if (password.isEmpty()) {
            val itemRef = PointerByReference()
            // Passing null for the length and data asks only for the item reference, without
            // reading the secret itself.
            val result = library.SecKeychainFindGenericPassword(
                null,
                serviceBytes.size,
                serviceBytes,
                accountBytes.size,
                accountBytes,
                /* pwdLen = */ null,
                /* pwd = */ null,
                itemRef,
            )
            // Both codes mean there is nothing to delete, and returning here keeps them out of the
            // error log.
            when (result) {
                -67701,
                // errSecItemNotFound
                -25300,
                -> return  // nothing to delete
            }
            // Other failures are logged, but the code continues; if itemRef was never filled,
            // nothing is deleted.
            checkForError("find (for delete)", result)
            val item = itemRef.value
            if (item != null) {
                checkForError("delete", library.SecKeychainItemDelete(item))
                // The item reference returned by the find is owned here and is released after the
                // delete.
                library.CFRelease(item)
            }
            return
        }
        val itemRef = PointerByReference()
        // A not-found result passes silently here; itemRef stays null, which selects the add
        // branch below.
        checkForError(
            "find (for save)",
            library.SecKeychainFindGenericPassword(
                null,
                serviceBytes.size,
                serviceBytes,
                accountBytes.size,
                accountBytes,
                /* pwdLen = */ null,
                /* pwd = */ null,
                itemRef,
            ),
        )

        val passwordBytes = password.toByteArray()
        val item = itemRef.value
        // A missing item is added; an existing one is modified in place, so repeated saves never
        // create duplicates.
        if (item == null) {
            checkForError(
                "save (new)",
                library.SecKeychainAddGenericPassword(
                    null,
                    serviceBytes.size,
                    serviceBytes,
                    accountBytes.size,
                    accountBytes,
                    passwordBytes.size,
                    passwordBytes,
                ),
            )
        } else {
            // Take care to update the account name as well.
            // Since we use library SecKeychainAPI, we need to construct a SecKeychainAttributeList
            // element for this.
            val attr = SecKeychainAttribute()
            attr.tag = 1633903476 // 'acct' (kSecAccountItemAttr)
            // For an empty account, data stays unset and the length is 0.
            attr.length = accountBytes.size
            if (accountBytes.isNotEmpty()) {
                // The attribute holds a pointer, so the account bytes are copied into native
                // memory that the framework can read.
                val mem = Memory(accountBytes.size.toLong())
                mem.write(0, accountBytes, 0, accountBytes.size)
                attr.data = mem
            }
            val attrList = SecKeychainAttributeList()
            attrList.count = 1
            // write() pushes the tag, length and data fields into the structure's native memory
            // before its pointer is taken; without it the list would point at unwritten fields.
            attr.write()
            attrList.attr = attr.pointer
            checkForError(
                "save (update)",
                library.SecKeychainItemModifyContent(item, attrList, passwordBytes.size, passwordBytes),
            )
            library.CFRelease(item)
        }
        // Reached whatever the status codes above were, because checkForError logs and never
        // throws.
        logger.debug("Credentials for ($service, $account) successfully set")
        // Zero the password bytes once they are no longer needed.
        passwordBytes.fill(0)
    }

    /**
     * Retrieves all certificates from the keychain.
     *
     * @return A list of X509Certificate objects representing the certificates found.
     */
    fun findCertificates(): List<X509Certificate> {
        // When the library context failed to load, withSecurityLibraryContext yields null and the
        // elvis below turns it into an empty list.
        return withSecurityLibraryContext {
            // The capacity of 3 matches the three keys set below; null callbacks mean the
            // dictionary neither retains nor releases its keys and values.
            val query = library.CFDictionaryCreateMutable(null, CoreFoundation.CFIndex(3L), null, null)
                ?: run {
                    logger.warn("Couldn't allocate with CFDictionaryCreateMutable")
                    // This is a non-local return from findCertificates, which is allowed because
                    // withSecurityLibraryContext is inline.
                    return emptyList()
                }
            try {
                val resultRef = PointerByReference()
                // query all certificates and return their data
                query.setValue(
                    security.get<CFStringRef>("kSecClass", ::CFStringRef),
                    security.get<CFStringRef>("kSecClassCertificate", ::CFStringRef),
                )
                // Asks for each certificate's encoded bytes rather than for item references.
                query.setValue(
                    security.get<CFStringRef>("kSecReturnData", ::CFStringRef),
                    coreFoundation.get<CFBooleanRef>("kCFBooleanTrue", ::CFBooleanRef),
                )
                // Returns every match instead of only the first.
                query.setValue(
                    security.get<CFStringRef>("kSecMatchLimit", ::CFStringRef),
                    security.get<CFStringRef>("kSecMatchLimitAll", ::CFStringRef),
                )
                val statusCode = checkForError(
                    message = "query item copy certificate",
                    errorCode = library.SecItemCopyMatching(query, resultRef),
                )
                // Not-found (-25300) is returned unchanged by checkForError, so an empty keychain
                // ends here with an empty list.
                if (statusCode != 0) return emptyList()

                val result = resultRef.value ?: return emptyList()
                // With the match limit set to all, the result is an array holding one CFData per
                // certificate.
                val values = CFArrayRef(result)
                try {
                    if (values.count == 0) return emptyList()
                    // Each value of the returned array holds the data of one certificate.
                    buildList {
                        val certificateFactory = CertificateFactory.getInstance("X.509")
                        for (i in 0 until values.count) {
                            val cfData = CFDataRef(values.getValueAtIndex(i))
                            // The bytes are copied out before the array, which owns the CFData
                            // values, is released in the finally block.
                            val certificateBytes = cfData.bytePtr.getByteArray(0L, cfData.length)
                            try {
                                val cert = certificateFactory.generateCertificate(certificateBytes.inputStream())
                                // Certificates of any type other than X509Certificate are dropped.
                                if (cert is X509Certificate) add(cert)
                            } catch (e: CertificateException) {
                                // An unparseable certificate is logged in Base64 and skipped, so
                                // one bad entry does not lose the rest.
                                val encodedCert = Base64.getEncoder().encodeToString(certificateBytes)
                                logger.debug("Error parsing certificate $encodedCert: ", e)
                            }
                        }
                    }
                } finally {
                    // Releasing in finally also covers the early return for an empty array.
                    values.release()
                }
            } finally {
                query.release()
            }
        } ?: emptyList()
    }

    /**
     * Returns the global variable [key] of this [NativeLibrary], dereferenced and converted by [block].
     *
     * **The result is cached by [key], so the same object is returned on every call.**
     *
     * @param[key][String] that contains name of variable
     * @return the converted global variable
     */
    private inline fun <reified R : CFTypeRef> NativeLibrary.get(key: String, crossinline block: (Pointer) -> R): R =
        globalVariableCFTypeRefCache.computeIfAbsent(key) {
            // The symbol's address holds a pointer to the constant, so it is dereferenced once
            // before wrapping. The cache is shared by all libraries and keyed only by name, so
            // names must not repeat across libraries; computeIfAbsent resolves each name once.
            block(getGlobalVariableAddress(key).getPointer(0L))
        } as R

    /**
     * Cache for global variables or constants within [NativeLibrary] context.
     * Use [get] to get object by name.
     */
    private val globalVariableCFTypeRefCache: ConcurrentMap<String, CFTypeRef> = ConcurrentHashMap()

    private inline fun <R> withSecurityLibraryContext(block: SecurityLibraryContext.() -> R): R? {
        // The first access runs the lazy load; a null value means the context could not be loaded.
        val context = libraryContext
        return if (context != null) {
            context.block()
        } else {
            // Because this function is inline, stack element 1 is the method it was inlined into,
            // such as findCertificates; element 0 is getStackTrace itself.
            val methodName = Thread.currentThread().stackTrace.getOrNull(1)?.methodName ?: "<unknown_method_name>"
            logger.warn("Couldn't load native library context but used $methodName")
            null
        }
    }
}
