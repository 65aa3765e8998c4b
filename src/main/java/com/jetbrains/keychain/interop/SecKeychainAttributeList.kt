package com.jetbrains.keychain.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** [count] attributes, laid out one after another at [attr]. */
@Structure.FieldOrder("count", "attr")
class SecKeychainAttributeList : Structure() {
  @JvmField var count = 0
  @JvmField var attr: Pointer? = null
}
