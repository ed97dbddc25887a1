package com.lantelio.jintegra;

import java.util.Base64;

/**
 * Base64 for objref monikers ("objref:" + Base64 of an OBJREF + ":").
 */
class Base64Converter {
  static byte[] decode(String s) {
    // Text that is not valid Base64 throws IllegalArgumentException.
    return Base64.getDecoder().decode(s);
  }
}
