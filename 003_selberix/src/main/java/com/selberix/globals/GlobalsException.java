package com.selberix.globals;

/**
 * An error reported by the globals connection or a node reference, with an error code where one
 * applies (0 where none).
 */
public class GlobalsException extends RuntimeException {
  private final int errorCode;

  public GlobalsException(String message) {
    this(message, 0);
  }

  public GlobalsException(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
