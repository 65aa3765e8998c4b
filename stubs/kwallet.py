#!/usr/bin/python3
"""Stand-in for KDE's wallet service, for running the KWallet backend without a desktop: not KDE code.

Owns org.kde.kwalletd5 on the session bus and serves /modules/kwalletd5 with the org.kde.KWallet
methods that the library calls. Wallets are kept in memory: a handle from open names a wallet, a
wallet holds folders, a folder maps keys to passwords.
"""
import dbus
import dbus.service
from dbus.mainloop.glib import DBusGMainLoop
from gi.repository import GLib

INTERFACE = "org.kde.KWallet"


class Wallets(dbus.service.Object):
    def __init__(self, bus):
        self.name = dbus.service.BusName("org.kde.kwalletd5", bus)
        super().__init__(bus, "/modules/kwalletd5")
        self.wallets = {}
        self.handles = {}

    @dbus.service.method(INTERFACE, in_signature="", out_signature="s")
    def networkWallet(self):
        return "kdewallet"

    @dbus.service.method(INTERFACE, in_signature="sxs", out_signature="i")
    def open(self, wallet, window_id, app_id):
        handle = len(self.handles) + 1
        self.handles[handle] = self.wallets.setdefault(wallet, {})
        return handle

    @dbus.service.method(INTERFACE, in_signature="issss", out_signature="i")
    def writePassword(self, handle, folder, key, password, app_id):
        self.handles[handle].setdefault(folder, {})[key] = password
        return 0

    @dbus.service.method(INTERFACE, in_signature="isss", out_signature="s")
    def readPassword(self, handle, folder, key, app_id):
        return self.handles[handle].get(folder, {}).get(key, "")

    @dbus.service.method(INTERFACE, in_signature="isss", out_signature="b")
    def hasEntry(self, handle, folder, key, app_id):
        return key in self.handles[handle].get(folder, {})


DBusGMainLoop(set_as_default=True)
service = Wallets(dbus.SessionBus())
GLib.MainLoop().run()
