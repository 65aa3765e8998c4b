/*
 * D-Bus proxy for the KDE wallet service: open a wallet to get an integer handle, then pass that
 * handle to read, write or check password entries.
 */
package com.jetbrains.keychain;

import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.interfaces.DBusInterface;

@DBusInterfaceName("org.kde.KWallet")


interface KWallet extends DBusInterface {

  String networkWallet();

  int open(String wallet, long walletId, String appId);

  void writePassword(int handle, String folder, String key, String password, String appId);

  String readPassword(int handle, String folder, String key, String appId);

  boolean hasEntry(int handle, String folder, String key, String appId);

}
