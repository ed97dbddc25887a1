package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class AutomationExceptionTest {

  @Test
  void letsTheInterceptorChooseTheException() {
    final AutomationException chosen = new AutomationException(0x80004005L, "src", "chosen");
    // The interceptor chooses an exception only for IllegalStateException. Returning null leaves
    // the default mapping in place.
    AutomationException.setExceptionInterceptor(t -> t instanceof IllegalStateException ? chosen : null);
    try {
      assertSame(chosen, AutomationException.generateExceptionFor(new IllegalStateException()));
      // Other throwables fall back to DISP_E_EXCEPTION.
      assertEquals(AutomationException.DISP_E_EXCEPTION,
          AutomationException.generateExceptionFor(new RuntimeException("x")).getCode());
    }
    finally {
      // The interceptor is static, so it is reset here to keep other tests unaffected.
      AutomationException.setExceptionInterceptor(null);
    }
  }
}
