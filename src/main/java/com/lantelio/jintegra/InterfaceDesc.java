package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.Hashtable;

/**
 * Describes a custom COM interface: its methods by opnum, the Java class implementing it
 * (targetClass) and the proxy class wrapping a received reference to it (wrapperClass, a
 * Dispatch subclass with a public (Object) constructor). A generated <Interface>Proxy class
 * registers its description when it is loaded; constructing one registers it by IID and by
 * target and wrapper class.
 */
public class InterfaceDesc {
  private static Hashtable iidsToDescs = new Hashtable();
  private static Hashtable classesToDescs = new Hashtable();

  Uuid iid;
  Class targetClass;
  Class wrapperClass;

  /** Description of the base interface when it is a custom one, else null */
  InterfaceDesc base;

  /** Opnum of members[0]: 3 after IUnknown, 7 after IDispatch */
  int opnumOffset;

  MemberDesc[] members;

  /** An outgoing (event) interface: each member passes an event object to a listener method */
  boolean isEvent;

  public InterfaceDesc(Uuid iid, Class targetClass, Class wrapperClass, InterfaceDesc base,
                       int opnumOffset, MemberDesc[] members, boolean isEvent) {
    this.iid = iid;
    this.targetClass = targetClass;
    this.wrapperClass = wrapperClass;
    this.base = base;
    this.opnumOffset = opnumOffset;
    this.members = members;
    this.isEvent = isEvent;

    // Members are resolved before registration. A failure is only logged, and the description is
    // registered anyway.
    for (int i = 0; members != null && i < members.length; i++) {
      resolve(members[i]);
    }

    // A later description for the same IID or class replaces the earlier one.
    iidsToDescs.put(iid, this);
    // Hashtable rejects a null key, so targetClass must not be null.
    classesToDescs.put(targetClass, this);
    if (wrapperClass != null) {
      classesToDescs.put(wrapperClass, this);
    }
    Log.log(3, "Registered " + this);
  }

  /** Finds the Java member a description names in the target class */
  private void resolve(MemberDesc md) {
    try {
      if (md.isField) {
        md.member = targetClass.getField(md.name);
      } else if (!isEvent) {
        md.member = targetClass.getMethod(md.name, md.parameterClasses);
      } else {
        // The listener method takes the event object, whose init method takes the COM parameters
        Method[] methods = targetClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
          Class[] types = methods[i].getParameterTypes();
          if (methods[i].getName().equals(md.name) && types.length == 1
              && EventObject.class.isAssignableFrom(types[0])) {
            // The event class must have a public (Object) constructor and a public init method
            // taking the COM parameter classes.
            md.eventConstructor = types[0].getConstructor(new Class[] { Object.class });
            md.eventInitMethod = types[0].getMethod("init", md.parameterClasses);
            md.member = methods[i];
            return;
          }
        }
        throw new NoSuchMethodException(md.name);
      }
    } catch (Exception ex) {
      Log.logError(Strings.translate(Strings.INTERFACE_DESC_ERROR_RESOLVING_TARGET_CLASS,
          new Object[] { targetClass.getName(), md.name, ex }));
    }
  }

  /** The description registered for a target or wrapper class, or null */
  static InterfaceDesc get(Class c) {
    return (InterfaceDesc) classesToDescs.get(c);
  }

  /** The description registered for an IID, or null */
  static InterfaceDesc get(Uuid iid) {
    return (InterfaceDesc) iidsToDescs.get(iid);
  }

  /** The member called by an opnum; lower opnums belong to the base interface */
  MemberDesc getMember(int opnum) throws AutomationException {
    // Example: with a base at offset 3 holding two members and this interface at offset 5, opnum 4
    // gives the base's members[1] and opnum 6 gives members[1] here.
    if (opnum < opnumOffset && base != null) {
      return base.getMember(opnum);
    }
    int index = opnum - opnumOffset;
    // With no base, an opnum below the offset gives a negative index and is reported here.
    if (members == null || index < 0 || index >= members.length) {
      String msg = Strings.translate(Strings.INTERFACE_DESC_INTERNAL_ERROR, Integer.toString(opnum), this);
      Log.logError(msg);
      // HRESULT_FROM_WIN32(RPC_S_PROCNUM_OUT_OF_RANGE)
      throw new AutomationException(0x800706D1L, "InterfaceDesc", msg);
    }
    return members[index];
  }

  /** The member called by an opnum on the interface with the given IID */
  static MemberDesc getMember(Uuid iid, int opnum) throws AutomationException {
    InterfaceDesc desc = get(iid);
    if (desc == null) {
      String msg = Strings.translate(Strings.UNKNOWN_COM_INTERFACE, iid, Integer.toString(opnum));
      Log.logError(msg);
      throw new AutomationException(AutomationException.E_NOINTERFACE, "InterfaceDesc", msg);
    }
    return desc.getMember(opnum);
  }

  /**
   * Wraps a received interface pointer in the wrapper class described for its IID, or in a plain
   * Dispatch when there is none.
   */
  static Object wrap(StdObjRef ref, Uuid iid) throws IOException {
    InterfaceDesc desc = get(iid);
    return newWrapper(desc == null ? null : desc.wrapperClass, ref);
  }

  /** Builds a wrapper (a Dispatch subclass) around a reference through its (Object) constructor */
  static Object newWrapper(Class wrapperClass, StdObjRef ref) throws AutomationException {
    if (wrapperClass == null) {
      wrapperClass = Dispatch.class;
    }
    try {
      // The (Object) constructor must be public for getConstructor to find it.
      return wrapperClass.getConstructor(new Class[] { Object.class }).newInstance(new Object[] { ref });
    } catch (Exception ex) {
      // The exception is unwrapped, so an AutomationException thrown by the constructor reaches
      // the caller unchanged.
      Throwable t = ex instanceof InvocationTargetException
          ? ((InvocationTargetException) ex).getTargetException() : ex;
      if (t instanceof AutomationException) {
        throw (AutomationException) t;
      }
      Log.logError(Strings.translate(Strings.INTERFACE_DESC_EXCEPTION, new Object[] { t, wrapperClass, ref }));
      throw new AutomationException(t);
    }
  }

  public String toString() {
    return "InterfaceDesc " + iid + " for " + targetClass;
  }
}
