package com.selberix.globals.internal;

/**
 * The session behind a connection. Its type tells how node references reach it: 1, one session
 * shared by all threads (threading model 2); 2, thread-specific (threading model 3). The static
 * getSessionType() gives the type of the session made last: the process's threading model.
 */
public abstract class Session {
  private static int sessionType;
  final int type;

  protected Session(int type) {
    this.type = type;
    sessionType = type;
  }

  public static int getSessionType() {
    return sessionType;
  }
}
