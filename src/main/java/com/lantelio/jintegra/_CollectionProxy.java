package com.lantelio.jintegra;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * VB collection support: _NewEnum (DISPID_NEWENUM) on enumerable Java objects, and VBA's
 * _Collection interface (a dual interface: Item, Add, Count, Remove, _NewEnum) served for a
 * Vector or a Hashtable through a Collectionable.
 */
public class _CollectionProxy {
  /** VB error 5, invalid procedure call or argument */
  private static final long INVALID_ARGUMENT = 0x800A0005L;

  /** VB error 9, subscript out of range */
  private static final long NOT_FOUND = 0x800A0009L;

  /** DISP_E_PARAMNOTFOUND, sent for an omitted optional argument */
  private static final long PARAM_NOT_FOUND = 0x80020004L;

  /** The _Collection interface, implemented by Collectionable */
  static InterfaceDesc interfaceDesc = new InterfaceDesc(Constant.IID_VB_COLLECTION, Collectionable.class, null,
      null, 7, new MemberDesc[] {
        new MemberDesc("Item", new Class[] { Object.class }, new Param[] {
          variantIn("Index"),
          new Param("pvarRet", 0x400C, 10, -1, 0, null, null, null) }, 0),
        new MemberDesc("Add", new Class[] { Object.class, Object.class, Object.class, Object.class }, new Param[] {
          variantIn("Item"), variantIn("Key"), variantIn("Before"), variantIn("After"),
          EnumerationWrapper.VOID }, 1),
        new MemberDesc("Count", new Class[0], new Param[] {
          new Param("pi4", 0x4003, 10, -1, 0, null, null, null) }, 2),
        new MemberDesc("Remove", new Class[] { Object.class }, new Param[] {
          variantIn("Index"),
          EnumerationWrapper.VOID }, 3),
        new MemberDesc("_NewEnum", new Class[0], new Param[] {
          new Param("ppunk", 0x400D, 10, -1, 0, null, null, null) }, -4)
      }, false);

  /** An [in] VARIANT* parameter */
  private static Param variantIn(String name) {
    // 0x400C is VT_BYREF | VT_VARIANT. Flag 1 is PARAMFLAG_FIN; the result parameters use 10,
    // which is FOUT | FRETVAL.
    return new Param(name, 0x400C, 1, -1, 0, null, null, null);
  }

  /**
   * The _NewEnum result for an Enumeration, a Vector, a Hashtable (its elements) or another
   * collection: an IEnumVARIANT (EnumerationWrapper) as VT_UNKNOWN. Null for anything else.
   */
  static Variant newEnumFor(Object o) {
    Enumeration e;
    if (o instanceof Enumeration) {
      e = (Enumeration) o;
    } else if (o instanceof Vector) {
      e = ((Vector) o).elements();
    } else if (o instanceof Hashtable) {
      e = ((Hashtable) o).elements();
    } else if (o instanceof Collection) {
      e = Collections.enumeration((Collection) o);
    } else {
      return null;
    }
    // 13 is VT_UNKNOWN, so the enumerator is handed out as an IUnknown.
    return new Variant("_NewEnum", 13, new EnumerationWrapper(e));
  }

  /** The VB collection view of a Vector or Hashtable (or the object itself), else null */
  static Collectionable forObject(Object o) {
    if (o instanceof Collectionable) {
      return (Collectionable) o;
    }
    // Only these two types get a view; anything else gives null.
    if (o instanceof Vector || o instanceof Hashtable) {
      return new VBCollection(o);
    }
    return null;
  }

  /** A VB collection over a Vector (by position, no keys) or a Hashtable (by key) */
  private static class VBCollection implements Collectionable {
    private Vector vector;
    private Hashtable table;

    VBCollection(Object o) {
      if (o instanceof Vector) {
        vector = (Vector) o;
      } else {
        table = (Hashtable) o;
      }
    }

    public Object Item(Object index) throws AutomationException {
      if (vector != null) {
        return vector.elementAt(position(index, Strings.OBJECT_NOT_FOUND));
      }
      // A null key is treated as absent, because Hashtable.get(null) throws NullPointerException.
      // A Hashtable cannot store null values, so a null result always means the key is missing.
      Object value = index == null ? null : table.get(index);
      if (value == null) {
        throw error(NOT_FOUND, Strings.OBJECT_NOT_FOUND);
      }
      return value;
    }

    public void Add(Object item, Object key, Object before, Object after) throws AutomationException {
      // An argument counts as given unless it is null or carries DISP_E_PARAMNOTFOUND.
      boolean hasBefore = !isMissing(before);
      boolean hasAfter = !isMissing(after);
      if (hasBefore && hasAfter) {
        throw error(INVALID_ARGUMENT, Strings.BEFORE_AND_AFTER_OBJECT_CANNOT_BE_SPECIFIED);
      }
      if (vector != null) {
        if (!isMissing(key)) {
          throw error(INVALID_ARGUMENT, Strings.KEY_CANNOT_BE_SPECIFIED);
        }
        if (hasBefore) {
          vector.insertElementAt(item, position(before, Strings.BEFORE_OBJECT_NOT_FOUND));
        } else if (hasAfter) {
          // After inserts one slot later. For example, After:=2 is index 1, so the item goes to
          // index 2. After the last item, the index equals size(), which appends.
          vector.insertElementAt(item, position(after, Strings.AFTER_OBJECT_NOT_FOUND) + 1);
        } else {
          vector.addElement(item);
        }
        return;
      }
      if (isMissing(key)) {
        throw error(INVALID_ARGUMENT, Strings.translate(Strings.PARAMETER_SHOULD_NOT_BE_NULL, "Key"));
      }
      // A Hashtable keeps no order: before and after must only name existing keys
      if (hasBefore && !table.containsKey(before)) {
        throw error(NOT_FOUND, Strings.BEFORE_OBJECT_NOT_FOUND);
      }
      if (hasAfter && !table.containsKey(after)) {
        throw error(NOT_FOUND, Strings.AFTER_OBJECT_NOT_FOUND);
      }
      // An existing key has its item replaced, and Count does not change.
      table.put(key, item);
    }

    public int Count() {
      return vector != null ? vector.size() : table.size();
    }

    public void Remove(Object index) throws AutomationException {
      if (vector != null) {
        vector.removeElementAt(position(index, Strings.OBJECT_NOT_FOUND));
      } else if (index == null || table.remove(index) == null) {
        throw error(NOT_FOUND, Strings.OBJECT_NOT_FOUND);
      }
    }

    public Object _NewEnum() {
      return new EnumerationWrapper(vector != null ? vector.elements() : table.elements());
    }

    /** The Vector index of a 1-based position */
    private int position(Object index, String notFound) throws AutomationException {
      if (index instanceof Number) {
        // The VB position is 1-based and truncated by intValue: 1 becomes index 0, and 2.7 becomes
        // index 1. Zero, values beyond size() and non-numbers such as string keys all give the
        // not-found error.
        int i = ((Number) index).intValue() - 1;
        if (i >= 0 && i < vector.size()) {
          return i;
        }
      }
      throw error(NOT_FOUND, notFound);
    }

    private static boolean isMissing(Object o) {
      // The mask matches the code whether it arrives as a negative int or a long. For example,
      // -2147352572 & 0xFFFFFFFF is 0x80020004.
      return o == null || (o instanceof Number && (((Number) o).longValue() & 0xFFFFFFFFL) == PARAM_NOT_FOUND);
    }

    private static AutomationException error(long code, String description) {
      return new AutomationException(code, "Collection", description);
    }
  }
}
