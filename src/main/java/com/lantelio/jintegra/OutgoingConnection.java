package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Binds listeners to a Java object's add/remove listener methods on behalf of a
 * COM connection point. Each listener is wrapped in an instance of the outgoing
 * interface's proxy class and tracked by a cookie.
 */
final class OutgoingConnection
{
    Object target;

    Method add;

    Method remove;

    Object connectionPointId;

    Uuid iid;

    Constructor interfaceProxyConstructor;

    /**
     * Maps each Long cookie to its proxy Dispatch.
     */
    Hashtable connections = new Hashtable();

    /**
     * Maps each enumerator ID to its Enumeration over cookies.
     */
    Hashtable enumerators = new Hashtable();

    static long nextCookie = 1;

    static Class objectClass;

    /**
     * Create an outgoing connection.
     * 
     * @param target
     *            The Java object that implements the outgoing interface.
     * @param add
     *            The method to call on the object to add the connection.
     * @param remove
     *            The method to call on the object to remove the connection.
     * @param clazz
     *            The proxy class to implement
     * @param connectionPointId
     *            The ID of the connection point for the outgoing connection.
     * @param iid
     *            The IID of the outgoing interface.
     */
    OutgoingConnection(Object target, Method add, Method remove, Class clazz, Object connectionPointId, Uuid iid)
            throws NoSuchMethodException
    {
        this.target = target;
        this.add = add;
        this.remove = remove;
        this.connectionPointId = connectionPointId;
        this.iid = iid;

        // The proxy class must have a public constructor taking a single Object; otherwise
        // NoSuchMethodException is thrown.
        if (objectClass != null)
        {
            interfaceProxyConstructor = clazz.getConstructor(new Class[]
            { objectClass });
        }
        else
        {
            objectClass = classForName("java.lang.Object");
            interfaceProxyConstructor = clazz.getConstructor(new Class[]
            { objectClass });
        }
    }

    /**
     * Create an outgoing connection using the proxy class named after the
     * interface with the suffix "Proxy".
     */
    OutgoingConnection(Object target, Method add, Method remove, String connectionInterfaceName, Object connectionPointId, Uuid iid)
            throws ClassNotFoundException, NoSuchMethodException
    {
        // For the name "Foo", the proxy class loaded is "FooProxy".
        this(target, add, remove, Class.forName(connectionInterfaceName + "Proxy"), connectionPointId, iid);
    }

    /**
     * Bind an outgoing connection.
     * 
     * @param objRef
     *            An StdObjRef on which to execute the connection.
     * @return The cookie that identifies the connection.
     */
    long addListener(StdObjRef objRef) throws java.lang.InstantiationException, java.lang.IllegalAccessException,
            java.lang.reflect.InvocationTargetException
    {
        Object args[] = new Object[1];
        args[0] = objRef;
        // Wrap the reference in an instance of the interface's proxy class.
        Dispatch connectionDispatch = (Dispatch) interfaceProxyConstructor.newInstance(args);
        try
        {
            // The proxy may come back from queryInterface holding a different object reference;
            // the one passed in is then no longer kept by it and goes to Cleaner.release. On
            // IOException the proxy keeps the original reference.
            connectionDispatch.queryInterface();
            if (connectionDispatch.getObjRef() != objRef)
            {
                Cleaner.release(objRef);
            }
        }
        catch (IOException ioe)
        {
            // Ignore
        }

        // Tell the object that we have actually created the
        // event bridge that it can use to call us back with
        // events.
        args[0] = connectionDispatch;

        Log.log(3, "Invoking: " + add);
        try
        {
            add.invoke(target, args);
        }
        catch (InvocationTargetException ex)
        {
            // The target did not keep the proxy, so its reference is released here
            Cleaner.release(connectionDispatch);
            throw ex;
        }

        // The cookie is taken only after the add method returns, so if it throws, no cookie is
        // used and nothing is stored. The counter is static, so cookies start at 1 and are unique
        // across all instances.
        long cookie = nextCookie++;
        connections.put(new Long(cookie), connectionDispatch);
        Log.logVerbose("AddListener called, cookie " + cookie + ".  Connections now " + connections);

        return cookie;
    }

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // This turns the checked exception into an Error, so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    void enumerateFinished(Object enumeratorId)
    {
        Log.log(3, "enumerator with ID: " + enumeratorId + " finished.");
        // A later call with this ID starts again from the first cookie.
        enumerators.remove(enumeratorId);
    }

    /**
     * The array parameter hides the field, hence this.connections below. Each call fills at most
     * connections.length slots and returns how many it filled. Successive calls with the same ID
     * continue one enumeration, and a zero-length array returns 0.
     */
    int enumerateNext(Object enumeratorId, long[] connections, StdObjRef[] connectionObjRefs) throws IOException
    {
        Enumeration enumeration = (Enumeration) enumerators.get(enumeratorId);

        Log.log(3, "enumerateNext with ID: " + enumeratorId + " enumeration: " + enumeration);

        this.connections.size();

        // The first call for an ID starts a fresh enumeration over the cookies and keeps it for
        // later calls.
        if (enumeration == null)
        {
            enumeration = this.connections.keys();
            enumerators.put(enumeratorId, enumeration);

        }

        for (int i = 0; i < connections.length; i++)
        {
            if (!enumeration.hasMoreElements())
            {
                Log.log(3, "enumerateNext with ID: " + enumeratorId + " returning " + i
                        + " connections");
                return i;
            }
            Long cookie = (Long) enumeration.nextElement();
            Dispatch sink = (Dispatch) this.connections.get(cookie);
            if (sink == null) // removed since the enumeration began
            {
                i--;
                continue;
            }
            connections[i] = cookie.longValue();
            connectionObjRefs[i] = sink.getObjRef();
        }

        Log.log(3, "enumerateNext with ID: " + enumeratorId + " returning " + connections.length
                + " connections");
        return connections.length;
    }

    /**
     * @return The ID of the connection point for the connection.
     */
    Object getConnectionPointId()
    {
        return connectionPointId;
    }

    /**
     * @return The interface id that is being connected.
     */
    Uuid getIid()
    {
        return iid;
    }

    /**
     * Remove an outgoing connection.
     * 
     * @param cookie
     *            The cookie that identifies the connection.
     * @return The callback object that was removed.
     */
    Dispatch removeListener(long cookie) throws java.lang.IllegalAccessException,
            java.lang.reflect.InvocationTargetException
    {
        Dispatch connection = (Dispatch) connections.remove(new Long(cookie));
        Log.logVerbose("RemoverListener called on cookie " + cookie + ".  Connections now " + connections);
        Object args[] = new Object[1];
        args[0] = connection;

        // The target drops the listener before the proxy is released.
        remove.invoke(target, args);
        Cleaner.release(connection);

        return connection;
    }
}
