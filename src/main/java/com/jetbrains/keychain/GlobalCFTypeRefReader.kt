package com.jetbrains.keychain

import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.sun.jna.platform.mac.CoreFoundation.CFTypeRef
import java.util.function.Function

// Reads the global symbol `key` from the library and converts its pointer with `block`; the argument is ignored.
class GlobalCFTypeRefReader<R>(val library: NativeLibrary, val key: String, private val block: (Pointer) -> R) : Function<String, CFTypeRef> {
    override fun apply(it: String): CFTypeRef {
        return block(library.getGlobalVariableAddress(key).getPointer(0)) as CFTypeRef
    }

}
