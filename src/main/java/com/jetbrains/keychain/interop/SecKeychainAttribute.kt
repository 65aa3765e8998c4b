package com.jetbrains.keychain.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** One attribute of a keychain item: its tag, and [length] bytes at [data]. */
@Structure.FieldOrder("tag", "length", "data")
class SecKeychainAttribute : Structure() {
  @JvmField var tag = 0
  @JvmField var length = 0
  @JvmField var data: Pointer? = null
}
