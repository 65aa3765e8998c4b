/*
 * Names the entry that stores a chunk count: the base key value plus "-chunks-count". It keeps the
 * base key alongside.
 */
package com.jetbrains.keychain

internal data class ChunksCountKey private constructor(
  override val value: String,
  val baseKey: BaseKey
) : Key {
  companion object {
    fun from(baseKey: BaseKey): ChunksCountKey =
      ChunksCountKey("${baseKey.value}-chunks-count", baseKey)

    fun from(service: String, id: String): ChunksCountKey = from(BaseKey.from(service, id))
  }
}
