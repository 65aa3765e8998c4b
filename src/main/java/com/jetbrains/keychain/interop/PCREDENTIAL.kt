package com.jetbrains.keychain.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** Receives the pointer to the CREDENTIAL that CredRead allocates. */
@Structure.FieldOrder("credential")
class PCREDENTIAL : Structure() {
  @JvmField var credential: Pointer? = null
}
