/*
 * Declares, for JNA, the Security framework and Core Foundation functions used to find, add,
 * change, read and delete keychain items and to turn status codes into messages. Statuses come
 * back as Int, with 0 meaning success.
 */
package com.jetbrains.keychain.interop

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.platform.mac.CoreFoundation.CFAllocatorRef
import com.sun.jna.platform.mac.CoreFoundation.CFDictionaryRef
import com.sun.jna.platform.mac.CoreFoundation.CFIndex
import com.sun.jna.platform.mac.CoreFoundation.CFMutableDictionaryRef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/** The functions of the macOS Security framework (and the Core Foundation ones it re-exports) in use. */
interface MacOsKeychainLibrary : Library {
  /**
   * The caller owns the returned CFString and must pass it to CFRelease.
   */
  fun SecCopyErrorMessageString(status: Int, reserved: Pointer?): Pointer?

  fun CFRelease(cf: Pointer)

  fun CFStringGetLength(theString: Pointer): Long

  /**
   * Used with CFStringGetLength, this reads a CFString one UTF-16 unit at a time.
   */
  fun CFStringGetCharacterAtIndex(theString: Pointer, idx: Long): Char

  fun SecKeychainItemDelete(itemRef: Pointer): Int

  fun SecKeychainItemFreeAttributesAndData(attrList: SecKeychainAttributeList, data: Pointer?): Int

  fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)

  fun CFDictionaryCreateMutable(
    alloc: CFAllocatorRef?,
    capacity: CFIndex?,
    keyCallBacks: Pointer?,
    valueCallBacks: Pointer?
  ): CFMutableDictionaryRef?

  fun SecItemCopyMatching(search: CFDictionaryRef, result: PointerByReference): Int

  fun SecKeychainItemModifyContent(itemRef: Pointer, attrList: Any?, length: Int, data: ByteArray?): Int

  fun SecKeychainItemCopyAttributesAndData(
    itemRef: Pointer,
    info: SecKeychainAttributeInfo,
    itemClass: IntByReference?,
    attrList: PointerByReference,
    length: IntByReference?,
    outData: PointerByReference?
  ): Int

  /**
   * On success the password bytes come back in passwordData, with their length in passwordLength.
   * That memory is freed with SecKeychainItemFreeContent.
   */
  fun SecKeychainFindGenericPassword(
    keychainOrArray: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray?,
    passwordLength: IntArray?,
    passwordData: PointerByReference?,
    itemRef: PointerByReference?
  ): Int

  /**
   * itemRef defaults to null, so no reference to the new item is returned.
   */
  fun SecKeychainAddGenericPassword(
    keychain: Pointer?,
    serviceNameLength: Int,
    serviceName: ByteArray,
    accountNameLength: Int,
    accountName: ByteArray?,
    passwordLength: Int,
    passwordData: ByteArray?,
    itemRef: Pointer? = null
  ): Int
}
