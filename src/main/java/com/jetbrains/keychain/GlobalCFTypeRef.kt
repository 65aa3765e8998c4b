/*
 * Resolves a native global's address, reads the pointer stored there, and lets block wrap it as a
 * CFTypeRef.
 */
package com.jetbrains.keychain

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.platform.mac.CoreFoundation.CFTypeRef

private inline fun <R : CFTypeRef> NativeLibrary.getGlobalCFTypeRef(symbolName: String, block: (Pointer) -> R): R {
    return block(getGlobalVariableAddress(symbolName).getPointer(0L))
}
