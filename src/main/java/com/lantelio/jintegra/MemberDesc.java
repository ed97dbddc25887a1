package com.lantelio.jintegra;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Describes one method (or public field) of a custom interface: its COM parameters for the
 * Marshaller and its Java member for ObjectProxy. The Java member is looked up in the
 * interface's target class when the InterfaceDesc is built.
 */
public class MemberDesc {
  /** Name of the Java method or field */
  String name;

  /** DISPID used when the member is called through IDispatch */
  int dispid;

  /** Java parameter types of the method (of the event's init method for an event) */
  Class[] parameterClasses;

  /** COM parameters, the return value last */
  Param[] params;

  /** True for a public field, described with null parameter classes */
  boolean isField;

  /** The Java method or field; set by InterfaceDesc */
  Member member;

  /** For events: the event class constructor taking the event source */
  Constructor eventConstructor;

  /** For events: the event class method receiving the COM parameters */
  Method eventInitMethod;

  public MemberDesc(String name, Class[] parameterClasses, Param[] params, int dispid) {
    this.name = name;
    this.parameterClasses = parameterClasses;
    this.params = params;
    this.dispid = dispid;
    // A null parameterClasses marks a field, so a method with no parameters must pass an empty
    // array, not null.
    this.isField = parameterClasses == null;
  }

  public String toString() {
    // Before InterfaceDesc sets member, only the name can be shown.
    return member == null ? name : member.toString();
  }
}
