package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Serves a Java Enumeration to DCOM clients as IEnumVARIANT (Next, Skip, Reset, Clone).
 * Elements are taken from the Enumeration as they are asked for and kept, so that Reset and
 * Clone can go over them again; with JINTEGRA_PREFETCH_ENUMS they are all taken at once.
 * Next and Skip return S_FALSE (thrown as an AutomationException with code 1) when fewer than
 * the requested elements remain.
 */
public class EnumerationWrapper {
  /**
   * S_FALSE is a success code, but it is reported to the caller through an exception.
   */
  private static final long S_FALSE = 1;

  /** No return value (VT_VOID) */
  static final Param VOID = new Param("", 24, 8, -1, 0, null, null, null);

  /** IEnumVARIANT, a custom interface derived from IUnknown */
  static InterfaceDesc interfaceDesc = new InterfaceDesc(Constant.IID_IENUM_VARIANT, EnumerationWrapper.class,
      null, null, 3, new MemberDesc[] {
        new MemberDesc("Next", new Class[] { Integer.TYPE, Object[][].class, int[].class }, new Param[] {
          new Param("celt", 19, 1, -1, 0, null, null, null),
          // [out, size_is(celt), length_is(*pCeltFetched)] VARIANT *rgVar
          new Param("rgVar", 12, 2, 2, 0, null, Object.class, null),
          new Param("pCeltFetched", 0x4013, 2, -1, 0, null, null, null),
          VOID }, 3),
        new MemberDesc("Skip", new Class[] { Integer.TYPE }, new Param[] {
          new Param("celt", 19, 1, -1, 0, null, null, null),
          VOID }, 4),
        new MemberDesc("Reset", new Class[0], new Param[] { VOID }, 5),
        new MemberDesc("Clone", new Class[] { Object[].class }, new Param[] {
          new Param("ppEnum", 0x400D, 2, -1, 0, Constant.IID_IENUM_VARIANT, null, null),
          VOID }, 6)
      }, false);

  /** The elements not taken yet */
  private Enumeration source;

  /** The elements taken so far; shared with clones, and the lock for source */
  private Vector elements;

  /** Index in elements of the next element */
  private int position;

  public EnumerationWrapper(Enumeration source) {
    this(source, new Vector(), 0);
    if (Properties.prefetchEnums()) {
      // An index of Integer.MAX_VALUE makes available drain the whole source.
      available(Integer.MAX_VALUE);
    }
  }

  private EnumerationWrapper(Enumeration source, Vector elements, int position) {
    this.source = source;
    this.elements = elements;
    this.position = position;
  }

  /** True if an element exists at index, taking elements from source up to it */
  private boolean available(int index) {
    // Clones share source and elements, but each synchronized method locks only its own wrapper,
    // so the shared Vector is the lock.
    synchronized (elements) {
      while (elements.size() <= index && source.hasMoreElements()) {
        elements.addElement(source.nextElement());
      }
      return index < elements.size();
    }
  }

  /** Returns up to celt elements in rgVar[0] and their number in pCeltFetched[0] */
  public synchronized void Next(int celt, Object[][] rgVar, int[] pCeltFetched) throws AutomationException {
    Vector fetched = new Vector();
    while (fetched.size() < celt && available(position)) {
      fetched.addElement(elements.elementAt(position++));
    }
    // The array is sized to the number fetched, which may be 0. A celt of 0 returns S_OK.
    rgVar[0] = new Object[fetched.size()];
    fetched.copyInto(rgVar[0]);
    pCeltFetched[0] = fetched.size();
    Log.log(3, "IEnumVARIANT::Next returning " + fetched.size() + " of " + celt + " elements");
    if (fetched.size() < celt) {
      throw new AutomationException(S_FALSE);
    }
  }

  public synchronized void Skip(int celt) throws AutomationException {
    int skipped = 0;
    while (skipped < celt && available(position)) {
      position++;
      skipped++;
    }
    if (skipped < celt) {
      throw new AutomationException(S_FALSE);
    }
  }

  public synchronized void Reset() {
    position = 0;
  }

  /** Returns in ppEnum[0] an enumerator over the same elements, at the same position */
  public synchronized void Clone(Object[] ppEnum) {
    // The clone shares the elements taken so far; after this its position moves independently.
    ppEnum[0] = new EnumerationWrapper(source, elements, position);
  }
}
