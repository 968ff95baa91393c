package com.selberix.globals;

/**
 * The field type information a node reference takes for imports: the event metadata's TypeInfo
 * (a base type plus a cardinality offset, or the types of an object's fields: setTypeInfo takes
 * the types of a row's fields this way).
 */
public class TypeInfo extends com.selberix.xep.internal.metadata.TypeInfo {
  public TypeInfo(int type) {
    super(type);
  }

  public TypeInfo(int type, int offset) {
    super(type, offset);
  }

  public TypeInfo(int type, TypeInfo[] fields) {
    super(type, fields);
  }
}
