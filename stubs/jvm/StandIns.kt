/*
 * JVM side of the stand-ins in stubs/, for running the library on Linux: jna-platform's Kernel32 and
 * Crypt32 are stdcall libraries, a convention that JNA refuses off Windows, so their native libraries
 * are switched to the C convention of the stand-in before their first call.
 */
package com.jetbrains.keychain.stubs

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.NativeLibrary
import com.sun.jna.platform.win32.Crypt32
import com.sun.jna.platform.win32.Kernel32
import java.lang.reflect.Proxy

object StandIns {
  fun install() {
    val callFlags = NativeLibrary::class.java.getDeclaredField("callFlags").apply { isAccessible = true }
    for (library in listOf(Kernel32.INSTANCE, Crypt32.INSTANCE)) {
      callFlags.setInt((Proxy.getInvocationHandler(library) as Library.Handler).nativeLibrary, Function.C_CONVENTION)
    }
  }
}

/** Runs the example on the stand-ins. */
fun main(args: Array<String>) {
  StandIns.install()
  example.main(args)
}
