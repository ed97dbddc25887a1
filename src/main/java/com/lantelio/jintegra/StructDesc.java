package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * Describes a COM struct (record) and the Java class holding it: one Param per field, in wire
 * order, each naming a public field of the class. Constructing one registers it by class.
 */
public class StructDesc {
  /**
   * Keyed by the struct's Class. A later StructDesc for the same class replaces the earlier one.
   */
  private static Hashtable classesToDescs = new Hashtable();

  Class targetClass;
  Param[] fields;

  /** The record's UUID and its type library, sent in a VT_RECORD's record info */
  Uuid uuid;
  Uuid typelibUuid;
  int typelibMajorVersion;
  int typelibMinorVersion;

  public StructDesc(Class targetClass, Param[] fields, Uuid uuid, Uuid typelibUuid,
                    int typelibMajorVersion, int typelibMinorVersion) {
    this.targetClass = targetClass;
    this.fields = fields;
    this.uuid = uuid;
    this.typelibUuid = typelibUuid;
    this.typelibMajorVersion = typelibMajorVersion;
    this.typelibMinorVersion = typelibMinorVersion;

    // A field name the class lacks is only logged, and that Param's field is not set by this loop.
    for (int i = 0; i < fields.length; i++) {
      try {
        fields[i].field = targetClass.getField(fields[i].name);
      } catch (NoSuchFieldException ex) {
        Log.logError(Strings.translate(Strings.FIELD_NOT_FOUND_IN_STRUCT_CLASS, fields[i].name, targetClass));
      }
    }

    classesToDescs.put(targetClass, this);
  }

  /** The description of a struct class; the class is initialized first, so it can register itself */
  static StructDesc get(Class c) {
    StructDesc desc = (StructDesc) classesToDescs.get(c);
    if (desc == null) {
      try {
        // Initializing the class runs its static initializers, which is where it is expected to
        // build its StructDesc. A failure here is ignored and reported by the second lookup.
        Class.forName(c.getName(), true, c.getClassLoader());
      } catch (ClassNotFoundException ex) {
      }
      desc = (StructDesc) classesToDescs.get(c);
      if (desc == null) {
        throw new RuntimeException(Strings.translate(Strings.UNKNOWN_STRUCT_CLASS, c));
      }
    }
    return desc;
  }

  /** The largest alignment of the fields (NDR aligns a struct to its most aligned member) */
  int getAlignment() {
    // A struct with no fields has alignment 1.
    int alignment = 1;
    for (int i = 0; i < fields.length; i++) {
      int vt = fields[i].vt & ~Variant.VT_BYREF;
      int a;
      if (fields[i].isArray() && fields[i].fixedArrayDimensions == null) {
        // A field that is an array without fixed dimensions travels as a SAFEARRAY pointer, so it
        // aligns to 4.
        a = 4; // SAFEARRAY pointer
      } else if (vt == 36 || (vt == 29 && fields[i].assocKind == 1)) {
        // A nested record takes the alignment of its own struct's description.
        a = get(fields[i].assocClass).getAlignment();
      } else {
        a = Marshaller.alignmentFor(fields[i]);
      }
      if (a > alignment) {
        alignment = a;
      }
    }
    return alignment;
  }

  public String toString() {
    return "StructDesc " + uuid + " for " + targetClass;
  }
}
