/*
 * Builds a HashMap from alternating keys and values.
 */
package com.belvenix.util;

import java.util.HashMap;
import java.util.Map;

public class DataTools {
  public static Map buildMap(Object... keysAndValues) {
    Map map = new HashMap();
    // An odd count drops the last key: ("a", 1, "b") gives {a=1}.
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }
}
