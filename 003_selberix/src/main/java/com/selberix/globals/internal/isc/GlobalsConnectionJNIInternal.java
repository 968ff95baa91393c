/*
 * Manages one native globals connection and the services built on it: a JDBC connection opened on
 * first use, calls into server routines, node-reference and class-proxy factories, and an ECP mode
 * that the connection stores and copies onto node references it creates. Every public method runs
 * under syncLock(). Server calls go through callCOSFunction or callCOSProcedure to native methods
 * keyed by the __impl handle. setECPMode may run before or after connect, and connect re-sends a
 * stored mode to the server. close runs server cleanup, then closes JDBC, then closes the native
 * connection.
 */
package com.selberix.globals.internal.isc;

import com.selberix.globals.GlobalsException;
import com.selberix.globals.internal.GlobalsConnectionJNI;
import com.selberix.globals.internal.Session;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class GlobalsConnectionJNIInternal extends GlobalsConnectionJNI {

  /**
   * Cached by getJDBCConnection and closed by close; stays null until a JDBC connection is first
   * requested.
   */
  protected java.sql.Connection __JDBCConnection;
  /**
   * Mode and range size stored by setECPMode; they are used only while __ECPModeInitialized is
   * true. A range size of 0 or less means node references receive only the mode and use their own
   * default range size.
   */
  private int __ECPMode;
  private int __ECPRangeSize;
  /**
   * Set by a successful setECPMode and cleared when the server rejects the stored mode during
   * connect; while it is true, further setECPMode calls return false.
   */
  private boolean __ECPModeInitialized;

  /**
   * @undocumented
   */
  public GlobalsConnectionJNIInternal(int THREADING_MODEL) {
    // Model 2 selects the non-thread-specific session and 3 the thread-specific one; any other
    // value fails before the native handle is created.
    if (THREADING_MODEL == 2) {
      __session = new NonThreadSpecificSessionInternal(this);
    } else if (THREADING_MODEL == 3) {
      __session = new ThreadSpecificSessionInternal(this);
    } else {
      throw new GlobalsException("Invalid THREADING_MODEL option: " +
        THREADING_MODEL);
    }
    __JDBCConnection = null;
    __ECPMode = 0;
    __ECPRangeSize = 0;
    __ECPModeInitialized = false;
    // The native handle is obtained only after the session and ECP fields have been set.
    __impl = initImpl();
  }

  /**
   * @undocumented
   */
  public void connect(String namespace, String user, String password) {
    synchronized (syncLock()) {
      super.connect(namespace, user, password);

      String retval;
      //-- call upgradeXTGState^%apiXTGlobals()
      try {
        retval = this.callCOSFunction("upgradeXTGState", "%apiXTGlobals", null);
        if (retval.length() != 0)
          throw new GlobalsException
            ("upgradeXTGState^%apiXTGlobals returned error: " + retval);
      } catch (GlobalsException ex) {
      }
      // A mode stored before connecting was never checked by the server, because __started was
      // false, so it is sent now; any reply other than 1 drops the stored mode and later node
      // references get none.
      if (__ECPModeInitialized) {
        retval = callCOSFunction
          ("setECPMode", "%apiXTGlobals", new String[] {
            new Integer(__ECPMode).toString()});
        if (Integer.parseInt(retval) != 1) __ECPModeInitialized = false;
      }
    }
  }

  /**
   * @undocumented
   */
  public void close() {
    synchronized (syncLock()) {
      /* Cleanup and closing the JDBC connection happen before the
       * native connection is closed.
       */
      //-- call %apiXTGlobals.cleanup()
      callCOSProcedure("cleanup", "%apiXTGlobals", new String[0]);
      if (__JDBCConnection != null) {
        try {
          __JDBCConnection.close();
        } catch (Exception ex) {
          // Throwing here leaves the method before closeImpl runs, so the native connection stays
          // open and __started stays true.
          throw new GlobalsException("Error closing JDBC connection: " +
            ex.getClass().getName() + ": " + ex.getMessage());
        }
      }

      // The __started guard keeps closeImpl from running twice on the same handle.
      if (__started) {
        closeImpl(__impl);
        __started = false;
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public java.sql.Connection getJDBCConnection() {
    synchronized (syncLock()) {
      try {
        // A cached connection is reused until it reports closed; a missing or closed one is
        // replaced with a new one for the current namespace, user and password.
        if (__JDBCConnection == null ||
          __JDBCConnection.isClosed()) {
          try {
            String url = "jdbc:Cache://SPCHOST:1972/" + __namespace;
            Class.forName("com.selberix.jdbc.CacheDriver");
            __JDBCConnection = java.sql.DriverManager.
              getConnection(url, __user, __password);
          } catch (Exception ex) {
            throw new GlobalsException("Error creating JDBC connection: " +
              ex.getClass().getName() + ": " + ex.getMessage());
          }
        }
      } catch (java.sql.SQLException ex) {
        throw new GlobalsException("Error checking whether cached SQL connection is closed: " +
          ex.getMessage());
      }
      return __JDBCConnection;
    }
  }

  /**
   * {@inheritDoc}
   */
  public NodeReferenceJNIInternal createNodeReferenceInternal() {
    synchronized (syncLock()) {
      NodeReferenceJNIInternal retval;
      // Session type 2 creates the reference through the thread-specific session; every other type
      // goes through the non-thread-specific one.
      if (this.getSessionType() == 2) {
        ThreadSpecificSessionInternal session =
          (ThreadSpecificSessionInternal) __session;
        retval = session.createNodeReferenceInternal();
      } else {
        NonThreadSpecificSessionInternal session =
          (NonThreadSpecificSessionInternal) __session;
        retval = session.createNodeReferenceInternal();
      }

      // Example: after setECPMode(1, 500), each new reference gets setECPMode(1, 500); after
      // setECPMode(1, 0), it gets setECPMode(1), which passes the reference's default range size
      // of 1000000.
      if (__ECPModeInitialized) {
        if (__ECPRangeSize > 0)
          retval.setECPMode(__ECPMode, __ECPRangeSize);
        else
          retval.setECPMode(__ECPMode);
      }

      return retval;
    }
  }

  /**
   * {@inheritDoc}
   */
  public NodeReferenceJNIInternal createNodeReferenceInternal(String name) {
    synchronized (syncLock()) {
      NodeReferenceJNIInternal retval;
      if (this.getSessionType() == 2) {
        ThreadSpecificSessionInternal session =
          (ThreadSpecificSessionInternal) __session;
        retval = session.createNodeReferenceInternal(name);
      } else {
        NonThreadSpecificSessionInternal session =
          (NonThreadSpecificSessionInternal) __session;
        retval = session.createNodeReferenceInternal(name);
      }

      // The ECP mode is copied onto the reference in the same way as in the no-argument overload.
      if (__ECPModeInitialized) {
        if (__ECPRangeSize > 0)
          retval.setECPMode(__ECPMode, __ECPRangeSize);
        else
          retval.setECPMode(__ECPMode);
      }

      return retval;
    }
  }

  /**
   * {@inheritDoc}
   */
  public com.selberix.globals.internal.ClassInternal createClassInternal( 
    String className) {
    synchronized (syncLock()) {
      // Class proxies receive the current namespace; the ECP overloads below pass the mode given
      // by the caller, not the one stored on the connection.
      return new ClassInternalJNI(this, className, __namespace);
    }
  }

  /**
   * {@inheritDoc}
   */
  public ClassInternalJNI createClassInternal(String className, int ECPMode) {
    synchronized (syncLock()) {
      return new ClassInternalJNI(this, className, __namespace, ECPMode);
    }
  }

  /**
   * {@inheritDoc}
   */
  public ClassInternalJNI createClassInternal(String className,
    int ECPMode, int ECPRangeSize) {
    synchronized (syncLock()) {
      return new ClassInternalJNI(this, className, __namespace, ECPMode,
        ECPRangeSize);
    }
  }

  /**
   * @undocumented
   */
  public void setObjectStreams(java.io.ObjectInputStream ois,
    java.io.ObjectOutputStream oos) {
    synchronized (syncLock()) {
      setObjectStreamsImpl(__impl, ois, oos);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void callCOSProcedure(String procedureName, String routineName,
    String[] args) {
    synchronized (syncLock()) {
      callCOSProcedureImpl(__impl, procedureName, routineName, args);
    }
  }

  /**
   * {@inheritDoc}
   */
  public String callCOSFunction(String functionName, String routineName,
    String[] args) {
    synchronized (syncLock()) {
      return callCOSFunctionImpl(__impl, functionName, routineName, args);
    }
  }

  /**
   * {@inheritDoc}
   */
  public NodeReferenceJNIInternal createClassNodeReference(String className) {
    synchronized (syncLock()) {
      NodeReferenceJNIInternal retval;
      // Unqualified names are placed in the User package. The session type decides whether the
      // reference is built on this connection's native handle or without one.
      className = getCacheClassName(className);
      if (Session.getSessionType() == 2) {
        retval = new NodeReferenceJNIInternal(this.impl(), className, true);
      } else {
        retval = new NodeReferenceJNIInternal(className, true);
      }
      if (__ECPModeInitialized) {
        if (__ECPRangeSize > 0)
          retval.setECPMode(__ECPMode, __ECPRangeSize);
        else
          retval.setECPMode(__ECPMode);
      }
      return retval;
    }
  }

  /**
   * {@inheritDoc}
   */
  public boolean setECPMode(int ECPMode, int ECPRangeSize) {
    synchronized (syncLock()) {
      // Only the first successful call takes effect; later calls return false without contacting
      // the server, even when they ask for a different mode.
      if (__ECPModeInitialized)
        return false;
      // When connected, the server must answer exactly "1" before the mode is stored; before
      // connect, the mode is stored unchecked and connect sends it. Only the mode is sent, and the
      // range size is kept for node references.
      if (__started) {
        String retval = callCOSFunction
          ("setECPMode", "%apiXTGlobals",
            new String[] {new Integer(ECPMode).toString()});
        if (!"1".equals(retval)) return false;
      }
      __ECPMode = ECPMode;
      __ECPRangeSize = ECPRangeSize;
      __ECPModeInitialized = true;
      return true;
    }
  }

  private String getCacheClassName(String className) {
    // Example: "Person" becomes "User.Person", while "Sample.Person" is returned unchanged because
    // it already contains a dot.
    if (className.indexOf('.') == -1)
      return "User." + className;
    else
      return className;
  }

  /**
   * These natives take the connection's native handle as their first argument; every caller in
   * this class holds syncLock() when calling them.
   */
  protected native void callCOSProcedureImpl(long impl,
    String procedureName, String routineName, String[] args);

  protected native String callCOSFunctionImpl(long impl,
    String functionName, String routineName, String[] args);

  protected native void setObjectStreamsImpl(long __impl, Object ois,
    Object oos);
}
