package com.selberix.globals;

/** A list of values stored as one node value. */
public interface ValueList {
  void append(Object value);
}
