package com.belvenix.io;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// A file read and written as UTF-8 text.
public class ISCFile {
  protected File file;

  public static ISCFile newInstance(String path) {
    ISCFile f = new ISCFile();
    f.file = new File(path);
    return f;
  }

  public boolean exists() {
    return file.exists();
  }

  public long length() {
    return file.length();
  }

  public String getAsString() throws Exception {
    return Files.readString(file.toPath(), StandardCharsets.UTF_8);
  }

  // Replaces the file, making any missing parent folders.
  public void write(String content) throws Exception {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) parent.mkdirs();
    Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
  }
}
