/*
 * JNA mapping of a native GLib error struct, whose fields are laid out in the declared order.
 */
package com.jetbrains.keychain.interop.gio;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;

@Structure.FieldOrder({"domain", "code", "message"})
public class GError extends Structure {

  public int domain;
  public int code;
  public Pointer message;

  public GError() {
    super();
  }

  public GError(Pointer p) {
    super(p);
  }

  public String getMessageString() {
    // Yields null when there is no native message.
    return message != null ? message.getString(0) : null;
  }
}
