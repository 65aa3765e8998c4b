/*
 * Derives per-chunk keys from a base key by appending "-part-" and the chunk index.
 */
package com.jetbrains.keychain

internal data class ChunkedCredentialsKey(override val value: String) : Key {
  companion object {
    fun from(chunkNumber: Int, key: BaseKey): ChunkedCredentialsKey =
      ChunkedCredentialsKey("${key.value}-part-$chunkNumber")

    /**
     * Indices run from 0 to chunksCount - 1, so a count of zero or less gives an empty list.
     */
    fun createKeysFrom(chunksCount: Int, key: BaseKey): List<ChunkedCredentialsKey> {
      return (0 until chunksCount).map { chunkIndex ->
        ChunkedCredentialsKey("${key.value}-part-$chunkIndex")
      }
    }
  }
}
