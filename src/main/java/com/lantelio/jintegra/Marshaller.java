package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Vector;

public
class Marshaller {

    MemberDesc memberDesc;

    /////////////////////////////////////////
    // Client-side calls

    Uuid cid;

    /** COM parameters (usually Integer's and String's) */
    Object[] parameters;

    /** Major COM version sent in the ORPCTHIS header; must be set before writeInParams. */
    int comVersionMajor = 0;

    /** Minor COM version sent in the ORPCTHIS header. */
    int comVersionMinor = 0;

    static volatile int id;

    ////////////////////////////////////////
    // State used during marshalling of a method

    /** The stream the parameters are read from */
    NDRInputStream nis;
    /** Reading/writing the same Param twice, this is true for the first time.
     * If false, then the parts not done in the first pass (the data behind
     * pointer ids) are handled. */
    boolean firstPass;
    /** Used during reading parameters (*Params) to store the pointer IDs
     * we find in the stream in and retrieve them. */
    Vector ptrIds = new Vector();

    /**
     * Cached class of Enumeration[], used by {@link #readOutParams(NDRInputStream)}.
     */
    static Class enumerationArrayClass;

    /**
     * Used internally as a shortcut to creating trivial instances of this class
     */
    Marshaller() {}

    /**
     * Initialise this marshaller for use marshalling the given method.
     *
     * @param memberDesc the method to marshal
     */
    Marshaller(MemberDesc memberDesc) throws IOException, AutomationException {
        this.memberDesc = memberDesc;
        Log.log(3,
                new StringBuffer("Marshaller initialised for ").append(memberDesc).toString()
        );
    }

    /**
     * Initialise this marshaller with the stream to read from.
     *
     * @param nis Stream to read from.
     */
    Marshaller(NDRInputStream nis)
    {
        this.nis = nis;
    }

    /**
     * Initialise this marshaller for the method with the given index on the
     * interface with the given id.
     */
    Marshaller(Uuid uuid, int methodIndex, Object[] params) throws IOException, AutomationException
    {
        // The member is looked up by interface id and method index, and params are kept as the
        // call arguments.
        this.memberDesc = InterfaceDesc.getMember(uuid, methodIndex);

        Log.log(3,
                new StringBuffer("Marshaller initialised for ").append(memberDesc).toString()
        );

        this.parameters = params;
    }

    /////////////////////////////////////////
    // General stuff

    /**
     * Work out the alignment required by the specified parameter.
     * <p>
     * This does not take into account pointers.
     *
     * @param param the parameter we are working on.
     * @return the alignment offset for the parameter: 1, 2, 4 or 8, or 0 if the type is unknown.
     */
    static int alignmentFor(Param param) {

        // The by-ref flag is masked off so a by-ref type aligns like its base type.
        switch (param.vt & ~Variant.VT_BYREF) {
        case 2:  // VT_I2
        case 11: // VT_BOOL
        case 18: // VT_UI2
            return 2;
        case 3:  // VT_I4
        case 4:  // VT_R4
        // BSTR, interface, user-defined and record types align to 4 because their first item on
        // the wire is 4-aligned, such as a pointer id.
        case 8:  // VT_BSTR
        case 9:  // VT_DISPATCH
        case 10: // VT_ERROR
        case 13: // VT_UNKNOWN
        case 19: // VT_UI4
        case 22: // VT_INT
        case 23: // VT_UINT
        case 25: // VT_HRESULT
            return 4;
        case 5:  // VT_R8
        case 6:  // VT_CY
        case 7:  // VT_DATE
        case 12: // VT_VARIANT
        case 20: // VT_I8
        case 21: // VT_UI8
            return 8;
        case 16: // VT_I1
        case 17: // VT_UI1
            return 1;
        case 29: // VT_USERDEFINED
        case 36: // VT_RECORD
            return 4;
        default:
            // An unknown type is logged and gives 0, which the caller passes on as the alignment.
            Log.logError(Strings.translate(Strings.UNKNOWN_ALIGNMENT_FOR, param));
            return 0;
        }
    }

    /**
     * @param className name of class to return for - assumed to exist.
     * @return Class for the class if this exists or throws a NoClassDefFoundError.
     */
    static Class classForName(String className) {
    	try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is turned into an unchecked error, since callers expect it to exist.
			throw new NoClassDefFoundError(e.getMessage());
		}
    }

    /////////////////////////////////////////
    // Methods to retrieve information about what is being marshalled. 

    /**
     * @return the name of the method that this marshaller is marshalling
     */
    String getMethodName() {
        return memberDesc.name;
    }

    ////////////////////////////////////////
    // Methods used internally to read parameters of the function from the
    // stream and call the function.

    /**
     * Read the parameters of the method from the NDR stream and return a array
     * of instances to be passed to the method. Output-only parameters get an
     * empty one-element array. Parameters already set on this marshaller are
     * copied over first.
     *
     * @param nis the stream containing the method invocation.
     * @return the method parameters.
     */
    Object[] readInParams(NDRInputStream nis) throws IOException {
        Object[] args = parameters;
        // The last Param is the return value, so it gets no slot in the argument array.
        parameters = new Object[memberDesc.params.length - 1];

        if (args != null) {
            for (int i = 0; i < args.length; i++) 
                if (i < parameters.length) parameters[i] = args[i];
        }

        this.nis = nis;

        // When an event init method is set, its parameter types are used instead to build the
        // holder arrays.
        Class[] methodPrototype = memberDesc.parameterClasses;
        if (memberDesc.eventInitMethod != null) {
        	methodPrototype = memberDesc.eventInitMethod.getParameterTypes();
        }
        
        for (int i = 0; i < parameters.length; i++) {
            // Output-only parameters get a one-element holder array of the prototype's component
            // type, and the callee writes its result into it.
            if (!memberDesc.params[i].isIn()) // Out only
            {
                parameters[i] = Array.newInstance(methodPrototype[i].getComponentType(), 1);
                continue;
            }

            Object newIn = readParam(memberDesc.name, memberDesc.params[i]);
            Log.log(3,
                    new StringBuffer("Input Parameter ").append(i).append(" (").append(memberDesc.params[i].name).append(") = ").append(newIn).toString());

            // An LCID parameter is consumed from the stream but not stored. Its slot keeps
            // whatever was copied from the preset parameters, or null.
            if (!memberDesc.params[i].isLcid()) {
                if(memberDesc.params[i].isOut()) {
                    // In/out parameters are passed as one-element arrays.
                    parameters[i] = Array.newInstance(methodPrototype[i].getComponentType(), 1);
                    Array.set(parameters[i], 0, newIn);
                    continue;
                } else
                    parameters[i] = newIn;
            }
        }

        // Every id queued on the first pass must have been claimed on the second. Anything left
        // over means the two passes walked the parameters differently.
        if (!ptrIds.isEmpty()) throw new RuntimeException(Strings.UNCLAIMED_POINTER_IDS);

        return parameters;
    }

    /**
     * Read the output parameters from the NDR stream and store them in the
     * parameter arrays passed by the caller.
     *
     * @param nis the stream containing the method response.
     */
    void readOutParams(NDRInputStream nis) throws IOException {
        this.nis = nis;

        for (int i = 0; i < memberDesc.params.length; i++) {
            if (!memberDesc.params[i].isOut()) {
                continue;
            }

            Object value = readParam(memberDesc.name, memberDesc.params[i]);
            Log.log(3,
                    new StringBuffer("Output Parameter ").append(i).append(" (").append(memberDesc.params[i].name).append(") = ").append(value).toString());

            // Set the value into the object passed in
            try {
                // With no caller holder, a plain Object[1] is created so that the value can still
                // be stored.
                if (parameters[i] == null) {
                    parameters[i] = new Object[] { null };
                }
                Array.set(parameters[i], 0, value);
            } catch (IllegalArgumentException ex) {
                // Enumeration[] holders can't take the raw value, so it is wrapped in a
                // VariantEnumeration. The class is resolved on first use and then reused.
                if (parameters[i].getClass() == (enumerationArrayClass != null ? enumerationArrayClass : (enumerationArrayClass = classForName("[Ljava.util.Enumeration;")))) {
                    Array.set(parameters[i], 0, new VariantEnumeration(value));
                } else {
                    Class targetClass = parameters[i].getClass().getComponentType();
                    // Arrays (e.g. from SafeArrays) are coerced to the target array type
                    if ( targetClass.isArray()  && value.getClass().isArray() ) {
                        try {
                            Array.set(parameters[i], 0, Variant.coerceArray(value, targetClass.getComponentType()));
                        } catch (Throwable tt) {
                            Object[] msgArgs = { value, parameters[i], memberDesc.params[i] };
                            throw new RuntimeException(Strings.translate(Strings.MARSHALLER_CANNOT_SET_VALUE, msgArgs));
                        }
                    } else {
                        Object[] args = { value, parameters[i], memberDesc.params[i] };
                        throw new RuntimeException(Strings.translate(Strings.MARSHALLER_CANNOT_SET_VALUE, args));
                    }
                }
            }
        }

        // As in readInParams, leftover ids mean some pointer data was never read.
        if (!ptrIds.isEmpty())
            throw new RuntimeException(Strings.translate(Strings.UNCLAIMED_POINTER_IDS, ptrIds));
    }

    /**
     * Read the specified param from the stream.
     *
     * @param param the param to read from the stream and return.
     * @return the deserialised object.
     */
    private Object readParam(String methodName, Param param)
        throws IOException {
        // Each parameter starts on the first pass. ptrIds, however, is shared across all
        // parameters of the call.
        firstPass = true;
        int vt = param.vt & ~Variant.VT_BYREF;

        if (param.isArray()) {
            if (param.fixedArrayDimensions == null) {
                // A top-level SafeArray pointer is read with its data straight after the id. It
                // does not go through ptrIds.
                int ptrId = nis.readNDRLong(param.name + " ptr id", "int32");
                Log.log(3,
                        new StringBuffer("Read ptr ID: ").append(ptrId).append(" for ").append(param.name).toString());
                if (ptrId != 0) {
                    Variant var = new Variant(param.name);
                    return var.readArrayNoPtr(nis, param.vt);
                }
                return null;
            }
            else if (param.fixedArrayDimensions.length != 1)
                throw new RuntimeException(Strings.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
            
            Object array = Array.newInstance(param.assocClass, param.fixedArrayDimensions[0]);
            nis.align(alignmentFor(param));

            for (int i = 0; i < param.fixedArrayDimensions[0]; i++) {
                Object value = readValue(param, null, param.name + "[" + i + "]");
                if (value!=null) Array.set(array, i, value);
            }
            // The second pass gets each first-pass value back, so pointer-typed elements can be
            // replaced by their data.
            firstPass = false;
            for (int i = 0; i < param.fixedArrayDimensions[0]; i++) {
                Object value = readValue(param, Array.get(array, i), param.name + "[" + i + "]");
                if (value!=null) Array.set(array, i, value);
            }

            return array;
        } else if (param.arraySizeParamIndex != -1) {
            // A conformant varying array has max count, offset and actual count on the wire. For
            // example, max 5, offset 0, count 3 reads 3 elements. If offset + count exceeds max,
            // the stream is rejected before anything is allocated.
            long max = nis.readNDRUnsignedLong("max", "u_int32");
            long offset = nis.readNDRUnsignedLong("offset", "u_int32");
            long actual = nis.readNDRUnsignedLong("count", "u_int32");

            if (actual < 0 || offset < 0 || actual > Integer.MAX_VALUE || offset + actual > max) {
                throw new IOException("Invalid array count " + actual + " (offset " + offset + ", max " + max + ") for " + param.name);
            }

            firstPass = true;
            // Elements are collected as they are read so that the array is
            // only allocated for the elements actually present in the stream.
            Vector firstPassValues = new Vector();

            for (int i = 0; i < actual; i++) {
                firstPassValues.addElement(readValue(param, null, param.name + "[" + i + "]"));
            }
            // The size comes from the elements actually read, not from the count field.
            // Pointer-typed elements are stored as null here and resolved on the second pass.
            Object array = Array.newInstance(param.assocClass, firstPassValues.size());
            firstPass = false;
            for (int i = 0; i < firstPassValues.size(); i++) {
                Array.set(array, i, readValue(param, firstPassValues.elementAt(i), param.name + "[" + i + "]"));
            }

            return array;
        } else { // Normal type
            // Plain values go through both passes too. Scalars come back unchanged on the second
            // pass, and pointer types get their referent.
            Object value = readValue(param, null, param.name);
            firstPass = false;
            return readValue(param, value, param.name);
        }
    }

    /**
     * Read members of a structure from the NDRInputStream and return the
     * structure.
     *
     * @param cls       the class of the structure to be returned.
     * @param structRef The instance of the structure that is to be 'filled in',
     *                  if null this is created using cls.newInstance().
     * @return structure instance.
     */
    Object readStruct(Class cls, Object structRef) throws IOException {
        StructDesc structDesc = StructDesc.get(cls);
        Param[] members = structDesc.fields;

        if (members == null)
            throw new RuntimeException(
                Strings.translate(Strings.DO_NOT_KNOW_HOW_TO_MARSHAL, cls)
            );

        // Structures must start on the correct boundary. 
        if(firstPass)
        {
        	nis.align(structDesc.getAlignment());
        }
        
        nis.begin("Struct " + structDesc.targetClass + " firstPass:" + firstPass);

        if (structRef == null) {
        	// The first pass creates the instance, and the second pass only fills in pointer data.
        	// A missing instance here means the passes got out of step.
        	if(!firstPass) throw new RuntimeException(Strings.STRUCTURE_NULL_ON_SECOND_PASS);
            try {
                structRef = cls.newInstance();
            } catch (InstantiationException e) {
                Log.logError(Strings.translate(Strings.CREATE_INSTANCE_EXCEPTION, e, cls));
                throw new RuntimeException(Strings.translate(Strings.CREATE_INSTANCE_EXCEPTION, e, cls));
            } catch (IllegalAccessException f) {
                Log.logError(Strings.translate(Strings.CREATE_INSTANCE_EXCEPTION, f, cls));
                throw new RuntimeException(Strings.translate(Strings.CREATE_INSTANCE_EXCEPTION, f, cls));
            }
        }

        // Populate class by fetching variables from stream.
        Object structmemberdata;
        for (int m = 0; m < members.length; m++) {
            Log.log(3, "Processing field " + members[m]);
            structmemberdata = null;
            if (members[m].isArray()) {
                if (members[m].fixedArrayDimensions != null) {
                    // Fixed array type

                    if (members[m].fixedArrayDimensions.length != 1)
                        throw new RuntimeException(Strings.CANNOT_HANDLE_MULTI_DIMENTIONAL_ARRAYS);
                    
                    if(firstPass)
                    {
                    	Log.log(3, "First pass Field type " + members[m].field);
                        // The first pass allocates the fixed-size array. The second pass reads it
                        // back from the field so that its elements can be completed.
                        structmemberdata = Array.newInstance(members[m].field.getType().getComponentType(), members[m].fixedArrayDimensions[0]);
                    }
                    else
                    {
                    	Log.log(3, "Second pass Field type " + members[m].field);
                        try {
                            structmemberdata = members[m].field.get(structRef);
                            if(structmemberdata == null)
                            {
                            	Log.logError(Strings.translate(Strings.INTERNAL_ERROR_ON, structRef));
                            }                            
                        } catch (IllegalAccessException cantget) {
                            Log.logError(
                                Strings.translate(Strings.MARSHALLER_CANNOT_GET_FIELD, cantget, members[m].field)
                            );
                            throw new RuntimeException(
                                Strings.translate(Strings.MARSHALLER_CANNOT_GET_FIELD, cantget, members[m].field)
                            );
                        }
                    }
                    
                    // Fixed arrays are aligned for their element type, but only on the first pass,
                    // where the inline data lives.
                    if(firstPass) nis.align(alignmentFor(members[m]));
                    for (int i = 0; i < members[m].fixedArrayDimensions[0]; i++) {
                        // On the second pass start from the values read in the first pass

                        Object firstPassValue = null;
                        if(!firstPass) firstPassValue = Array.get(structmemberdata, i);
                        Object value = readValue(
                                members[m], firstPassValue, members[m].name + "[" + i + "]"
                            );
                        if (value!=null) Array.set(structmemberdata, i, value);
                    }
                    
                } else {
                    // Deferred pointer type
                    if(firstPass)
                    {
                    	int ptrId = nis.readNDRLong(members[m].name + " ptr id", "int32");
	                    Log.log(3, "Read ptr ID: " + ptrId + " for " + members[m].name);
	                    ptrIds.addElement(new Integer(ptrId));
                    }
                    else
                    {
                    	// Takes the id that the first pass queued for this field. Fields are
                    	// visited in the same order on both passes, so the front of the queue
                    	// belongs to this member.
                    	int ptrId = ((Integer)ptrIds.firstElement()).intValue();
                    	ptrIds.removeElementAt(0);
                        Log.log(3, "Using ptr ID: " + ptrId + " for " + members[m].name);
                    	
                    	if(ptrId != 0)
                    	{
                    		Variant var = new Variant(members[m].name);
                    		structmemberdata = var.readArrayNoPtr(nis, members[m].vt);
                    	}
                    }                                            
                }
            } else { // normal type
                try {
                	if(!firstPass)
                	{
                		// On the second pass the field's first-pass value is handed to readValue,
                		// which returns it or replaces it with pointer data.
                		structmemberdata = members[m].field.get(structRef);
                	}
                } catch (IllegalAccessException ex2) {
                   Log.logError(
                       Strings.translate(Strings.MARSHALLER_CANNOT_GET_FIELD, ex2, members[m].field)
                   );
                   throw new RuntimeException(
                       Strings.translate(Strings.MARSHALLER_CANNOT_GET_FIELD, ex2, members[m].field)
                   );
                }
                structmemberdata = readValue(members[m], structmemberdata);
            }

            // Transfer to the struct.
            if (structmemberdata!=null) {
            	try {
                    Log.log(3, "Setting field " + members[m].name + " to " + structmemberdata);
                    members[m].field.set(structRef, structmemberdata);
                } catch (IllegalAccessException ex) {
                    Log.logError(
                        Strings.translate(Strings.MARSHALLER_CANNOT_SET_FIELD, ex, members[m].field)
                    );
                    throw new RuntimeException(
                        Strings.translate(Strings.MARSHALLER_CANNOT_SET_FIELD, ex, members[m].field)
                    );
                }
            }
        }
        
        nis.end();
        return structRef;
    }

    /**
     * Read a single value of the specified parameter, named after the parameter.
     */
    private Object readValue(Param param, Object value)
        throws IOException {
        return readValue(param, value, param.name);       
    }

    /**
     * Read a single value of the specified parameter from the stream. On the
     * first pass fixed size data is read and only the pointer id of pointer
     * types is recorded; on the second pass the data behind those pointers is
     * read and the first pass value is returned for the other types.
     */
    private Object readValue(Param param, Object value, String valueName)
        throws IOException {
        int vt = param.vt & ~Variant.VT_BYREF;
        if (firstPass) {
        	switch (vt) {
	            case 2:  // VT_I2
	            case 18: // VT_UI2
	                return new Short(nis.readNDRShort("USHORT", valueName));

	            case 3:  // VT_I4
	            case 19: // VT_UI4
	            case 22: // VT_INT
	            case 23: // VT_UINT
	                return new Integer(nis.readNDRLong("INT", valueName));

	            case 4: // VT_R4
	                return new Float(nis.readSingle("single", valueName));

	            case 5: // VT_R8
	                return new Double(nis.readDouble("double", valueName));

	            case 6:  // VT_CY
	            case 20: // VT_I8
	            case 21: // VT_UI8
	                return new Long(nis.readNDRHyper("u_int64", valueName));

	            case 7: // VT_DATE
	                return nis.readDate(valueName);

	            case 8:  // VT_BSTR
	            case 9:  // VT_DISPATCH
	            case 12: // VT_VARIANT
	            case 13: // VT_UNKNOWN
	                // Only the pointer id is read now
	                break;

	            case 10: // VT_ERROR
	            case 25: // VT_HRESULT
	                // The value is read as unsigned 32 bits and widened to Long, so codes with the
	                // high bit set stay positive.
	                return new Long(nis.readNDRUnsignedLong(valueName, "u_int32"));

	            case 11: // VT_BOOL
	                // Any non-zero value counts as true.
	                return new Boolean(nis.readNDRShort(valueName, "int16 (boolean)") != 0);

	            case 14: // VT_DECIMAL
	                return nis.readDecimal(valueName);

	            case 16: // VT_I1
	            case 17: // VT_UI1
	                return new Byte((byte)nis.readNDRUnsignedSmall("uint8", valueName));

	            case 29: // VT_USERDEFINED
	                // Kind 1 is read inline as a struct. Kinds 3, 4 and 5 fall through to reading
	                // a pointer id, and any other kind is rejected.
	                if (param.assocKind != 4 && param.assocKind != 3 && param.assocKind != 5) {
	                    if (param.assocKind == 1) {
	                        return readStruct(param.assocClass, value);
	                    }
	                    throw new RuntimeException(
	                        Strings.translate(Strings.TKIND_NOT_SUPPORTED, Integer.toString(param.assocKind), param)
	                    );
	                }
	                // Interface: only the pointer id is read now
	                break;

	            case 30: { // VT_LPSTR
	                // The first count is taken as the character count, including the terminator.
	                // The offset and second count are read only to advance the stream. For
	                // example, a count of 4 with "abc\0" yields "abc".
	                int lenExpr = (int)nis.readNDRUnsignedLong("len", "u_int32");
	                nis.readNDRUnsignedLong("offset", "u_int32");
	                nis.readNDRUnsignedLong("len", "u_int32");
	                String ret = nis.readChars(lenExpr, valueName);
	                if (lenExpr != 0 && ret.charAt(lenExpr-1) == 0)
	                    ret = ret.substring(0, lenExpr-1);
	                return ret;
	            }

	            case 31: { // VT_LPWSTR
	                int lenExpr = (int)nis.readNDRUnsignedLong("len", "u_int32");
	                nis.readNDRUnsignedLong("offset", "u_int32");
	                nis.readNDRUnsignedLong("len", "u_int32");
	                String ret = nis.readUnicodeChars(valueName, lenExpr);
	                if (lenExpr != 0 && ret.charAt(lenExpr-1) == 0)
	                	ret = ret.substring(0, lenExpr-1);
	                return ret;
	            }

	            case 36: // VT_RECORD
	                return readStruct(param.assocClass, value);

	            default:
	                throw new RuntimeException(
	                    Strings.translate(Strings.CANNOT_HANDLE_COM_TYPE, valueName, Integer.toString(vt))
	            );
        	}
        	// Pointer-like types fall through to here. Only the 32-bit id is read now, and it is
        	// queued in ptrIds. The null return tells the second pass that the value still has to
        	// be fetched.
        	int ptrId = nis.readNDRLong(valueName + " ptr id", "int32");
        	Log.log(3, "Read ptr ID: " + ptrId + " for " + valueName);
        	ptrIds.addElement(new Integer(ptrId));
        	return null;
        } else {
        	switch (vt) {
	            case 2:
	            case 3:
	            case 4:
	            case 5:
	            case 6:
	            case 7:
	            case 10:
	            case 11:
	            case 14:
	            case 16:
	            case 17:
	            case 18:
	            case 19:
	            case 20:
	            case 21:
	            case 22:
	            case 23:
	            case 25:
	            case 30:
	            case 31:
	            	// Already read on the first pass
	                return value;

	            case 36: // VT_RECORD
	                return readStruct(param.assocClass, value);

	            // A struct is read again in place. Every other kind falls through to the default
	            // branch and dequeues the pointer id queued for it on the first pass.
	            case 29: // VT_USERDEFINED: a struct is read in place like VT_RECORD, an interface by its pointer id
	                if (param.assocKind == 1) return readStruct(param.assocClass, value);
	            default: {
	            	// Pointer ids are consumed in the order they were queued on the first pass.
	            	// The second pass must therefore visit values in exactly the same order as the
	            	// first, or data gets paired with the wrong id. An id of 0 is a null pointer
	            	// and has no data behind it.
	            	int ptrId = ((Integer)ptrIds.firstElement()).intValue();
	            	ptrIds.removeElementAt(0);
	            	
	            	if(ptrId == 0)
	            	{
	            		return null;
	            	}

	            	switch (vt) {
	                	case 8: // VT_BSTR
	                        return nis.readBSTR(valueName);

		            	case 9:  // VT_DISPATCH
				    	case 13: { // VT_UNKNOWN
		                    StdObjRef stdobjref = new StdObjRef(false, nis);
		                    // An object exported from this process comes back as the same Java
		                    // object. Anything else is wrapped in a proxy for the referenced
		                    // interface.
		                    Object obj = ObjectExporter.localObjectFor(stdobjref);
		                    return obj == null ? InterfaceDesc.wrap(stdobjref, stdobjref.iid) : obj;
	                	}
	                    
		                case 12: { // VT_VARIANT
		                    Variant var = new Variant(valueName);
		                    // A VARIANT body starts on an 8-byte boundary.
		                    nis.align(8);
		                	var.read(nis);
		                	return var.getVARIANT();
		                }

		                case 29: { // VT_USERDEFINED
		                    if (param.assocKind != 4 && param.assocKind != 3 && param.assocKind != 5) {
		                        if (param.assocKind == 1) {
		                            return readStruct(param.assocClass, value);
		                        }
		                        throw new RuntimeException(
		                            Strings.translate(Strings.TKIND_NOT_SUPPORTED, Integer.toString(param.assocKind), param)
		                        );
		                    }
		                	StdObjRef stdobjref = new StdObjRef(false, nis);
		                    Object obj = ObjectExporter.localObjectFor(stdobjref);
		                    if(obj != null) return obj;

		                    if(param.assocClass != null)
		                    {		                    
		                    	return param.wrap(stdobjref);
		                	}
                            return InterfaceDesc.wrap(stdobjref, param.assocUuid);
		                }

		                default:
		                    throw new RuntimeException(
		                        Strings.translate(Strings.CANNOT_HANDLE_COM_TYPE, valueName, Integer.toString(vt))
		                    );
	            	}
	            }
        	}
        }
    }

    //////////////////////////////////////////////////
    // Writing methods

    /**
     * Set the causality id sent in the ORPCTHIS header.
     */
    void setCid(Uuid cid) {
        this.cid = cid;
    }

    /**
     * Set the client COM version sent in the ORPCTHIS header.
     */
    void setComVersion(int major, int minor) {
        this.comVersionMajor = major;
        this.comVersionMinor = minor;
    }


    /**
     *  Produce the request block to send to the server for the given method.
     */
    NDROutputStream writeInParams() throws IOException {
        final boolean connectionOriented = true;
        NDROutputStream nos = new NDROutputStream(connectionOriented, null);
        
        // The ORPCTHIS header needs the negotiated version, so setComVersion must run first. A
        // major version of 0 means it was never set.
        if(comVersionMajor == 0) throw new RuntimeException(Strings.COM_VERSION_NOT_INITIALIZED);        
        nos.setCount(40);
        nos.setAligned(true);
        
        nos.begin(memberDesc.name + " request out");                        

        // The field order follows the ORPCTHIS layout: version, flags, reserved, causality id,
        // then a null (0) pointer id for the extension array.
        nos.begin("ORPCTHIS *ORPCthis");
        nos.begin("COMVERSION version");
        nos.writeNDRUnsignedShort(comVersionMajor, "u_int16", "major");
        nos.writeNDRUnsignedShort(comVersionMinor, "u_int16", "minor");
        nos.end();
        nos.writeNDRUnsignedLong(0x0, "u_int32", "flags");
        nos.writeNDRUnsignedLong(0x0, "u_int32", "reserved1");
        nos.write(cid,"cid");
        nos.writeNDRUnsignedLong(0x0, "u_int32", "extent array ptr id");
        nos.end();

        // The loop runs over all Params, including the return value, but only input ones are
        // written. parameters must be indexed the same way as memberDesc.params.
        for (int i = 0; i < memberDesc.params.length; i ++) {
            if (!memberDesc.params[i].isIn()) continue;

            writeParam(
                memberDesc.name, memberDesc.params[i], parameters[i], nos
            );
        }

        return nos;
    }


    /**
     * Write the output parameters and, if the method has one, the return value.
     *
     * @param returnValue the value returned by the method.
     */
    void writeOutParams(NDROutputStream nos, Object returnValue)
        throws IOException {

        nos.setCount(8);

        // ByRef and normal output parameters.
        for (int i = 0; i < parameters.length; i++) {
            if (!memberDesc.params[i].isOut()) continue;

            Log.log(3,
                    new StringBuffer("Output Parameter ").append(i).append(" (").append(memberDesc.params[i].name).append(") = ").append(Array.get(parameters[i], 0)).toString());
            writeParam(
                memberDesc.name,
                memberDesc.params[i],
                parameters[i],
                nos
            );
        }

        // The return value is the last Param. An empty list gives -1 and skips this, and a VT_VOID
        // return writes nothing.
        int retvalIdx = memberDesc.params.length - 1;
        if (retvalIdx >= 0 && memberDesc.params[retvalIdx].isRetVal()
            && memberDesc.params[retvalIdx].vt != 24 // VT_VOID
        ) {
            Log.log(3,
                    new StringBuffer("Return value = ").append(returnValue).toString());
            // The return value is wrapped like an out-parameter holder, which writeParam unwraps
            // when the Param is marked out.
            writeParam(
                    memberDesc.name,
                    memberDesc.params[retvalIdx],
                    new Object[] { returnValue },
                    nos
            );
        }
    }

    /**
     * Write the specified parameter value to the stream.
     *
     * @param param the param to write to the stream.
     * @param value the Object containing the value to be written
	 * @param nos stream onto which to write the parameter.
     */
    private void writeParam(
        String methodName, Param param, Object value, NDROutputStream nos
    ) throws IOException {
        Log.log(3, "Processing parameter " + param.name);
        firstPass = true;
        
        int vt = param.vt & ~Variant.VT_BYREF;

        // Handle ByRef param by getting the object which the Java param
        // is pointing to.
        if(param.isOut()) {
            Log.log(3, "Processing byref parameter " + param.name);
            // By-ref values arrive in one-element holder arrays. From here on, value is the held
            // object.
            value = Array.get(value, 0);
        }

        if (param.isArray()) { // Arrays
            if (param.fixedArrayDimensions == null) { // Safearray

                // A SafeArray is written completely in one call, so it takes no part in the
                // two-pass scheme.
                Variant var = new Variant(param.name, vt | Variant.VT_ARRAY, value);
                var.writeSafeArray(nos, param.name);
                return;
            } else { // Fixed array
                nos.align(alignmentFor(param));
                for(int i=0; i<param.fixedArrayDimensions[0]; i++) {
                    writeValue(param, Array.get(value, i), methodName + " parameter " + param.name + "[" + i + "]", nos);
                    }
            
                // The second pass writes the data behind the pointer ids written during the first
                // pass, in the same element order.
                firstPass = false;
                
                for(int i=0; i<param.fixedArrayDimensions[0]; i++) {
                    writeValue(param, Array.get(value, i), methodName + " parameter " + param.name + "[" + i + "]", nos);
                    }
            
                return;
            }
        }
        else if (param.arraySizeParamIndex != -1) { // Array
    
            int size = 0;
            // The element count comes from the size parameter. When that parameter is out, it is
            // read from its holder array.
            if (memberDesc.params[param.arraySizeParamIndex].isOut()) {
                size = ((Number)Array.get(parameters[param.arraySizeParamIndex], 0)).intValue();
                }
            else size = ((Number)parameters[param.arraySizeParamIndex]).intValue();
    
            // For example, size 3 writes max 3, offset 0, count 3, because the whole array is
            // always sent.
            nos.writeNDRUnsignedLong(size, "max", "u_int32");
            nos.writeNDRUnsignedLong(0, "offset", "u_int32");
            nos.writeNDRUnsignedLong(size, "count", "u_int32");
    
            // A single value may be passed instead of a one-element array
            if (size == 1 && !value.getClass().isArray()) {
                writeValue(param, value, methodName + " parameter " + param.name, nos);
                firstPass = false;
                writeValue(param, value, methodName + " parameter " + param.name, nos);
                return;
            }
    
            for(int i=0; i<size; i++) {
                writeValue(param, Array.get(value, i), methodName + " parameter " + param.name + "[" + i + "]", nos);
                }
    
            firstPass = false;
            
            for(int i=0; i<size; i++) {
                writeValue(param, Array.get(value, i), methodName + " parameter " + param.name + "[" + i + "]", nos);
                }
    
            return;
        }
        else
        {
            writeValue(param, value, methodName + " parameter " + param.name, nos);
            firstPass = false;
            writeValue(param, value, methodName + " parameter " + param.name, nos);
            return;
        }
    }
    
    /**
     * Writes a C structure to the stream, this method is time consuming
     * as it uses reflection.
     *
     * @param nos stream to write to.
     * @param value object containing the structure to write.
     */
    void writeStruct(Object value, NDROutputStream nos)
        throws IOException {

        StructDesc structDesc = StructDesc.get(value.getClass());
        Param[] members = structDesc.fields;

        if (members == null) {
            throw new RuntimeException(
                Strings.translate(Strings.DO_NOT_KNOW_HOW_TO_MARSHAL, structDesc)
            );
        }

        // Structures must start on the correct boundary.
        if(firstPass) nos.align(structDesc.getAlignment());
        
        nos.begin("Struct " + structDesc.targetClass);

        for(int m=0; m < members.length; m++) {
            Log.log(3, "Processing field " + members[m]);
            Object fieldvalue = null;
            try {
                fieldvalue = members[m].field.get(value);
            } catch (IllegalAccessException ex) {
                Log.logError(
                	Strings.translate(Strings.MARSHALLER_CANNOT_GET_FIELD, ex, members[m].field)
                );
                throw new RuntimeException(
                	Strings.translate(Strings.MARSHALLER_CANNOT_GET_FIELD, ex, members[m].field)
                );
            }

            // store type so we don't have to mask it every time
            int vt = members[m].vt & ~Variant.VT_BYREF;
            if (members[m].isArray()) // Arrays
            {
                if (members[m].fixedArrayDimensions != null)
                {
                    if(firstPass)
                    {
                        nos.align(alignmentFor(members[m]));
                        for(int i=0; i<members[m].fixedArrayDimensions[0]; i++)
                        	writeValue(members[m], Array.get(fieldvalue, i), members[m].name, nos);
                    }
                    else
                    {
		                for(int i=0; i<members[m].fixedArrayDimensions[0]; i++)
		                    writeValue(members[m], Array.get(fieldvalue, i), members[m].name + "[" + i + "]", nos);
                	}
                }
                else
                {                	
                    // A SafeArray field writes only a non-null pointer id on the first pass. Its
                    // data follows on the second pass.
                    if(firstPass)
                    {
                        nos.align(4);
                        nos.write("User", "ptr id");
                    }
                    else
                    {                                                                        
                        Variant var = new Variant(members[m].name, vt | Variant.VT_ARRAY, fieldvalue);
                        // The SafeArray is serialised into a separate stream and its bytes are
                        // copied after 4-byte alignment of this stream.
                        NDROutputStream safeArrayNos = nos.newNos();                	
        
                        var.writeSafeArrayNoPtr(safeArrayNos, members[m].name);
                        nos.align(4);
                        
                        byte[] content = safeArrayNos.toByteArray();
                        
                        nos.write(content, 0, content.length, "Child Record buf");
                    }
                		 
                }
            } else { // normal type
                writeValue(members[m], fieldvalue, members[m].name, nos);
            }
            
        }
        nos.end();
    }

    /**
     * Write a single value. On the first pass fixed size data and pointer ids
     * are written, on the second pass the data behind the pointers.
     */
    private void writeValue(
        Param param, Object value, String valueName, NDROutputStream nos
    ) throws IOException {
        int vt = param.vt & ~Variant.VT_BYREF;
        Uuid uuid = param.assocUuid; 

        if (firstPass) {
            Number n;
            // Numbers are used as they are, and a Character is sent as its code. Anything else,
            // null included, is written as 0 by the numeric cases.
            if (value instanceof Number) n = (Number) value;
            else if (value instanceof Character) {
            	char x = (Character)value;
            	n = new Short((short)x);
            	}
            else n = new Long(0);
        
        	switch(vt)
        	{
	            case 2:  // VT_I2
	            case 18: // VT_UI2
	                nos.writeNDRShort(
	                    n.shortValue(),
	                    valueName,
	                    "int16"
	                );
	                break;

	            case 3:  // VT_I4
	            case 19: // VT_UI4
	            case 22: // VT_INT
	            case 23: // VT_UINT
	            case 24: // VT_VOID
	                nos.writeNDRLong(
	                    n.intValue(),
	                    valueName,
	                    "int32"
	                );
	                break;

	            case 4: // VT_R4
	                nos.writeSingle(n.floatValue(), valueName, "single");
	                break;

	            case 5: // VT_R8
	                nos.writeDouble(
	                    n.doubleValue(),
	                    valueName,
	                    "double"
	                );
	                break;

	            case 6:  // VT_CY
	            case 20: // VT_I8
	            case 21: // VT_UI8
	                nos.writeNDRHyper(
	                    n.longValue(),
	                    valueName,
	                    "int64"
	                );
	                break;

	            case 7: // VT_DATE
	                nos.writeWindowsDate((Date)value, valueName);
	                break;

	            case 8: // VT_BSTR
	                nos.align(4);
	                // BSTR and VARIANT always get a non-null pointer id, so the second pass always
	                // writes their data. A null VARIANT becomes VT_ERROR there.
	                nos.write("User", "ptr id");
	                break;

	            case 9: // VT_DISPATCH
	                nos.align(4);
	                // A null interface gets pointer id 0, and the second pass then writes nothing
	                // for it. Both passes key off the same null check.
	                nos.writeNDRUnsignedLong(value == null ? 0L : nos.getNextPtrId(), "ptr id", "u_int32");
	                break;

	            case 10: // VT_ERROR
	            case 25: // VT_HRESULT
	                nos.writeNDRUnsignedLong(
	                    n.longValue(), valueName, "u_int32"
	                );
	                break;

	            case 11: // VT_BOOL
					if(value != null)
					{
						nos.writeNDRShort(
	                        ((Boolean)value).booleanValue() ? -1 : 0,
	                        valueName,
	                        "int16 (boolean)"
	                    );
	                    break;
	                }
					nos.writeNDRShort(
                        0,
                        valueName,
                        "int16 (boolean)"
                    );
	                break;

	            case 12: // VT_VARIANT
	                nos.align(4);
	                nos.write("User", "ptr id");
	                break;

	            case 13: // VT_UNKNOWN
	                nos.align(4);
	                nos.writeNDRUnsignedLong(value == null ? 0L : nos.getNextPtrId(), "ptr id", "u_int32");
	                break;

	            case 14: // VT_DECIMAL
	                nos.writeDecimal(
	                    (BigDecimal)value, valueName
	                );
	                break;

		        case 16: // VT_I1
		        case 17: // VT_UI1
	                nos.writeNDRUnsignedSmall(
	                    n.byteValue(),
	                    valueName,
	                    "u_int8"
					);
					break;

	            case 29: // VT_USERDEFINED
	                // Kind 1 is written inline as a struct. Other kinds are sent as an interface
	                // pointer id.
	                if (param.assocKind == 1) {
	                    writeStruct(value, nos);
	                    break;
	                }
	                nos.align(4);
	                nos.writeNDRUnsignedLong(value == null ? 0L : nos.getNextPtrId(), "ptr id", "u_int32");
	                break;

	            case 30: // VT_LPSTR
	            	{
	            		String str = (String) value;
	            		if(str == null) str = "";
	            		
	            		// Add on terminator if necessary.
	            		if( str.length() == 0 || str.charAt(str.length()-1) != '\0')
	            		{
	            			str += "\0";
	            		}

		                nos.writeNDRUnsignedLong(str.length(), "u_int32", "len");
		                nos.writeNDRUnsignedLong(0, "u_int32", "offset");
		                nos.writeNDRUnsignedLong(str.length(), "u_int32", "len");
                        nos.write(str, valueName);
	            		break;
	            	}

	            case 31: // VT_LPWSTR
	            	{
	            		String str = (String) value;
	            		if(str == null) str = "";
	            		
	            		// Add on terminator if necessary.
	            		if( str.length() == 0 || str.charAt(str.length()-1) != '\0')
	            		{
	            			str += "\0";
	            		}

		                nos.writeNDRUnsignedLong(str.length(), "u_int32", "len");
		                nos.writeNDRUnsignedLong(0, "u_int32", "offset");
		                nos.writeNDRUnsignedLong(str.length(), "u_int32", "len");
                        nos.writeUnicodeChars(str, valueName);
	            	}
	            	break;

	            case 36: // VT_RECORD
	                writeStruct(value, nos);
	                break;

	            default:
	                throw new RuntimeException(
	                    Strings.translate(Strings.CANNOT_HANDLE_COM_TYPE, valueName, Integer.toString(vt))
	                );
                }
        }
        else
        {
        	switch(vt)
        	{
	            case 8: // VT_BSTR
	                nos.writeBSTR((String)value, valueName);
	                break;

	            case 9: // VT_DISPATCH
	                if(value != null)
	                {
	                	// Without an associated interface id, IDispatch is used to build the
	                	// object reference.
	                	if(param.assocUuid != null) uuid = param.assocUuid;
                        else uuid = Constant.IID_IDISPATCH;
                		
	                	StdObjRef stdobjref = ObjectExporter.toStdObjRef(value, uuid, null);
	                	stdobjref.write(nos, uuid, false);
	                }
	                break;

	            case 12: { // VT_VARIANT
	                // A null value is sent as VT_ERROR DISP_E_PARAMNOTFOUND
	                Variant var = value == null
	                    ? new Variant(valueName, 10, AutomationException.DISP_E_PARAMNOTFOUND)
	                    : new Variant(valueName, 12, value);
	                nos.align(8);
	                var.write(nos);
	            	break;
	            }

	            case 13: // VT_UNKNOWN
                    if(value != null)
	                {                    
	                	// Without an associated interface id, IUnknown is used.
	                	uuid = param.assocUuid;
	                	if(uuid == null) uuid = Constant.IID_IUNKNOWN;

	                	StdObjRef stdobjref = ObjectExporter.toStdObjRef(value, uuid, null);                	
	                	stdobjref.write(nos, uuid, false);
	                }
	                break;

	            case 29: // VT_USERDEFINED
	                if (param.assocKind == 1) {
	                    writeStruct(value, nos);
	                } else if (value != null) {
	                    ObjectExporter.toStdObjRef(value, uuid, null).write(nos, uuid, false);
	                }
	                break;

	            case 36: // VT_RECORD
	            	writeStruct(value, nos);
	                break;

	            // Scalars and strings were fully written on the first pass.
	            default:
	                // Nothing left to write on the second pass
	                break;
        	}        	
        }
    }
}
