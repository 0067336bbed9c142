/*
 * Carries a failure message for offer-wall callers, and the private constructor means instances
 * come only from withMessage.
 */
package com.seldara.android;

/**
 * Describes why the offer wall failed. A plain value class, unrelated to java.lang.Error.
 */
public final class Error {
  private final String message;

  private Error(String message) {
    this.message = message;
  }

  public static Error withMessage(String message) {
    return new Error(message);
  }

  public String getMessage() {
    return message;
  }
}
