package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A Java Enumeration over an IEnumVARIANT received from a DCOM object: each element is fetched
 * with IEnumVARIANT::Next when it is asked for. The enumerator may also be a local one
 * (an EnumerationWrapper exported by this JVM).
 */
class VariantEnumeration implements Enumeration {
  /**
   * The IEnumVARIANT IID as a string, taken from EnumerationWrapper's interface description, which
   * vtblInvoke needs to address the remote interface.
   */
  private static final String IID_IENUM_VARIANT = EnumerationWrapper.interfaceDesc.iid.toString();

  /** The remote IEnumVARIANT, or null when local is used */
  private Dispatch enumVariant;

  private EnumerationWrapper local;

  /** The element fetched ahead, valid when fetched is true */
  private Object next;
  /**
   * True while next holds an element that nextElement has not yet returned.
   */
  private boolean fetched;
  /**
   * Set once Next returns no element; after that, fetch is never called again.
   */
  private boolean finished;

  /**
   * @param value the enumerator: an EnumerationWrapper, or a reference to a COM object (a Dispatch
   * or StdObjRef) which is asked for its IEnumVARIANT interface
   */
  VariantEnumeration(Object value) throws IOException {
    if (value instanceof EnumerationWrapper) {
      local = (EnumerationWrapper) value;
      return;
    }
    // A Dispatch is unwrapped to its object reference before QueryInterface. Any other value is
    // cast to StdObjRef, so other types throw ClassCastException.
    StdObjRef ref = (value instanceof Dispatch ? ((Dispatch) value).getObjRef() : (StdObjRef) value).queryInterface(Constant.IID_IENUM_VARIANT, null);
    if (ref == null) {
      throw new AutomationException(AutomationException.E_NOINTERFACE);
    }
    enumVariant = new Dispatch(ref);
  }

  public synchronized boolean hasMoreElements() {
    if (!fetched && !finished) {
      fetch();
    }
    return fetched;
  }

  public synchronized Object nextElement() {
    if (!hasMoreElements()) {
      throw new NoSuchElementException();
    }
    // Clearing fetched makes the following hasMoreElements call Next again. Nulling next drops the
    // reference to the element just returned.
    fetched = false;
    Object o = next;
    next = null;
    return o;
  }

  /** IEnumVARIANT::Next for one element */
  private void fetch() {
    Object[][] rgVar = new Object[1][];
    int[] celtFetched = new int[1];
    try {
      if (local != null) {
        local.Next(1, rgVar, celtFetched);
      } else {
        // Slot 3 is Next, the first method after the three IUnknown ones. The arguments are celt =
        // 1, the element array and the fetched count.
        enumVariant.vtblInvoke(IID_IENUM_VARIANT, 3, new Object[] { new Integer(1), rgVar, celtFetched, null });
      }
    } catch (AutomationException ex) {
      // S_FALSE: fewer elements than asked for; the out parameters are set
      if (ex.getCode() != AutomationException.S_FALSE) {
        throw new RuntimeException(Strings.translate(Strings.UNEXPECTED_USING, ex, this), ex);
      }
    } catch (IOException ex) {
      throw new RuntimeException(Strings.translate(Strings.UNEXPECTED_USING, ex, this), ex);
    }
    // A zero count or an empty array ends the enumeration for good.
    if (celtFetched[0] > 0 && rgVar[0] != null && rgVar[0].length > 0) {
      next = rgVar[0][0];
      fetched = true;
    } else {
      finished = true;
    }
  }

  public String toString() {
    return "IEnumVARIANT " + (local != null ? (Object) local : enumVariant.getObjRef());
  }
}
