/*
 * Pairs a chunk key with its loaded bytes, which may be null. Equality and hashing compare the
 * bytes by content, not by array identity.
 */
package com.jetbrains.keychain

internal class ChunkedKeyLoadingResult(
  val key: ChunkedCredentialsKey,
  val value: ByteArray?
) {
  override fun toString(): String {
    return "ChunkedKeyLoadingResult(key=$key, value=${value.contentToString()})"
  }

  override fun hashCode(): Int {
    var result = key.hashCode()
    // A null value contributes 0 to the hash.
    result = 31 * result + (value?.contentHashCode() ?: 0)
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ChunkedKeyLoadingResult) return false

    if (key != other.key) return false
    // contentEquals treats two null arrays as equal.
    if (!value.contentEquals(other.value)) return false

    return true
  }
}
