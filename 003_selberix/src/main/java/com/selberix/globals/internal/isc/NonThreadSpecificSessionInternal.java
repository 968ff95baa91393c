package com.selberix.globals.internal.isc;

import com.selberix.globals.internal.Session;

/** Threading model 2: one session shared by all threads; its node references need no handle. */
public class NonThreadSpecificSessionInternal extends Session {
  NonThreadSpecificSessionInternal(GlobalsConnectionJNIInternal connection) {
    super(1);
  }

  NodeReferenceJNIInternal createNodeReferenceInternal() {
    return new NodeReferenceJNIInternal();
  }

  NodeReferenceJNIInternal createNodeReferenceInternal(String name) {
    return new NodeReferenceJNIInternal(name);
  }
}
