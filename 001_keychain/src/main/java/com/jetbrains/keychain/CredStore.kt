package com.jetbrains.keychain

import kotlinx.serialization.Serializable

@Serializable
internal class CredStore(val credentials: Map<String, Map<String, String>>)
