package com.lantelio.jintegra;

/**
 * A mutable count kept as a Hashtable value (references per IPID or OID). Not synchronized: the
 * tables' users lock around it.
 */
class IntHolder {
  /**
   * Nothing stops the count going below zero or wrapping around.
   */
  int value;

  IntHolder(int value) {
    this.value = value;
  }

  void add(int n) {
    value += n;
  }

  void sub(int n) {
    value -= n;
  }

  public String toString() {
    return Integer.toString(value);
  }
}
