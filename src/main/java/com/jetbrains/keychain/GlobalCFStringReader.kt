package com.jetbrains.keychain

import com.sun.jna.NativeLibrary
import com.sun.jna.platform.mac.CoreFoundation.CFStringRef
import com.sun.jna.platform.mac.CoreFoundation.CFTypeRef
import java.util.function.Function

// Reads the global CFString symbol `key` from the library; the argument is ignored.
class GlobalCFStringReader(val library: NativeLibrary, val key: String) : Function<String, CFTypeRef> {
    override fun apply(it: String): CFTypeRef {
        return library.getGlobalVariableAddress(key).getPointer(0).let(::CFStringRef)
    }

}
