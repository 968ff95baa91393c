package com.selberix.globals.internal.isc;

import com.selberix.globals.Query;

/** A query held by the native library: a handle. */
public class QueryJNI implements Query {
  final long __impl;

  QueryJNI(long impl) {
    __impl = impl;
  }
}
