package com.selberix.globals.internal;

/**
 * The base of a globals connection: a native handle made by initImpl, the session, and the
 * namespace and user given to connect.
 */
public abstract class GlobalsConnectionJNI {
  static {
    System.loadLibrary("globalsjni");
  }

  protected long __impl;
  protected Session __session;
  protected String __namespace;
  protected String __user;
  protected String __password;
  protected boolean __started;

  protected Object syncLock() {
    return this;
  }

  public int getSessionType() {
    return __session.type;
  }

  public long impl() {
    return __impl;
  }

  public void connect(String namespace, String user, String password) {
    synchronized (syncLock()) {
      connectImpl(__impl, namespace, user, password);
      __namespace = namespace;
      __user = user;
      __password = password;
      __started = true;
    }
  }

  protected native long initImpl();

  protected native void connectImpl(long impl, String namespace, String user, String password);

  protected native void closeImpl(long impl);
}
