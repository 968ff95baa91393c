/*
 * Wraps a native node reference, held as a handle in __impl, and exposes list, byte-region,
 * object, query and import operations on it. Each public instance method takes the syncLock()
 * monitor, does at most a small null or length check in Java, and forwards to a native method that
 * receives the handle. The three static default-delimiter setters are native and take no lock.
 * Constructors are package-private; GlobalsConnectionJNIInternal uses the two boolean-flagged
 * constructors to build class node references and may then apply an ECP mode. Subscripts added for
 * a single call are rolled back afterwards by resetting the native subscript count.
 */
package com.selberix.globals.internal.isc;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.TypeInfo;
import com.selberix.globals.ValueList;
import com.selberix.globals.impl.ValueListImpl;
import com.selberix.globals.internal.NodeReferenceJNI;
import com.selberix.globals.internal.ValueListJNI;

/**
 * This class provides access to Caché multi-dimensional array technology.
 */

public class NodeReferenceJNIInternal extends NodeReferenceJNI {
  /**
   * Range size sent to the native layer when setECPMode gets only a mode; the connection depends
   * on this value whenever its stored range size is 0 or less.
   */
  private static final int defaultECPModeRangeSize = 1000000;

  NodeReferenceJNIInternal() {
  }

  NodeReferenceJNIInternal(String name) {
    super(name);
  }

  /**
   * The boolean is never read and only separates this overload from the one that takes a name.
   * After the inherited no-argument setup, the native class reference is initialised and the
   * subscript count and lock timeout are reset to 0 and 10.
   */
  NodeReferenceJNIInternal(String className,
    boolean dummyToMatchImplArgs) {
    initClassNodeReferenceImpl(__impl, className);

    __subscriptCount = 0;
    __lockTimeout = 10;

  }

  /**
   * Works like the constructor above, except the native handle comes from impl and is handed to
   * super before the class reference is initialised on it.
   */
  NodeReferenceJNIInternal(long impl, String className,
    boolean dummyToMatchImplArgs) {
    super(impl);
    initClassNodeReferenceImpl(__impl, className);

    __subscriptCount = 0;
    __lockTimeout = 10;
  }

  NodeReferenceJNIInternal(long impl) {
    super(impl);
  }

  NodeReferenceJNIInternal(long impl, String name) {
    super(impl, name);
  }

  /**
   * This method sets a global name without validating it.
   */
  public void setNameNoValidate(String name) {
    // A null name is rejected in Java with error code 403 before the native call; apart from this
    // check, the name is not validated here.
    synchronized (syncLock()) {
      if (name == null) {
        throw new GlobalsException("Name passed to NodeReference." +
          "setNameNoValidate is null",
          403);
      }
      setNameNoValidateImpl(__impl, name);
    }
  }

  /**
   * {@inheritDoc}
   */
  public long setNextSubNodeAsList(String delimited_string, char delimiter) {
    synchronized (syncLock()) {
      return setNextSubNodeAsListImpl(__impl, delimited_string, delimiter);
    }
  }

  /**
   * {@inheritDoc}
   */
  public long setNextSubNodeAsList(String delimited_string) {
    synchronized (syncLock()) {
      return setNextSubNodeAsListImpl(__impl, delimited_string);
    }
  }

  /**
   * {@inheritDoc}
   */
  public long setNextSubNodeAsList(String[] array) {
    synchronized (syncLock()) {
      return setNextSubNodeAsListImpl(__impl, array);
    }
  }

  /**
   * {@inheritDoc}
   */
  public long setNextSubNodeAsList(Object obj) {
    synchronized (syncLock()) {
      return setNextSubNodeAsListImpl(__impl, obj);
    }
  }

  /**
   * {@inheritDoc}
   */
  public long[]  setNextSubNodeAsList(Object[] array) {
    synchronized (syncLock()) {
      // A null or empty array returns null rather than an empty array, so callers must check for
      // null. Elements go through the single-object native call in order, and retval[ii] holds the
      // result for array[ii].
      if (array == null || array.length == 0)
        return null;
      long[] retval = new long[array.length];
      for (int ii = 0; ii < array.length; ii++) {
        retval[ii] = setNextSubNodeAsListImpl(__impl, array[ii]);
      }
      return retval;
    }
  }

  /**
   * {@inheritDoc}
   */
  public long setNextSubNode(ValueList list) {
    synchronized (syncLock()) {
      // A null list stores nothing and returns 0. A ValueListImpl is passed to native code as an
      // object; any other list is cast to ValueListJNI and its native handle is passed, so other
      // ValueList implementations fail with ClassCastException.
      if (list == null) return 0;
      if (list instanceof com.selberix.globals.impl.ValueListImpl) {
        return setNextSubNodeImpl(__impl, (com.selberix.globals.impl.
          ValueListImpl) list);
      } else {
        return setNextSubNodeImpl(__impl, ((ValueListJNI) list).impl());
      }
    }
  }

  /**
   * This method sets the next sub node from a region of a byte array.
   * Nothing is stored and 0 is returned if the array is null or the
   * length is 0.
   *
   * @param byteArray       Input byte array.
   * @param byteArrayOffset Offset of first byte to use.
   * @param byteArrayLength Number of bytes to use.
   */
  public long setNextSubNode(byte[] byteArray, int byteArrayOffset,
    int byteArrayLength) {
    synchronized (syncLock()) {
      // Only a null array and a zero length are filtered here; offset and length are not
      // range-checked in Java before the native call.
      if (byteArray == null || byteArrayLength == 0) return 0;
      else return setNextSubNodeImpl(__impl, byteArray,
        byteArrayOffset, byteArrayLength);
    }
  }


  /**
   * This method sets a source node value from a byte buffer limited by
   * offset and length.
   *
   * @param byteArray Input byte buffer.
   * @param offset    Offset of first byte to use.
   * @param length    Number of bytes to use.
   */
  public void setFromRegion(byte[] byteArray, int offset, int length) {
    synchronized (syncLock()) {
      // Writes at the node's current subscripts, with none added for this call.
      setBytesFromRegionImpl(__impl, byteArray, offset, length);
    }
  }

  /**
   * This method sets a source node value from a byte buffer limited by
   * offset and length.
   *
   * @param array      Input byte buffer.
   * @param offset     Offset of first byte to use.
   * @param length     Number of bytes to use.
   * @param subscripts Subscripts appended for this call only.
   */
  public void setFromRegion(byte[] array, int offset, int length, Object
    ... subscripts) {
    synchronized (syncLock()) {
      try {
        // The finally block resets the native subscript count to __subscriptCount even when the
        // write throws. Example: with __subscriptCount 2 and subscripts ("a", 5), the native count
        // is back to 2 after the call.
        appendTemporarySubscripts(subscripts);
        setBytesFromRegionImpl(__impl, array, offset, length);
      } finally {
        setSubscriptCountImpl(__impl, __subscriptCount);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void update(java.lang.Object obj) {
    synchronized (syncLock()) {
      updateImpl(__impl, obj);
    }
  }

  /**
   * @undocumented
   */
  public java.lang.Object getObjectById(long id, java.lang.Object obj) {
    synchronized (syncLock()) {
      return getObjectByIdImpl(__impl, id, obj);
    }
  }

  /**
   * @undocumented
   */
  public java.lang.Object getCurrentObject(java.lang.Object obj) {
    synchronized (syncLock()) {
      return getCurrentObjectImpl(__impl, obj);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void updateObject(long id, java.lang.Object obj) {
    synchronized (syncLock()) {
      updateObjectImpl(__impl, id, obj);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void deleteObject(long id) {
    synchronized (syncLock()) {
      deleteObjectImpl(__impl, id);
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getDelimitedStringFromList(char delimiter) {
    synchronized (syncLock()) {
      return getDelimitedStringFromListImpl(__impl, delimiter);
    }
  }

  /**
   * {@inheritDoc}
   */
  public String getDelimitedStringFromList() {
    synchronized (syncLock()) {
      return getDelimitedStringFromListImpl(__impl);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setAsList(String delimited_string, char delimiter) {
    synchronized (syncLock()) {
      setAsListImpl(__impl, delimited_string, delimiter);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setAsList(String delimited_string) {
    synchronized (syncLock()) {
      setAsListImpl(__impl, delimited_string);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setAsList(String[] array) {
    synchronized (syncLock()) {
      setAsListImpl(__impl, array);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setAsList(Object obj) {
    synchronized (syncLock()) {
      setAsListImpl(__impl, obj);
    }
  }

  /**
   * {@inheritDoc}
   */
  public String[] getArrayFromList() {
    synchronized (syncLock()) {
      return getArrayFromListImpl(__impl);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setProjection(int[] projectionFields) {
    synchronized (syncLock()) {
      setProjectionImpl(__impl, projectionFields);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setFieldDelimiter(char delimiter) {
    synchronized (syncLock()) {
      setFieldDelimiterImpl(__impl, delimiter);
    }
  }

  /**
   * {@inheritDoc}
   */
  public long importFile(String pathname, String delimiter) {
    synchronized (syncLock()) {
      return importFileImpl(__impl, pathname, delimiter);
    }
  }

  /**
   * {@inheritDoc}
   */
  public long importFile(String pathname) {
    synchronized (syncLock()) {
      return importFileImpl(__impl, pathname);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setTypeInfo(TypeInfo typeInfo) {
    synchronized (syncLock()) {
      setTypeInfoImpl(__impl, typeInfo);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setCollectionDelimiter(char delimiter) {
    synchronized (syncLock()) {
      setCollectionDelimiterImpl(__impl, delimiter);
    }
  }

  /**
   * @undocumented
   */
  public void setFilter(byte[] filter) {
    synchronized (syncLock()) {
      setFilterImpl(__impl, filter);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setArrayCardinality(int offset, int cardinality) {
    synchronized (syncLock()) {
      setArrayCardinalityImpl(__impl, offset, cardinality);
    }
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getByteArray() {
    synchronized (syncLock()) {
      return getBytesImpl(__impl);
    }
  }

  /**
   * @undocumented
   */
  public com.selberix.globals.Query createQuery() {
    synchronized (syncLock()) {
      // Each call asks native code for a new query handle and wraps it in a new QueryJNI.
      return new QueryJNI(createQueryImpl(__impl));
    }
  }

  /**
   * @undocumented
   */
  public static native void setDefaultTupleDelimiter(String delimiter);

  /**
   * @undocumented
   */
  public static native void setDefaultFieldDelimiter(char delimiter);

  /**
   * @undocumented
   */
  public static native void setDefaultCollectionDelimiter(char delimiter);

  /**
   * {@inheritDoc}
   */
  public void useMachineNameSubscript(boolean enable) {
    synchronized (syncLock()) {
      useMachineNameSubscriptImpl(__impl, enable);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setECPMode(int ECPMode) {
    synchronized (syncLock()) {
      // A mode-only call passes defaultECPModeRangeSize, so setECPMode(m) behaves like
      // setECPMode(m, 1000000).
      setECPModeImpl(__impl, ECPMode, defaultECPModeRangeSize);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setECPMode(int ECPMode, int ECPRangeSize) {
    synchronized (syncLock()) {
      setECPModeImpl(__impl, ECPMode, ECPRangeSize);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void setNamespace(String namespace) {
    synchronized (syncLock()) {
      setNamespaceImpl(__impl, namespace);
    }
  }

  /**
   * Native entry points; each takes a native node-reference handle first. The overloads taking a
   * long handle or a ValueListImpl serve the two branches of setNextSubNode(ValueList).
   */
  native void initClassNodeReferenceImpl(long nodeReferenceImpl,
    String className);

  native void setBytesFromRegionImpl(long __impl, byte[] array,
    int offset, int length);

  native long setNextSubNodeAsListImpl(long impl, String delimited_string,
    char delimiter);

  native long setNextSubNodeAsListImpl(long impl,
    String delimited_string);

  native long setNextSubNodeAsListImpl(long impl, String[] array);

  native long setNextSubNodeAsListImpl(long impl, Object obj);

  native long[] setNextSubNodeAsListImpl(long impl, Object[] array);

  native long setNextSubNodeImpl(long impl, long valueListImpl);

  native long setNextSubNodeImpl(long impl, byte[] byteArray,
    int offset, int length);

  native long setNextSubNodeImpl(long impl, ValueListImpl list);

  native void updateImpl(long impl, java.lang.Object obj);

  native java.lang.Object getObjectByIdImpl(long impl, long id,
    java.lang.Object obj);

  native java.lang.Object getCurrentObjectImpl(long impl,
    java.lang.Object obj);

  native void updateObjectImpl(long impl, long id, java.lang.Object obj);

  native void deleteObjectImpl(long impl, long id);

  native String getDelimitedStringFromListImpl(long impl, char delimiter);

  native String getDelimitedStringFromListImpl(long impl);

  native void setAsListImpl(long impl, String delimited_string,
    char delimiter);

  native void setAsListImpl(long impl, String delimited_string);

  native void setAsListImpl(long impl, String[] array);

  native void setAsListImpl(long impl, Object obj);

  native String[] getArrayFromListImpl(long impl);

  native void setProjectionImpl(long impl, int[] projectionFields);

  native void setFieldDelimiterImpl(long impl, char delimiter);

  native long importFileImpl(long impl, String path, String delimiter);

  native long importFileImpl(long impl, String path);

  native void setTypeInfoImpl(long impl, java.lang.Object typeInfo);

  native void setCollectionDelimiterImpl(long impl, char delimiter);

  native void setFilterImpl(long impl, byte[] filter);

  native void setArrayCardinalityImpl(long impl, int offset,
    int cardinality);

  native long createQueryImpl(long impl);

  /**
   * The last four natives are private, so they are reached only through the synchronized wrappers
   * above.
   */
  private native void useMachineNameSubscriptImpl(long __impl,
    boolean enable);

  private native void setECPModeImpl(long __impl, int ECPMode,
    int ECPRangeSize);

  private native void setNamespaceImpl(long __impl,
    String namespace);

  private native void setNameNoValidateImpl(long __impl,
    String name);

}
