/*
 * A serializable map of string maps, plus the default Json instance used to encode it.
 */
package com.jetbrains.keychain

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
internal class CredStore(val credentials: Map<String, Map<String, String>>)

internal val CredStoreJson = Json
