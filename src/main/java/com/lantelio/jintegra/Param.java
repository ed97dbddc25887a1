package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * Describes one parameter of a custom interface method, or one field of a struct, for the
 * Marshaller. Generated proxy classes build these (their OPNUM_<n>_PARAMS fields).
 * <p>
 * The flags are the type library PARAMFLAGs: 1 in, 2 out, 4 lcid, 8 retval. Every method's list
 * ends with its return value: vt 24 (VT_VOID) with flag 8 when there is none, otherwise flags
 * 2|8. A SAFEARRAY has VT_ARRAY (0x2000) in vt, a fixed array has fixedArrayDimensions and the
 * element vt (and as a parameter its element class in assocClass), and a conformant array names
 * the parameter holding its size in arraySizeParamIndex and its element class in assocClass.
 */
public class Param {
  /** Parameter or field name */
  String name;

  /** VARTYPE, possibly with VT_BYREF (0x4000) */
  int vt;

  /** PARAMFLAGs */
  private int flags;

  /** Index of the parameter holding the size of this conformant array, -1 if none */
  int arraySizeParamIndex;

  /** TYPEKIND of a VT_USERDEFINED type: 1 record, 3 interface, 4 dispatch, 5 coclass */
  int assocKind;

  /** IID (or record UUID) of the associated type, may be null */
  Uuid assocUuid;

  /** Java class of the associated type (struct, interface, or array element) */
  Class assocClass;

  /** Dimensions of a fixed size array, null otherwise */
  int[] fixedArrayDimensions;

  /** The struct field this describes; set by StructDesc */
  Field field;

  public Param(String name, int vt, int flags, int arraySizeParamIndex, int assocKind, Uuid assocUuid,
               Class assocClass, int[] fixedArrayDimensions) {
    this.name = name;
    this.vt = vt;
    this.flags = flags;
    this.arraySizeParamIndex = arraySizeParamIndex;
    this.assocKind = assocKind;
    this.assocUuid = assocUuid;
    this.assocClass = assocClass;
    this.fixedArrayDimensions = fixedArrayDimensions;
  }

  /** A SAFEARRAY or a fixed size array (conformant arrays are described by arraySizeParamIndex) */
  boolean isArray() {
    // A conformant array is not an array here. Check arraySizeParamIndex for that case.
    return fixedArrayDimensions != null || (vt & Variant.VT_ARRAY) != 0;
  }

  boolean isIn() {
    // An in/out parameter has both bits, flags 3.
    return (flags & 1) != 0;
  }

  boolean isOut() {
    return (flags & 2) != 0;
  }

  boolean isLcid() {
    return (flags & 4) != 0;
  }

  boolean isRetVal() {
    // The return value entry has this bit: alone (vt VT_VOID) when there is no return value,
    // otherwise together with out.
    return (flags & 8) != 0;
  }

  /**
   * Wraps a received interface pointer in the proxy class for assocClass: the wrapper of its
   * InterfaceDesc, else the class named <Interface>Proxy; a class that is not an interface is
   * its own proxy class.
   */
  Object wrap(StdObjRef ref) throws IOException {
    // assocClass must be set, as isInterface is called on it.
    Class wrapperClass = assocClass;
    // Only interfaces are looked up. Any other class is used as its own wrapper.
    if (assocClass.isInterface()) {
      InterfaceDesc desc = InterfaceDesc.get(assocClass);
      if (desc != null) {
        wrapperClass = desc.wrapperClass;
      } else {
        // The fallback proxy lives in the interface's package: com.x.IFoo gives com.x.IFooProxy.
        String proxyName = assocClass.getName() + "Proxy";
        try {
          wrapperClass = Class.forName(proxyName);
        } catch (ClassNotFoundException ex) {
          // The class path is put in the message so a reader can see where the class was searched
          // for.
          String msg = Strings.translate(Strings.INTERFACE_DESC_ERROR_RESOLVING_WRAPPER_CLASS,
              new Object[] { proxyName, ex, System.getProperty("java.class.path") });
          Log.logError(msg);
          // No class can wrap the pointer, so it is reported as E_NOINTERFACE.
          throw new AutomationException(AutomationException.E_NOINTERFACE, "Param", msg);
        }
      }
    }
    return InterfaceDesc.newWrapper(wrapperClass, ref);
  }

  public String toString() {
    return name + " (vt 0x" + Integer.toHexString(vt) + ")";
  }
}
