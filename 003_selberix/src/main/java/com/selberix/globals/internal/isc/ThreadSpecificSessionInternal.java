package com.selberix.globals.internal.isc;

import com.selberix.globals.internal.Session;

/** Threading model 3: a thread-specific session; node references are made on the connection's handle. */
public class ThreadSpecificSessionInternal extends Session {
  private final GlobalsConnectionJNIInternal connection;

  ThreadSpecificSessionInternal(GlobalsConnectionJNIInternal connection) {
    super(2);
    this.connection = connection;
  }

  NodeReferenceJNIInternal createNodeReferenceInternal() {
    return new NodeReferenceJNIInternal(connection.impl());
  }

  NodeReferenceJNIInternal createNodeReferenceInternal(String name) {
    return new NodeReferenceJNIInternal(connection.impl(), name);
  }
}
