package com.jetbrains.keychain

import com.sun.jna.Platform
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder

/**
 * KDE Wallet, through the kwalletd5 service on the session bus. Passwords are kept in the network
 * wallet, in a folder named after the service, under the account as key.
 */
class KWalletBackend : KeychainBackend {
  private val wallet: KWallet by lazy {
    DBusConnectionBuilder.forSessionBus().build()
      .getRemoteObject("org.kde.kwalletd5", "/modules/kwalletd5", KWallet::class.java)
  }

  private val handle by lazy { wallet.open(wallet.networkWallet(), 0L, APP_ID) }

  override val name: String
    get() = "kwallet"

  override val isAvailable: Boolean
    get() = Platform.isLinux()

  override fun getPassword(service: String, account: String): String? =
    if (wallet.hasEntry(handle, service, account, APP_ID)) wallet.readPassword(handle, service, account, APP_ID) else null

  override fun setPassword(service: String, account: String, password: String) {
    wallet.writePassword(handle, service, account, password, APP_ID)
  }

  private companion object {
    const val APP_ID = "com.jetbrains.keychain"
  }
}
