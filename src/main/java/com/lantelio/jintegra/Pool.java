package com.lantelio.jintegra;

// We use this to store unique refs in a growable array
class Pool {
  private static final int INC_SIZE = 64;
  Object content[] = new Object[INC_SIZE];
  int count = 0;

  void add(Object obj) {
    // Only add unique objects
    for (int i = 0; i < count; i++)
      if (content[i] == obj)
        return;
    // Full array grows by INC_SIZE, so 64 entries become 128; lookups compare identity, not
    // equals, and scan linearly.
    if (count == content.length) {
      Object temp[] = content;
      content = new Object[content.length + INC_SIZE];
      System.arraycopy(temp, 0, content, 0, temp.length);
    }
    content[count++] = obj;
  }
}
