package com.selberix.globals.impl;

import com.selberix.globals.ValueList;
import com.selberix.jdbc.SysList;

/** A value list built in Java, in the list encoding (SysList). */
public class ValueListImpl implements ValueList {
  private final SysList list = new SysList();

  public void append(Object value) {
    list.append(value);
  }

  public byte[] toByteArray() {
    return list.copyData();
  }
}
