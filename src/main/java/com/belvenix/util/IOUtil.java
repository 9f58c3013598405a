package com.belvenix.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class IOUtil {
  protected static AtomicLong tmpCounter = new AtomicLong();

  // Temp names end in "~tmp<thread>_<count>", which the theme names of the skin editor don't.
  public static boolean isTmpFileName(String name) {
    return name.matches(".*~tmp\\d+_\\d+");
  }

  public static String threadSafeTmpFileName(String base) {
    return base + "~tmp" + Thread.currentThread().getId() + "_" + tmpCounter.incrementAndGet();
  }

  // Copies all of in to out, closes in and leaves out open.
  public static void copyStreams(InputStream in, OutputStream out) throws Exception {
    try {
      in.transferTo(out);
    } finally {
      in.close();
    }
  }
}
