/*
 * Runs the command line without waiting and captures its stderr. Callers use execute, then
 * waitFor, then exitValue or getFormattedErrorString.
 */
package com.belvenix.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

// Runs a command line with /bin/sh -c; its stderr is read while it runs, its stdout is dropped.
public class ISCSystem {
  protected String commandLine;
  protected Process process;
  protected ByteArrayOutputStream stderr = new ByteArrayOutputStream();
  protected Thread stderrReader;

  public static ISCSystem execute(String commandLine) throws Exception {
    ISCSystem sys = new ISCSystem();
    sys.commandLine = commandLine;
    sys.process = new ProcessBuilder("/bin/sh", "-c", commandLine)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // Draining stderr on its own thread keeps the process from blocking when the pipe buffer
    // fills.
    sys.stderrReader = new Thread(() -> {
      try {
        IOUtil.copyStreams(sys.process.getErrorStream(), sys.stderr);
      } catch (Exception ignored) {
      }
    });
    sys.stderrReader.start();
    return sys;
  }

  public void waitFor() throws Exception {
    process.waitFor();
    // Joining the reader makes the stderr text complete before it is formatted.
    stderrReader.join();
  }

  public int exitValue() {
    // Throws IllegalThreadStateException if the process hasn't ended yet.
    return process.exitValue();
  }

  public String getFormattedErrorString() {
    return "Command '" + commandLine + "' exited with " + exitValue() + ":\n"
        + stderr.toString(StandardCharsets.UTF_8);
  }
}
