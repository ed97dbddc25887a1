package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class EnumerationWrapperTest {
  /** IEnumVARIANT over a Vector: Next, Skip, S_FALSE at the end, and Reset back to the start. */
  @Test
  void nextSkipAndResetWalkTheVector() throws Exception {
    EnumerationWrapper e = new EnumerationWrapper(new Vector(Arrays.asList("a", "b", "c")).elements());
    Object[][] rgVar = new Object[1][];
    int[] fetched = new int[1];

    e.Next(2, rgVar, fetched);
    assertArrayEquals(new Object[] { "a", "b" }, rgVar[0]);
    assertEquals(2, fetched[0]);

    e.Skip(1);
    AutomationException end = assertThrows(AutomationException.class, () -> e.Next(1, rgVar, fetched));
    assertEquals(1, end.getCode()); // S_FALSE
    assertEquals(0, fetched[0]);

    e.Reset();
    e.Next(1, rgVar, fetched);
    assertArrayEquals(new Object[] { "a" }, rgVar[0]);
  }
}
