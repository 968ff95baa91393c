package com.selberix.globals.internal;

import com.selberix.globals.ValueList;

/** A value list held by the native library: a handle. */
public abstract class ValueListJNI implements ValueList {
  protected long __impl;

  public long impl() {
    return __impl;
  }
}
