package com.belvenix.base;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

// The server's settings, read from server.properties on the classpath.
public class Config {
  protected static Config global;
  protected Properties props = new Properties();

  public static synchronized Config getGlobal() {
    if (global == null) {
      global = new Config();
      try (InputStream in = Config.class.getResourceAsStream("/server.properties")) {
        if (in != null) global.props.load(in);
      } catch (Exception e) {
        throw new RuntimeException("Unable to read server.properties", e);
      }
    }
    return global;
  }

  public boolean getBoolean(String key, boolean dflt) {
    String value = props.getProperty(key);
    return value == null ? dflt : Boolean.parseBoolean(value.trim());
  }

  // The path with '/' separators and no trailing '/', as java.io.File gives it back.
  public String getPath(String key) {
    String value = props.getProperty(key);
    if (value == null) return null;
    return new File(value.trim()).getPath().replace('\\', '/');
  }
}
