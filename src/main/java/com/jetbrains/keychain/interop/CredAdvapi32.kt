package com.jetbrains.keychain.interop

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.win32.W32APIOptions

/** The Credential Manager functions of advapi32, in their unicode (W) form. */
interface CredAdvapi32 : Library {
  fun CredRead(targetName: String, type: Int, flags: Int, pcredential: PCREDENTIAL): Boolean

  fun CredWrite(credential: CREDENTIAL, flags: Int): Boolean

  fun CredDelete(targetName: String, type: Int, flags: Int): Boolean

  fun CredFree(credential: Pointer)

  companion object {
    const val CRED_TYPE_GENERIC = 1
    const val CRED_PERSIST_LOCAL_MACHINE = 2

    val INSTANCE: CredAdvapi32 = Native.load("Advapi32", CredAdvapi32::class.java, W32APIOptions.UNICODE_OPTIONS)
  }
}

/** Copies the bytes into native memory. */
fun ByteArray.byteArrayPointer(): Pointer = Memory(size.toLong()).also { it.write(0, this, 0, size) }
