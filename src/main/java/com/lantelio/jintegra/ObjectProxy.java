/*
 * Exposes a Java object to COM Automation callers by mapping dispatch member ids to the object's
 * reflected methods and fields, then calling them with converted arguments. The constructor builds
 * two tables, or reuses them from a static cache keyed by class: upper-cased names to memids, and
 * memids to members keyed by argument count. getIdOfName answers name lookups from the first
 * table. performIDispatchInvoke resolves a memid to a member, coerces the Variant arguments, makes
 * the call and wraps the result, with separate handling for enumeration, event and field requests.
 * Two invoke overloads serve generated proxies: one is driven by an InterfaceDesc operation
 * number, the other by static OPNUM fields on a proxy class. findWrapper and the listener finders
 * locate proxy, wrapper and listener classes by naming rules.
 */
package com.lantelio.jintegra;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.EventListener;
import java.util.Hashtable;

/**
 * Subclasses supply proxyHasExpired. The per-object tables are filled once by the constructor and
 * then read by every invoke path.
 */
abstract class ObjectProxy {
    /**
     * The wrapped object. Reflective calls go to it unless an intermediary is registered for the
     * interface, or an event object takes its place during an event dispatch.
     */
    Object target;
    /**
     * Passed as the only constructor argument to each event object built by the event paths. It
     * stays null until setEventSource is called.
     */
    Object eventSource;

    /**
     * Maps a target Class to a two-element array holding its namesToMemids and memidsToMembers
     * tables. Every proxy for the same class therefore works on the very same table objects.
     */
    static Hashtable cachedMethodsAndFields = new Hashtable();
    /**
     * findWrapper checks this table by IID before any reflective search. Nothing in this class
     * adds entries to it.
     */
    static Hashtable builtinWrappers = new Hashtable();
    /**
     * Holds either an empty string or the configured package name plus a dot, so it can be
     * prefixed directly to wrapper class names.
     */
    static String proxyPackage;

    /**
     * Maps an upper-cased member name to an Integer memid. Because names are case-folded,
     * getIdOfName is case-insensitive.
     */
    Hashtable namesToMemids;
    /**
     * Maps an Integer memid to a Hashtable from Integer argument count to the Method or Field to
     * call. Overloads are therefore told apart only by how many arguments they take.
     */
    Hashtable memidsToMembers;
    /**
     * Caches memids that performIDispatchInvoke resolved through DISPID_n_NAME fields. Unlike the
     * two tables above, it belongs to one proxy and is not shared.
     */
    Hashtable comMemidsToMembers = new Hashtable();
    Hashtable iidsToOutgoingConnections = new Hashtable();
    /** IID -> intermediary object */
    private Hashtable iidsToIntermediaries = new Hashtable(); 

    /**
     * Holds the context given to the constructor or, after clearThreadContext, a fresh placeholder
     * object.
     */
    private Object threadContext;
    protected long countZeroTime = 0;
    /**
     * Read once when the class loads. A non-zero value starts the expiry checker in the static
     * initializer.
     */
    static long proxyKeepAlive = Properties.getProxyKeepAlive();

    /**
     * When set, performIDispatchInvoke returns an empty VT_DISPATCH Variant instead of wrapping a
     * null result.
     */
    private static boolean translateNullToObject;

    /**
     * These Class fields start empty. Each use site loads its class through classForName on first
     * need and stores it here.
     */
    static Class eventObjectClass;  
    static Class objectClass;
    static Class stringClass;
    static Class dateClass;
    static Class bigDecimalClass;

    static
    {
        // Any failure in this block is swallowed, including a missing enumeration class or a
        // checker that fails to start, so ObjectProxy itself still loads.
        try
        {
            // Preload the optional enumeration support classes
            Class.forName("com.lantelio.jintegra.EnumerationWrapper");
            Class.forName("com.lantelio.jintegra._CollectionProxy");
            //start the background proxy expiration check thread, 
            //if a keep-alive period is configured
            if(proxyKeepAlive != 0)
            {
                Log.log(3, "Starting proxy expiration checker, running every " + proxyKeepAlive + " milliseconds");
                ProxyExpireChecker.init();
            }
        }
        catch(Throwable e)
        {
        }

        try
        {
            // Preload the IIDInit class, if present
            Class.forName("IIDInit");
        }
        catch(Throwable e)
        {
            // Ignore, IIDInit is not present
        }

        // Starts out empty, so wrapper names built in findWrapper and getConnectionPointWrapper
        // fall back to the default package when no proxy package is configured.
        proxyPackage = "";
        String tmp = Properties.getProxyPackage();
        if(tmp != null)
        {
        	proxyPackage = tmp + ".";
            Log.log(3, "Jintegra using proxy package " + tmp);
        }
        
        translateNullToObject = Properties.translateNullToObject();
    }

    /**
     * Builds the name and memid tables once per target class and caches them for later proxies.
     * threadContext may be null; target must not be, since its class is read at once.
     */
    ObjectProxy(Object target, Object threadContext) {
        this.target = target;
        this.threadContext = threadContext;
        Object parent = threadContext == null ? new Object() : threadContext; 
        Class clazz = target.getClass();

        // On a cache hit the tables were built by an earlier proxy for the same class. They are
        // shared, not copied, so later additions through them are seen by every such proxy.
        Object[] mapArray = (Object[])ObjectProxy.cachedMethodsAndFields.get(clazz);
        if(mapArray != null)
        {
            // Use the cached version of namesToMemids and memidsToMembers
            Log.logVerbose("Using cached methods and fields");
            namesToMemids = (Hashtable)mapArray[0];
            memidsToMembers = (Hashtable)mapArray[1];
        }
        else
        {
            namesToMemids = new Hashtable();
            memidsToMembers = new Hashtable();
            // With an InterfaceDesc the dispids come from its member descriptions. Without one,
            // ids are assigned by introspection starting at 2048.
            InterfaceDesc desc = InterfaceDesc.get(clazz);
            if(desc == null) 
            {
                Log.logVerbose("Not Using interface desc to get dispid");
                // no interface desc - do introspection on the object
                while (clazz != null)
                {
                    // The walk goes from the target class up through its superclasses. Existing
                    // entries are never replaced, so members met first, on the subclass, win over
                    // inherited ones with the same name and arity.
                    addMethods(clazz);
                    addFields(clazz);
                    clazz = clazz.getSuperclass();
                }
                
                // Only interfaces the target's own class implements directly are listed. Their
                // methods are added last, so they only fill in names and arities not yet
                // registered.
                Class[] ifaces = target.getClass().getInterfaces();
                for(int i = 0; i < ifaces.length; i++)
                    addMethods(ifaces[i]);
            }
            else
            {
                Log.logVerbose("Using interface desc to get dispid");
                addDispidsFromInterfaceDesc(desc);

                // Registers toString as memid 0 (DISPID_VALUE in COM) with no arguments. This
                // replaces whatever table memid 0 held from the interface description.
                try {
                    Method m = clazz.getMethod("toString", new Class[] {});
                    Hashtable h = new Hashtable();
                    h.put(new Integer(0), m);
                    memidsToMembers.put(new Integer(0), h);
                }
                catch(NoSuchMethodException nsme) {
                }
                catch(SecurityException se) {
                }
            }
            // Keyed by the target's runtime class rather than clazz, because in the introspection
            // branch clazz has been walked up to null.
            ObjectProxy.cachedMethodsAndFields.put(this.target.getClass(), new Object[] { namesToMemids, memidsToMembers });
        }
    }

    /**
     * Copies each member description's dispid into the tables. Methods are keyed by their
     * upper-cased name; fields go through addField.
     */
    void addDispidsFromInterfaceDesc(InterfaceDesc desc)
    {
        for(int i = 0; i < desc.members.length; i++)
        {
            MemberDesc md = desc.members[i];
            if(md.isField)
            {
                addField((Field)md.member, md.dispid);
            }
            else
            {
                Method m = (Method)md.member;
                // Upper-casing matches getIdOfName, which folds requested names the same way.
                String name = m.getName().toUpperCase();
                
                Integer memid = new Integer(md.dispid);
                namesToMemids.put(name, memid);

                // Methods sharing a dispid, as a property's get and put do, share its table.
                if(memidsToMembers.get(memid) == null)
                    memidsToMembers.put(memid, new Hashtable());
                Hashtable h = (Hashtable)memidsToMembers.get(memid);

                // Only the first method seen for a given argument count is kept. A later overload
                // with the same arity under the same dispid is ignored.
                int numparams = m.getParameterTypes().length;
                if(h.get(new Integer(numparams)) == null)
                    h.put(new Integer(numparams), m);
            }
        }
    }

    /**
     * Registers the field under argument count 0 for a property get and count 1 for a put.
     * performIDispatchInvoke therefore finds it whether or not a value is supplied.
     */
    void addField(Field f, int dispid) {
        String name = f.getName().toUpperCase();

        // The check is by name only, so an earlier field with the same name also wins, such as a
        // subclass field that hides a superclass one.
        if(namesToMemids.get(name) != null)
            return;         // New fields should not overwrite existing methods

        Integer memid = new Integer(dispid);
        namesToMemids.put(name, memid);

        Hashtable h = new Hashtable();
        h.put(new Integer(0), f);
        h.put(new Integer(1), f);
        memidsToMembers.put(memid, h);
    }

    /**
     * Registers the public fields of a public class, giving each new name a memid numbered from
     * 2048 upwards.
     */
    void addFields(Class clazz) {
        if(!Modifier.isPublic(clazz.getModifiers()))
        {
            Log.logVerbose("Target is not public");
            return;
        }

        Field[] f = clazz.getFields();
        if(f == null)
        {
	        Log.logError(Strings.translate(Strings.ERROR_USING_INTROSPECTION_ON, clazz));
	        return;
        }
        for(int i = 0; i < f.length; i++)
        {
            // Fields declared in a non-public class or interface are skipped, even when the class
            // being scanned is itself public.
            if(!Modifier.isPublic(f[i].getDeclaringClass().getModifiers()))
            {
                continue;
            }

            // The memid is the current table size plus 2048. With three names already registered,
            // a new field gets 2051. Each added name grows the size, so successive new names get
            // rising ids.
            addField(f[i], (namesToMemids.size() + 2048));
        }
    }

    /**Register an object to be used as the target of calls made through the
     * interface <code>iid</code> instead of the default target of this proxy.
     *
     * @param iid interface to register the object for
     * @param newObject object that receives calls made through <code>iid</code>
     */
    protected void addIntermediary(Uuid iid, Object newObject)
    {
        // Only invoke(InterfaceDesc, ...) consults this table. A later call for the same iid
        // replaces the earlier object.
        iidsToIntermediaries.put(iid, newObject);
    }

    /**
     * Assigns memids to public methods, and also to the property names derived from their GET and
     * SET prefixes.
     */
    void addMethods(Class clazz) {
        if(!Modifier.isPublic(clazz.getModifiers()))
            return; // Members on non-public classes are not accessible via introspection

        Method[] m = clazz.getMethods();
        if(m == null)
        {
	        Log.logError(Strings.translate(Strings.ERROR_USING_INTROSPECTION_ON, clazz));
	        return;
        }
        for(int i = 0; i < m.length; i++)
        {
            if(!Modifier.isPublic(m[i].getDeclaringClass().getModifiers()))
                continue; // Members on non-public classes are not accessible via introspection

            // Names are folded to upper case, so methods differing only in case share one memid.
            // They are then told apart only by argument count.
            String name = m[i].getName().toUpperCase();

            Integer memid = (Integer)namesToMemids.get(name);
            if(memid == null)
            {
                // A new TOSTRING entry gets memid 0, the COM default-value dispid. Any other new
                // name gets the table size plus 2048: the first name in an empty table gets 2048,
                // the next 2049.
                if(name.equals("TOSTRING"))
                    memid = new Integer(0);
                else
                    memid = new Integer(namesToMemids.size() + 2048);

                namesToMemids.put(name, memid);

                memidsToMembers.put(memid, new Hashtable());
            }

            Hashtable h = (Hashtable)memidsToMembers.get(memid);

            int numparams = m[i].getParameterTypes().length;
            if(h.get(new Integer(numparams)) == null)
                h.put(new Integer(numparams), m[i]);

            // Getters and setters are also registered under the property name
            if(name.length() > 3 && (name.startsWith("GET") || name.startsWith("SET")))
            {
                // For GETNAME the property NAME is registered as well. A no-argument getter and a
                // one-argument setter then sit under the same property memid, at arity 0 and 1.
                String s = name.substring(3);
                Integer propMemid = (Integer)namesToMemids.get(s);
                if(propMemid == null)
                {
                    // The property memid is double the memid of the accessor that first introduces
                    // the name. For example, if GETNAME received 2050, NAME receives 4100.
                    propMemid = new Integer(memid.intValue() * 2);
                    namesToMemids.put(s, propMemid);

                    memidsToMembers.put(propMemid, new Hashtable());
                }

                h = (Hashtable)memidsToMembers.get(propMemid);

                if(h.get(new Integer(numparams)) == null)
                    h.put(new Integer(numparams), m[i]);
            }
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError. This lets
     * the lazy Class caches be filled inside conditional expressions.
     */
    static Class classForName(String className) {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Replaces the context with a fresh object rather than null. After this call getThreadContext
     * returns a non-null value, even if the constructor received null.
     */
    void clearThreadContext() {
        threadContext = new Object();
    }

    /**
     * Converts the first args_sz Variants to the Java types in params and writes them to realArgs,
     * so both arrays need at least args_sz entries. Non-dispatch values go through
     * Variant.coerceTo; dispatch values are matched to the parameter type here.
     */
    void coerceArguments(Variant args[], int args_sz, Object realArgs[], Class params[], Member m)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException
    {
        for(int i = 0; i < args_sz; i++)
        {
            Variant arg = args[i];
            Log.log(3, "IDispatch::Invoke coercing " + m.getName() + " parameter " + i +
                " from VT 0x" + Integer.toHexString(arg.getVT()) + " to " + params[i]);
            // 9 is VT_DISPATCH
            if (arg.getVT() != 9)
            {
                realArgs[i] = arg.coerceTo(params[i]);
            }
            else if (params[i].isPrimitive())
            {
                throw new IllegalArgumentException(Strings.translate(Strings.ATTEMPT_TO_CONVERT_DISPATCH_TO, params[i]));
            }
            else if(params[i] == (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))))
            {
                // For an Object parameter the dispatch value is passed through unchanged. For a
                // String parameter (next branch), its String.valueOf form is passed.
                realArgs[i] = arg.getDISPATCH();
            }
            else if(params[i] == (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))))
            {
                realArgs[i] = String.valueOf(arg.getDISPATCH());
            }
            else if(params[i] == (dateClass != null ? dateClass : (dateClass = classForName("java.util.Date"))))
            {
                throw new IllegalArgumentException(Strings.CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_DATE);
            }
            else if(params[i] == (bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = classForName("java.math.BigDecimal"))))
            {
                throw new IllegalArgumentException(Strings.CANNOT_CONVERT_FROM_COM_IDISPATCH_TO_JAVA_BIG_DEC);
            }
            else
            {
                // Loading by name resolves the parameter type through this class's loader before
                // the dispatch value is checked against it.
                Class pcls = Class.forName(params[i].getName());

                Object o = arg.getDISPATCH();

                // A null dispatch value, or one already of the required type, is passed as is.
                // Anything else is wrapped in a proxy object.
                if(o == null || pcls.isInstance(o))
                {
                    realArgs[i] = o;
                }
                else
                {
                    // For an interface parameter, the wrapper is the class named after the
                    // interface plus Proxy. Failing that, it is the wrapperClass of the
                    // interface's InterfaceDesc; with neither, the ClassNotFoundException
                    // propagates.
                    if(pcls.isInterface())
                    {
                        try
                        {
                            pcls = Class.forName(params[i].getName() + "Proxy"); // Attempt to find the proxy class
                        }
                        catch(ClassNotFoundException ex)
                        {
                            InterfaceDesc desc = InterfaceDesc.get(pcls);
                            if(desc == null)
                            {
                                throw ex;
                            }

                            pcls = desc.wrapperClass;
                        }
                    }
                    Log.log(3, "Attempting to construct an instance of " + pcls.getName());
                    // The chosen class must have a public constructor taking one Object, which
                    // receives the dispatch value. A non-interface parameter type is constructed
                    // this way directly.
                    Constructor cons = pcls.getConstructor(new Class[] { objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")) });
                    realArgs[i] = cons.newInstance(new Object[] { o });
                }
            }
        }
    }

    /**
     * Prints the entry counts of the two static caches shared by all proxies.
     */
    static void dumpStructureSizes(PrintStream ps)
    {
        ps.println("op.cachedMethodsAndFields size is " + cachedMethodsAndFields.size());
        ps.println("op.builtinWrappers size is " + builtinWrappers.size());
    }

    abstract void proxyHasExpired();

    /**
     * Finds a one-argument addXxxListener method whose parameter is an interface. When eventClass
     * is given, that listener interface must be assignable from it. Otherwise the interface itself
     * must declare a field named iidFieldName. The first match in getMethods order wins.
     */
    Method findAddListenerMethod(String iidFieldName, Class eventClass) {
        // getMethods returns public methods only, inherited ones included, so a listener method
        // from a superclass can match.
        Method[] mts = target.getClass().getMethods();
        for(int i = 0; i < mts.length; i++) {
            String name = mts[i].getName();
            if(name.startsWith("add") && name.endsWith("Listener")) {
                Class[] parms = mts[i].getParameterTypes();
                if(parms.length == 1 && parms[0].isInterface()) {

                    if(eventClass != null)
                    {
                        if(parms[0].isAssignableFrom(eventClass))
                        {
                            Log.log(3, "Using " + mts[i]);
                            return mts[i];
                        }
                    }
                    else
                    {
                        try {
                            Log.log(3, "Considering " + mts[i]);
                            Field f = parms[0].getField(iidFieldName);
                            // getField also finds fields inherited from superinterfaces. The
                            // declaring-class check therefore requires the listener interface
                            // itself to declare the IID field.
                            if(f.getDeclaringClass().equals(parms[0]))
                            {
                                Log.log(3, "Using " + mts[i]);
                                return mts[i];
                            }
                        } catch(NoSuchFieldException ex) {
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Derives the remove method by name, so addFooListener becomes removeFooListener, looked up
     * with the same parameter types. A null argument or any lookup failure gives null.
     */
    Method findRemoveListenerMethod(Method addListenerMethod) {
        if(addListenerMethod == null)
            return null;

        try
        {
            String name = "remove" + addListenerMethod.getName().substring(3);
            Class[] p = addListenerMethod.getParameterTypes();
            return target.getClass().getMethod(name, p);
        }
        catch(Exception ex)
        {
        }
        return null;
    }

    /**
     * Searches in this order: the builtin cache, an IID constant reachable from the target's
     * class, one on each directly implemented interface, and finally a generated Wrapper class in
     * the proxy package. Each step runs only if the earlier ones returned nothing.
     */
    Class findWrapper(Uuid iid) {
        if(Constant.interfaceDefinitelyNotSupported(iid)) {
            return null;
        }

        Log.log(3, "Attempting to find wrapper for " + Constant.nameFor(iid));

        // First check the built-in cache
        Class c = (Class)builtinWrappers.get(iid);
        if(c != null) {
            return c;
        }

        // This field name is searched for on the target's class and its interfaces. It is also the
        // base of the Wrapper class name tried last.
        String s = ObjectProxy.iidToConstField(iid);

        // Now look for an IID field in the target's class
        try
        {
            Log.logVerbose("Looking for " + s + " in " + target.getClass());
            // getField also sees public fields inherited from superclasses and interfaces, so the
            // proxy name below is built from the declaring type rather than the target class.
            Field f = target.getClass().getField(s);
            Log.log(3, "Got Field " + f);

            // Found it! So that's the wrapper
            String proxyName = f.getDeclaringClass().getName() + "Proxy".intern();
            try
            {
                Log.log(3, "Doing Class.forName(\"" + proxyName + "\")");
                Class cls = Class.forName(proxyName);
                String tc = "unknown";     // Used when the proxy has no targetClass field

                try
                {
                    tc = String.valueOf(cls.getField("targetClass").get(null));
                }
                catch(Throwable ex)
                {
                }

                Log.log(3, "Loaded " + cls + " for target " + tc);
                return cls;
            }
            catch(Throwable ex)
            {
                // The proxy was not found, issue a warning
                Log.logError(Strings.translate(Strings.CANNOT_FIND_PROXY_EXCEPTION, proxyName, ex));
            }
        }
        catch(NoSuchFieldException ex)
        {
            // wasn't found in the class
        }

        // Didn't find any. The next step is to loop through all
        // of the interfaces implemented by the target's class
        // to see if that finds anything.
        Log.logVerbose("Looking for interfaces");
        Class ifaces[] = target.getClass().getInterfaces();
        for(int i = 0; i < ifaces.length; i++)
        {
            try
            {
                Log.logVerbose("Looking for " + s + " in " + ifaces[i]);
                Field f = ifaces[i].getField(s);
                Log.log(3, "Got Field " + f);

                // Found it! So that's the wrapper
                String proxyName = ifaces[i].getName() + "Proxy".intern();
                try
                {
                    return Class.forName(proxyName);
                }
                catch(ClassNotFoundException ex)
                {
                    // The proxy was not found, issue a warning
                    Log.logError(Strings.translate(Strings.CANNOT_FIND_PROXY, proxyName));
                }
            }
            catch(NoSuchFieldException ex)
            {
                // Not in this interface
            }
        }

        // Finally look for a generated wrapper in the proxy package
        String intWrapName = proxyPackage + s + "Wrapper".intern();
        try
        {
            Class cls = Class.forName(intWrapName);
            // The wrapper is accepted only when its static targetClass accepts the target. A
            // failed load, a missing field or a value that is not a Class all end in the catch and
            // give null.
            if(((Class)cls.getField("targetClass").get(null)).isInstance(target))
            {
                return cls;
            }
        }
        catch(Exception ex)
        {
            // No wrapper for this interface
            Log.log(3, "Failed to load interface wrapper or proxy for COM interface " + iid);
        }
        return null;
    }

    // Returns null if the specified connection point doesn't support an event handling wrapper
    Class getConnectionPointWrapper(String wrapperClassName)
    {
        // Builds the name as proxy package, then wrapperClassName, then Wrapper. For example,
        // package p and name Events give p.EventsWrapper.
        String intWrapName = proxyPackage + wrapperClassName + "Wrapper".intern();
        try
        {
            Log.log(3, "Attempting to load class " + intWrapName);
            return Class.forName(intWrapName);
        }
        catch(Exception ex)
        {
        }
        return null;
    }

    // Gets the target of the specified event handling wrapper class
    Class getConnectionPointWrapperTarget(Class wrapperClass)
    {
        try
        {
            if(wrapperClass == null)
                return null;
            // Reads the static targetClass field. It yields null when the field is absent,
            // inaccessible, non-static or not a Class, since every such failure lands in the
            // catch.
            return (Class)wrapperClass.getField("targetClass").get(null);
        }
        catch(Exception ex)
        {
        }
        return null;
    }

    /**
     * The lookup is case-insensitive, and -1 signals an unknown name.
     */
    public int getIdOfName(String name) {
        Integer i = (Integer)namesToMemids.get(name.toUpperCase());
        return i == null ? -1 : i.intValue();
    }

    /**
     * Reads the static Param array a generated proxy class declares per operation, for example
     * OPNUM_3_PARAMS for op 3. Any failure is logged and null is returned.
     */
    Param[] getParams(Class proxyClass, int op) {
        try {
            Field f = proxyClass.getField("OPNUM_" + op + "_PARAMS");
            return (Param[])f.get(null);
        } catch(Throwable e) {
	        Object [] args = { String.valueOf(op), target, proxyClass.getName(), e};
	        Log.logError(Strings.translate(Strings.ERROR_GETTING_PARAMETERS, args));
        }
        return null;
    }

    Object getTarget() {
        return target;
    }

    public Object getThreadContext() {
        return threadContext;
    }

    /**
     * Builds IID followed by the iid's string form, then overwrites characters 11, 16, 21 and 26.
     * For a string in 8-4-4-4-12 form, these are exactly its four hyphens once shifted by the
     * three-character prefix, so the result is a valid Java identifier.
     */
    static String iidToConstField(Uuid iid) {
        StringBuffer sb = new StringBuffer("IID" + iid);
        sb.setCharAt(11, '_');
        sb.setCharAt(16, '_');
        sb.setCharAt(21, '_');
        sb.setCharAt(26, '_');
        return sb.toString();
    }

    /**
     * Calls the member described by operation opnum of an InterfaceDesc with already converted
     * Java values. params is modified in place, so the caller sees the char-to-short conversions
     * made after the call.
     */
    Object invoke(InterfaceDesc iface, int opnum, Object[] params) throws AutomationException
    {
        MemberDesc member = iface.getMember(opnum);
        Object m = member.member;
        try
        {
            boolean charParam = false;
            Object retval = null;
            if(m instanceof Method)
            {
                Method method = (Method)m;
                Class[] paramClasses = method.getParameterTypes();
                for(int i = 0; i < paramClasses.length; i++)
                {
                    // A char parameter arrives as a Number, and its short value is narrowed to a
                    // char, so 65 becomes 'A'. Other mismatches are converted only when both sides
                    // are arrays.
                    if(paramClasses[i] == Character.TYPE)
                    {
                        charParam = true;
                        // IDispatch uses short for Char
                        params[i] = new Character((char)((Number)params[i]).shortValue());
                    }
                    else if(params[i] != null && !paramClasses[i].isInstance(params[i]))
                    {
                        // If we want an array type, and are provided with an array type
                        // but it's not assignable, then we need to coerce the values in
                        // the array to the component types of the array that we need to
                        // end up with to successfully invoke the method
                        if(paramClasses[i].isArray() && params[i].getClass().isArray())
                        {
                            params[i] = Variant.coerceArray(params[i], paramClasses[i].getComponentType());
                        }
                    }
                }
    
                // An intermediary registered for this interface's iid receives the call instead of
                // the target. Field access further down always uses the target.
                Object realTarget = iidsToIntermediaries.get(iface.iid);
                if(realTarget == null)
                    realTarget = target;

                Log.log(3, "Invoking Method " + m  + " on " + realTarget);

                // For event interfaces the listener method takes a single event object. It is
                // built with eventSource, filled by eventInitMethod from params, and then passed
                // to the member.
                if(iface.isEvent)
                {
                    Log.log(3, "Invoking event " + member.member + " on " + realTarget);
                    Object event = member.eventConstructor.newInstance(new Object[] { eventSource });
                    member.eventInitMethod.invoke(event, params);
                    retval = ((Method)member.member).invoke(realTarget, new Object[] { event });
                }
                else
                {
                    Log.log(3, "Invoking " + member.member + " on " + realTarget + " with " + params.length + " parameters");
                    try
                    {
                        retval = ((Method)member.member).invoke(realTarget, params);
                    }
                    catch(IllegalArgumentException ex)
                    {
                        Object [] args = { member.name, realTarget.getClass(), member.member.getDeclaringClass()};
                        Log.logError(Strings.translate(Strings.INVOKING_METHOD_ON_OBJECT_OF_TYPE, args));
                        throw ex;
                    }
                }
                
                // Parameters turned into Character for the call are turned back into Short, so
                // by-reference values return in the form IDispatch uses.
                if(charParam)
                {
                    for(int i = 0; i < paramClasses.length; i++)
                    {
                        if(paramClasses[i] == Character.TYPE)
                            // IDispatch uses short for Char
                            params[i] = new Short((short)((Character)params[i]).charValue());
                    }
                }
                // A method returning primitive char yields a Character through reflection, which
                // is sent back as a Short.
                if(method.getReturnType() == Character.TYPE)
                    // IDispatch uses short for Char
                    retval = new Short((short)((Character)retval).charValue());
            }
            else if(m instanceof Field)
            {
                Field f = (Field)m;
                // With no parameters the field is read. Otherwise params[0] is written to it,
                // after the same char and array conversions applied to method arguments.
                if(params.length == 0)
                {
                    // get

                    Log.log(3, "Getting Field " + m + " on " + target);

                    retval = f.get(target);

                    if(retval instanceof Character)
                        retval = new Short((short)((Character)retval).charValue());
                }
                else
                {
                    if(f.getType() == Character.TYPE)
                        // IDispatch uses short for Char
                        params[0] = new Character((char)((Number)params[0]).shortValue());
                    else if(params[0] != null && !f.getType().isInstance(params[0]))
                    {
                        if(f.getType().isArray() && params[0].getClass().isArray())
                        {
                            params[0] = Variant.coerceArray(params[0], f.getType().getComponentType());
                        }
                    }

                    Log.log(3, "Setting Field " + m + " on " + target);

                    f.set(target, params[0]);
                }
            }

            if(Log.verbose())
                logParam(retval, "Return value");

            return retval;
        }
        catch(Throwable ex)
        {
            Throwable e = ex;
            // Exceptions thrown by the called member arrive wrapped in InvocationTargetException
            // and are unwrapped so the cause is reported. An AutomationException from the member
            // skips the level-1 log and stack trace.
            if(e instanceof InvocationTargetException)
            {
                e = ((InvocationTargetException)e).getTargetException();

                if(!(e instanceof AutomationException))
                {
                    Log.log(1, Strings.translate(Strings.EXCEPTION_INVOKING_MEMBER, m, e));
                    Log.printStackTrace(e);
                    e.printStackTrace();
                }
            }
            else
            {
                Log.log(1, Strings.translate(Strings.EXCEPTION_INVOKING_MEMBER, m, e));
                Log.printStackTrace(e);
                e.printStackTrace();
            }

            Log.log(2, "Error invoking method " + opnum + " in " + target + " using " + iface + ": " + e);
            // Each parameter is logged with its value and, when not null, its class, to help match
            // the failing call.
            for(int i = 0; i < params.length; i++)
            {
                String ts = "p" + i + " = " + params[i];
                if(params[i] != null)
                    ts += (params[i] == null ? "" : (" " + params[i].getClass()));
                Log.log(3, ts);
            }
            throw AutomationException.generateExceptionFor(e);
        }
    }

    /**
     * Calls the method stored in the static OPNUM_<op>_METHOD field of a generated proxy class.
     * The last element of args is a return slot and is not passed, so args needs at least one
     * element. With three Variants, two values are passed and the result goes into the third.
     */
    void invoke(Class proxyClass, int op, Variant args[]) throws AutomationException
    {
        try
        {
            // Get the method to be called
            Field f = proxyClass.getField("OPNUM_" + op + "_METHOD");
            Method m = (Method)f.get(null);

            // Grab the parameters to be passed to the method
            Object[] p = new Object[args.length - 1];
            int i;
            for(i = 0; i < args.length - 1; i++)
                p[i] = args[i].getVARIANT();

            if(Log.verbose())
            {
                Log.log(3, "IDispatch Invoking " + m + " on " + target);
                for(i = 0; i < p.length; i++)
                    logParam(p[i], "Before Invoke Parameter " + i);
            }

            // Invoke it
            Object ob = m.invoke(target, p);

            // If there was a return value, put it in the right place
            if(ob != null && args[args.length - 1] != null)
            {
                // Reached only with a non-null result and a non-null return slot. The slot's value
                // must be an array, otherwise Array.set fails and the error becomes an
                // AutomationException.
                Object vArray = args[args.length - 1].getVARIANT();
                if(vArray != null)
                {
                    // The result goes in element [0] of the last argument's array
                    Array.set(vArray, 0, ob);
                }
            }

            if(Log.verbose())
            {
                Log.log(3, "IDispatch Invoked " + m + " on " + target);
                for(i = 0; i < p.length; i++)
                    logParam(p[i], "After invoke Parameter " + i);
            }
        }
        catch(Throwable ex)
        {
            Log.log(2, "Error invoking method " + op + " in " + target + " using " + proxyClass.getName() + ": " + ex);
            throw AutomationException.generateExceptionFor(ex);
        }
    }

    /**
     * Logs null, a plain value, or an array with its length. Arrays are followed by one line per
     * element, recursing into nested arrays with indexed names such as p[0][1].
     */
    private void logParam(Object o, String id)
    {
        if(o == null)
        {
            Log.log(3, id + " = 'null'");
        }
        else if(!o.getClass().isArray())
        {
            Log.log(3, id + " = '" + o + "'");
        }
        else
        {
            Log.log(3, id + " is an array with " + Array.getLength(o) + " elements");
            for(int i = 0; i < Array.getLength(o); i++)
                logParam(Array.get(o, i), id + "[" + i + "]");
        }
    }

    /**
     * Handles one IDispatch Invoke: memid -4 may yield an enumerator; otherwise the memid is
     * resolved to a member and the call is made. Resolution uses a DISPID_n_NAME field on the
     * target's class first and the introspected tables second. dwFlags choose between field get
     * and set, and any Throwable is converted to an AutomationException.
     */
    public Variant performIDispatchInvoke(int memid, long dwFlags, Variant[] variantArgs) throws AutomationException
    {
        Log.log(3, "performIDispatchInvoke called.");
        Log.log(3, "memid = " + memid);
        Log.log(3, "dwFlags = " + dwFlags);
        Log.log(3, "variantArgs = " + variantArgs);
        // This local copy starts as the target but is switched to the event object on the event
        // path. The field this.target still names the listener.
        Object target = this.target;
        try
        {
            // -4 is DISPID_NEWENUM
            if(memid == -4)
            {
                // If no enumerator can be made, the call falls through to normal member lookup for
                // memid -4.
                Variant enumVariant = _CollectionProxy.newEnumFor(target);
                if(enumVariant != null)
                {
                    Log.log(3, "Received sucessful _NewEnum call on " + this + ". Returning " + enumVariant);
                    return enumVariant;
                }
                Log.log(2, "Received unsucessful _NewEnum call on " + this);
            }

            Member member;
            try
            {
                // Look for a DISPID_xxx_NAME field naming the method for this memid
                String fieldName = "DISPID_" + (memid < 0 ? "_" + Math.abs(memid) : String.valueOf(memid)) + "_NAME";
                // A negative memid gets a second underscore in the field name, so 7 gives
                // DISPID_7_NAME and -5 gives DISPID__5_NAME.
                Log.log(3, "Looking for field: " + fieldName);
                Field f = target.getClass().getField(fieldName);
                Class declaringClass = f.getDeclaringClass();
                Log.log(3, "Got field: " + f);
                // A memid resolved once is served from the per-proxy cache, and the field's value
                // is not read again.
                member = (Member)comMemidsToMembers.get(new Integer(memid));
                if(member == null)
                {
                    // The field's String value names the method. The first method of that name in
                    // getMethods order is used, whatever its arity.
                    String methodName = (String)f.get(null);
                    Method[] methods = declaringClass.getMethods();
                    for(int i = 0; i < methods.length; i++)
                    {
                        if(methods[i].getName().equals(methodName))
                        {
                            member = methods[i];
                            comMemidsToMembers.put(new Integer(memid), member);
                            break;
                        }
                    }
                }
                // A missing field, or a name with no matching method, ends here and sends the
                // lookup to the introspected tables.
                if(member == null)
                    throw new NoSuchMethodException();
            }
            catch(Exception ex)
            {
                // Fall back to the members found by introspection
                Hashtable h = (Hashtable)memidsToMembers.get(new Integer(memid));
                // The fallback picks the member registered under this memid whose argument count
                // equals the number of Variants supplied.
                if(h == null)
                {
                    Log.log(1, Strings.translate(Strings.IDISPATCH_INVOKE_ATTEMPT_ON_INVALID_MEMID, Integer.toString(memid), this));
                    throw new RuntimeException(Strings.translate(Strings.CANNOT_MAP_MEMID_TO_MEMBER, memid));
                }
                member = (Member)h.get(new Integer(variantArgs.length));
                if(member == null)
                {
                    Object [] args = { Integer.toString(memid), Integer.toString(variantArgs.length), this };
                    Log.log(1, Strings.translate(Strings.IDISPATCH_INVOKE_MEMBER_NOT_FOUND, args));
                    throw new RuntimeException(Strings.translate(Strings.IDISPATCH_INVOKE_NO_MEMBER_WITH_ID,
                        Integer.toString(memid), Integer.toString(variantArgs.length)));
                }
            }

            Log.log(2, "IDispatch::Invoke request received for " + member + " on " + this);

            // Keeps the listener method, since member may be replaced by the event's init method
            // below.
            Member listenerMethod = member;
            // An event call is recognized when the target is an EventListener and the member is a
            // one-argument method whose parameter is EventObject or a subclass. The COM arguments
            // then go to the event class's init method instead.
            boolean isEvent = member instanceof Method && target instanceof EventListener
                && ((Method)member).getParameterTypes().length == 1
                && (eventObjectClass != null ? eventObjectClass : (eventObjectClass = classForName("java.util.EventObject")))
                    .isAssignableFrom(((Method)member).getParameterTypes()[0]);
            if(isEvent)
            {
                // Build the event object and fill it in through its init method
                Log.log(3, "Is an event");
                // The event class needs a public constructor taking one Object, which receives
                // eventSource.
                Class eventClass = ((Method)member).getParameterTypes()[0];
                Constructor cons = eventClass.getConstructor(new Class[] { objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")) });
                Object[] consArgs = { eventSource };
                Object event = cons.newInstance(consArgs);
                consArgs[0] = null;
                // getDeclaredMethods sees only methods the event class itself declares, in no
                // fixed order. The first one named init is used, whatever its parameter list.
                Method[] declared = eventClass.getDeclaredMethods();
                Method init = null;
                for(int i = 0; i < declared.length; i++)
                {
                    if(declared[i].getName().equals("init"))
                    {
                        init = declared[i];
                        break;
                    }
                }
                if(init == null)
                {
                    Log.logError(Strings.translate(Strings.IDISPATCH_INVOKE_FOR_AN_EVENT, eventClass.getName()));
                    throw new RuntimeException(Strings.translate(Strings.IDISPATCH_INVOKE_FOR_AN_EVENT, eventClass.getName()));
                }
                // From here on, member and the local target refer to init and the new event, so
                // coercion and the reflective call below fill in the event.
                member = init;
                target = event;
            }

            Class[] paramTypes;
            // A method uses its own parameter types. A field gets none for a property get (flag 2,
            // DISPATCH_PROPERTYGET) and its own type for a put.
            if(member instanceof Method)
            {
                paramTypes = ((Method)member).getParameterTypes();
            }
            else if((dwFlags & 2L) != 0L)
            {
                // property get
                paramTypes = new Class[0];
            }
            else
            {
                // only property put or put-by-reference is allowed on a field
                if((dwFlags & 4L) == 0L && (dwFlags & 8L) == 0L)
                {
                    Log.log(1, Strings.translate(Strings.IDISPATCH_INVOKE_GOT_ATTEMPT_TO_INVOKE_MEMBER, member, this));
                    throw new RuntimeException(Strings.ATTEMPT_TO_INVOKE_METHOD_ON_PROPERTY);
                }
                // Flags 4 and 8 are DISPATCH_PROPERTYPUT and DISPATCH_PROPERTYPUTREF. Either one
                // makes the field writable with a single argument.
                paramTypes = new Class[1];
                paramTypes[0] = ((Field)member).getType();
            }

            // coerceArguments reads a parameter type for every Variant, so paramTypes must have an
            // entry for each of them.
            Object[] realArgs = new Object[variantArgs.length];
            coerceArguments(variantArgs, variantArgs.length, realArgs, paramTypes, member);

            Object result = null;
            if(member instanceof Method)
                result = ((Method)member).invoke(target, realArgs);
            else if((dwFlags & 2L) != 0L)
                result = ((Field)member).get(target);
            else
                ((Field)member).set(target, realArgs[0]);

            // After a normal call the argument slots tell the caller what to write back. A plain
            // value clears its slot, and a one-element array bound to a by-reference VARIANT sends
            // its element back.
            if(!isEvent)
            {
                for(int i = 0; i < realArgs.length; i++)
                {
                    if(realArgs[i] != null && !realArgs[i].getClass().isArray())
                    {
                        variantArgs[i] = null;
                    }
                    // 16396 is VT_BYREF | VT_VARIANT: pass the single array element back
                    else if(realArgs[i] != null && realArgs[i].getClass().isArray() && Array.getLength(realArgs[i]) == 1
                        && variantArgs[i].getVT() == 16396)
                    {
                        // The element is wrapped as type 12, VT_VARIANT, and stored in the
                        // caller's referenced slot.
                        variantArgs[i].pvarVal[0] = new Variant("value", 12, Array.get(realArgs[i], 0));
                    }
                }
            }
            else
            {
                Log.log(3, "Event parameter is " + target);
                Object[] listenerArgs = { target };
                Log.log(3, "Invoking " + listenerMethod + " on " + this.target);
                // The listener is called on the proxy's own target with the filled event. Its
                // return value replaces the result of init.
                result = ((Method)listenerMethod).invoke(this.target, listenerArgs);
                Log.log(3, "Invoked");
            }

            // Type 9 is VT_DISPATCH, here created without a value.
            if(result == null && translateNullToObject)
                return new Variant("Result", 9);
            // Otherwise the result, null included, is wrapped as a type 12 (VT_VARIANT) Variant.
            return new Variant("Result", 12, result);
        }
        catch(Throwable ex)
        {
            // The Java stack trace is written to the log before the throwable is converted, so it
            // is kept even after conversion.
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            Log.log(3, sw.toString());
            throw AutomationException.generateExceptionFor(ex);
        }
    }

    /**
     * Takes effect only for events built afterwards; until this is called, event objects are
     * constructed with null.
     */
    void setEventSource(Object source)
    {
        Log.log(3, "Setting event source to '" + source + "' for " + target);
        eventSource = source;
    }

    public String toString()
    {
        // Delegates to the target, so log lines naming the proxy show the wrapped object. Returns
        // null when there is no target.
        return target == null ? null : target.toString();
    }
}
