package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ExecutorImplTest {

  @Test
  void runsLaterRequestsOfAContextOnItsThread() throws Exception {
    final ExecutorImpl executor = new ExecutorImpl();
    final Object context = new Object();
    final Thread[] threads = new Thread[2];
    final Object[] contexts = new Object[2];
    for (int i = 0; i < 2; i++) {
      final int n = i;
      final CountDownLatch ran = new CountDownLatch(1);
      // executeOnce returns true when the request is accepted.
      assertTrue(executor.executeOnce(() -> {
        threads[n] = Thread.currentThread();
        contexts[n] = executor.getCurrentThreadContext();
        ran.countDown();
      }, context, null));
      assertTrue(ran.await(5, TimeUnit.SECONDS));
      // wait until the handler is idle again
      while (threads[n].getState() != Thread.State.TIMED_WAITING) {
        Thread.sleep(10);
      }
    }
    // Both requests ran on one thread, and each saw the context it was submitted with.
    assertSame(threads[0], threads[1]);
    assertEquals(context, contexts[0]);
    assertEquals(context, contexts[1]);
  }
}
