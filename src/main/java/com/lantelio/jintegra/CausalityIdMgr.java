package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * Keeps the causality id of each thread. A thread serving an inbound request uses that request's
 * causality id for the outbound calls it makes; another thread gets a new id for its first
 * outbound call and reuses it for calls made while that one is outstanding, so a callback
 * carrying the id is recognised as part of the same logical thread.
 */
final class CausalityIdMgr {

  /** The causality id of the inbound request the thread is serving. */
  private static ThreadLocal inbound = new ThreadLocal();

  /** The thread's outstanding outbound calls. */
  private static ThreadLocal outbound = new ThreadLocal();

  private static class OutboundCalls {
    /**
     * Null while the thread has no outbound call in progress.
     */
    Uuid cid;
    /** Maps each Long oxid to the int[1] count of calls to it in progress. */
    Hashtable oxids = new Hashtable();
  }

  static void setCausalityIdFromInboundRequest(Uuid cid) {
    inbound.set(cid);
  }

  static void clearCausalityIdFromInboundRequest() {
    inbound.set(null);
  }

  static Uuid getCausalityIdForOutboundRequestTo(long oxid, String methodName) {
    OutboundCalls calls = (OutboundCalls) outbound.get();
    if (calls == null) {
      calls = new OutboundCalls();
      outbound.set(calls);
    }
    // The id of the inbound request being served always takes precedence.
    Uuid cid = (Uuid) inbound.get();
    if (cid == null) {
      // A new id only when no call is outstanding; nested calls reuse the current one.
      cid = calls.oxids.isEmpty() ? new Uuid() : calls.cid;
    }
    calls.cid = cid;

    Long key = new Long(oxid);
    int[] count = (int[]) calls.oxids.get(key);
    // Counted per OXID, so that nested calls to one OXID keep the id until the last of them
    // returns.
    if (count == null) {
      calls.oxids.put(key, new int[] {1});
    }
    else {
      count[0]++;
    }
    Log.log(3, "Causality id for " + methodName + " to OXID " + oxid + " is " + cid);
    return cid;
  }

  static void clearCausalityIdAfterOutboundRequestTo(long oxid, String methodName, Uuid cid) {
    OutboundCalls calls = (OutboundCalls) outbound.get();
    Long key = new Long(oxid);
    int[] count = calls == null ? null : (int[]) calls.oxids.get(key);
    // Clearing without a matching get only logs.
    if (count == null) {
      Log.log(3, Strings.translate(Strings.CLEAR_CAUSALITY_ID_AFTER_OUTBOUND_REQUEST_TO, Long.toString(oxid), methodName));
      return;
    }
    // The id is dropped only when the thread's last outstanding call to any OXID ends, so its next
    // first call gets a new id.
    if (--count[0] == 0) {
      calls.oxids.remove(key);
      if (calls.oxids.isEmpty()) {
        calls.cid = null;
      }
    }
  }

  /**
   * Returns the causality id the thread is working under, or null.
   */
  static Object getCurrentCausalityId() {
    // The inbound id wins over an outbound one.
    Object cid = inbound.get();
    if (cid == null) {
      OutboundCalls calls = (OutboundCalls) outbound.get();
      cid = calls == null ? null : calls.cid;
    }
    return cid;
  }
}
