package com.lantelio.jintegra;

/**
 * The methods of a VB collection (VBA's _Collection interface), as served to DCOM clients for a
 * Java object through _CollectionProxy. A missing optional argument is null or the
 * DISP_E_PARAMNOTFOUND error value. Numeric indexes start at 1.
 */
public interface Collectionable {
  /** The element at a position or with a key */
  Object Item(Object index) throws AutomationException;

  /** Adds an element, with an optional key, placed before or after an existing element */
  void Add(Object item, Object key, Object before, Object after) throws AutomationException;

  /** The number of elements */
  int Count() throws AutomationException;

  /** Removes the element at a position or with a key */
  void Remove(Object index) throws AutomationException;

  /** An IEnumVARIANT over the elements */
  Object _NewEnum() throws AutomationException;
}
