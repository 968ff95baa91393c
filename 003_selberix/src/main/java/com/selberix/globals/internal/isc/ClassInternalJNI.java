/*
 * Records, for one class of a namespace, the connection it was made on and the ECP mode and range
 * size its node references take. Every field is final and set by the full constructor, to which
 * the two shorter ones chain.
 */
package com.selberix.globals.internal.isc;

import com.selberix.globals.internal.ClassInternal;

/** A class of a connection's namespace, with the ECP mode its node references take (0: none). */
public class ClassInternalJNI implements ClassInternal {
  final GlobalsConnectionJNIInternal connection;
  final String className;
  final String namespace;
  final int ECPMode;
  final int ECPRangeSize;

  /**
   * Chains with 0 for both ECP values, so a class made this way takes no ECP mode.
   */
  ClassInternalJNI(GlobalsConnectionJNIInternal connection, String className, String namespace) {
    this(connection, className, namespace, 0, 0);
  }

  /**
   * The range size is left at 0.
   */
  ClassInternalJNI(GlobalsConnectionJNIInternal connection, String className, String namespace,
    int ECPMode) {
    this(connection, className, namespace, ECPMode, 0);
  }

  ClassInternalJNI(GlobalsConnectionJNIInternal connection, String className, String namespace,
    int ECPMode, int ECPRangeSize) {
    this.connection = connection;
    this.className = className;
    this.namespace = namespace;
    this.ECPMode = ECPMode;
    this.ECPRangeSize = ECPRangeSize;
  }
}
