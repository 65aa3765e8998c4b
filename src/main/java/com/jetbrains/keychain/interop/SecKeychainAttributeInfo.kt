package com.jetbrains.keychain.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** [count] attribute tags and their formats, as two arrays. */
@Structure.FieldOrder("count", "tag", "format")
class SecKeychainAttributeInfo : Structure() {
  @JvmField var count = 0
  @JvmField var tag: Pointer? = null
  @JvmField var format: Pointer? = null
}
