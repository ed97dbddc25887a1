package com.lantelio.jintegra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;

/**
 * Maps exported Java objects to their proxies. Keys are compared by identity, not equals: two
 * equal objects are two exports, and a Vector that changes keeps its entry. Synchronized on
 * itself, as ObjectExporter also locks it.
 */
class JHashtable {
  /**
   * IdentityHashMap takes null keys and values, so get returns null both for a missing key and for
   * a key mapped to null.
   */
  private IdentityHashMap map = new IdentityHashMap();

  synchronized Object get(Object key) {
    return map.get(key);
  }

  synchronized Object put(Object key, Object value) {
    return map.put(key, value);
  }

  synchronized Object remove(Object key) {
    return map.remove(key);
  }

  /** The values at the time of the call, so callers may change the table while enumerating. */
  synchronized Enumeration elements() {
    return Collections.enumeration(new ArrayList(map.values()));
  }
}
