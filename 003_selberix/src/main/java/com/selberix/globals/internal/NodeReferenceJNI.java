package com.selberix.globals.internal;

/**
 * The base of a node reference: a native handle on a global of the connection given (0: the
 * session shared by all threads) and the subscript count kept in Java.
 */
public class NodeReferenceJNI {
  static {
    System.loadLibrary("globalsjni");
  }

  protected long __impl;
  protected int __subscriptCount;
  protected int __lockTimeout;

  protected NodeReferenceJNI() {
    this(0, null);
  }

  protected NodeReferenceJNI(String name) {
    this(0, name);
  }

  protected NodeReferenceJNI(long impl) {
    this(impl, null);
  }

  protected NodeReferenceJNI(long impl, String name) {
    __impl = initImpl(impl, name);
  }

  protected Object syncLock() {
    return this;
  }

  /** Appends subscripts natively without counting them in __subscriptCount. */
  protected void appendTemporarySubscripts(Object... subscripts) {
    appendSubscriptsImpl(__impl, subscripts);
  }

  /** The value under the subscripts given (for this call only), or null where there is none. */
  public byte[] getBytes(Object... subscripts) {
    synchronized (syncLock()) {
      try {
        appendTemporarySubscripts(subscripts);
        return getBytesImpl(__impl);
      } finally {
        setSubscriptCountImpl(__impl, __subscriptCount);
      }
    }
  }

  /** Whether a value or sub node is under the subscripts given (for this call only). */
  public boolean exists(Object[] subscripts) {
    synchronized (syncLock()) {
      try {
        appendTemporarySubscripts(subscripts);
        return dataImpl(__impl) != 0;
      } finally {
        setSubscriptCountImpl(__impl, __subscriptCount);
      }
    }
  }

  protected native long initImpl(long connection, String name);

  protected native void appendSubscriptsImpl(long impl, Object[] subscripts);

  protected native void setSubscriptCountImpl(long impl, int subscriptCount);

  protected native byte[] getBytesImpl(long impl);

  protected native int dataImpl(long impl);
}
