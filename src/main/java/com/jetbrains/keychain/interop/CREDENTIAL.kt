/*
 * Mirrors the Windows CREDENTIALW structure for JNA. FieldOrder must match the native field order,
 * since JNA lays the fields out in exactly that order.
 */
package com.jetbrains.keychain.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.platform.win32.WinBase.FILETIME

/** The CREDENTIALW structure. */
@Structure.FieldOrder(
  "Flags", "Type", "TargetName", "Comment", "LastWritten", "CredentialBlobSize", "CredentialBlob",
  "Persist", "AttributeCount", "Attributes", "TargetAlias", "UserName"
)
class CREDENTIAL : Structure {
  constructor() : super()

  /** Reads the structure at [p]. */
  constructor(p: Pointer) : super(p) {
    // Reading at once copies the native fields into the Kotlin ones, so they stay valid after the
    // native memory is freed.
    read()
  }

  @JvmField var Flags = 0
  @JvmField var Type = 0
  @JvmField var TargetName: WString? = null
  @JvmField var Comment: WString? = null
  @JvmField var LastWritten = FILETIME()
  @JvmField var CredentialBlobSize = 0
  @JvmField var CredentialBlob: Pointer? = null
  @JvmField var Persist = 0
  @JvmField var AttributeCount = 0
  @JvmField var Attributes: Pointer? = null
  @JvmField var TargetAlias: WString? = null
  @JvmField var UserName: WString? = null
}
