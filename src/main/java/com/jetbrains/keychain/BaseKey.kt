/*
 * Builds keychain keys by joining the service and id with a hyphen.
 */
package com.jetbrains.keychain

internal data class BaseKey(override val value: String) : Key {
  companion object {
    fun from(service: String, id: String): BaseKey = BaseKey("$service-$id")
  }
}
