/*
 * Passes warnings and errors on to java.util.logging under the given name.
 */
package com.belvenix.log;

import java.util.logging.Level;

public class Logger {
  protected java.util.logging.Logger log;

  public Logger(String name) {
    log = java.util.logging.Logger.getLogger(name);
  }

  public void warn(String message) {
    log.warning(message);
  }

  /**
   * Logs at SEVERE with the stack trace of t attached.
   */
  public void error(String message, Throwable t) {
    log.log(Level.SEVERE, message, t);
  }
}
