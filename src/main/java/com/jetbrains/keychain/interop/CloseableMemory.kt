package com.jetbrains.keychain.interop

import com.sun.jna.Memory
import java.io.Closeable

/**
 * Memory allocation tied to Closable lifecycle for explicit close or
 * use in try-with-resources block
 */
class CloseableMemory(size: Long) : Memory(size), Closeable {
  override fun close() {
    super.dispose()
  }
}
