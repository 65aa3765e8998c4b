/*
 * Implements MacOsKeychainLibrary entirely in Kotlin, with no native calls. Every method that
 * returns a status gives -4, pointer-returning methods give null, string reads give zero length
 * and a NUL character, and release or free calls do nothing. Because nothing is ever allocated,
 * the do-nothing frees match the null results. Out-parameters are never written.
 */
package com.jetbrains.keychain

import com.jetbrains.keychain.interop.MacOsKeychainLibrary
import com.jetbrains.keychain.interop.SecKeychainAttributeInfo
import com.jetbrains.keychain.interop.SecKeychainAttributeList
import com.sun.jna.Pointer
import com.sun.jna.platform.mac.CoreFoundation.CFAllocatorRef
import com.sun.jna.platform.mac.CoreFoundation.CFDictionaryRef
import com.sun.jna.platform.mac.CoreFoundation.CFIndex
import com.sun.jna.platform.mac.CoreFoundation.CFMutableDictionaryRef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

// Stub library: every call does nothing and returns -4 or an empty value.
internal class FallbackMacOsKeychainLibrary : MacOsKeychainLibrary {
    /**
     * No message string is made, so there is nothing for a caller to release.
     */
    override fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer? {
        return null
    }

    override fun CFRelease(cf: Pointer) {
    }

    /**
     * A zero length means a loop over the characters reads none of them.
     */
    override fun CFStringGetLength(theString: Pointer): Long {
        return 0
    }

    override fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char {
        return 0.toChar()
    }

    override fun SecKeychainItemDelete(itemRef: Pointer): Int {
        return -4
    }

    override fun SecKeychainItemFreeAttributesAndData(attrList: SecKeychainAttributeList, data: Pointer?): Int {
        return -4
    }

    override fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?) {
    }

    override fun CFDictionaryCreateMutable(
        alloc: CFAllocatorRef?,
        capacity: CFIndex?,
        keyCallBacks: Pointer?,
        valueCallBacks: Pointer?
    ): CFMutableDictionaryRef? {
        return null
    }

    /**
     * The result reference is left untouched, so only the returned status reports the outcome.
     */
    override fun SecItemCopyMatching(search: CFDictionaryRef, result: PointerByReference): Int {
        return -4
    }

    override fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int {
        return -4
    }

    override fun SecKeychainItemCopyAttributesAndData(
        itemRef: Pointer,
        info: SecKeychainAttributeInfo,
        itemClass: IntByReference?,
        attrList: PointerByReference,
        length: IntByReference?,
        outData: PointerByReference?
    ): Int {
        return -4
    }

    /**
     * None of passwordLength, passwordData or itemRef is filled, so they must not be read unless
     * the status says the lookup worked.
     */
    override fun SecKeychainFindGenericPassword(
        keychainOrArray: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray?,
        passwordLength: IntArray?,
        passwordData: PointerByReference?,
        itemRef: PointerByReference?
    ): Int {
        return -4
    }

    /**
     * The password and the item reference are dropped, and nothing is stored.
     */
    override fun SecKeychainAddGenericPassword(
        keychain: Pointer?,
        serviceNameLength: Int,
        serviceName: ByteArray,
        accountNameLength: Int,
        accountName: ByteArray?,
        passwordLength: Int,
        passwordData: ByteArray?,
        itemRef: Pointer?
    ): Int {
        return -4
    }

}
