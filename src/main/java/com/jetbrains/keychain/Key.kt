package com.jetbrains.keychain

/** The name a credential is stored under. */
internal interface Key {
  val value: String
}
