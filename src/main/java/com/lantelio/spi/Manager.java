package com.lantelio.spi;

import java.util.Hashtable;

/**
 * Looks up providers for service interfaces: either a registered
 * implementor class, or a class named after the interface with the
 * suffix "Impl" in the package of the origin class.
 */
public class Manager {

    private static Hashtable implementors = new Hashtable();

    /**
     * Returns a new instance on each call, or null when neither source yields one.
     */
    public static Object get(Class origin, Class interf) {
        Class implementor = (Class)implementors.get(interf);
        if (implementor != null) {
            try {
                return implementor.newInstance();
            }
            catch (Exception e) {
                // Doesn't matter, try another thing.
            }
        }
        String source = origin.getName();
        source = source.substring(0, source.lastIndexOf("."));
        String interfaceName = interf.getName();
        interfaceName = interfaceName.substring(interfaceName.lastIndexOf("."));
        try {
            // The interface name keeps its leading dot, so origin a.b.Foo and interface
            // com.lantelio.spi.Logger give a.b.LoggerImpl.
            return Class.forName(source + interfaceName + "Impl").newInstance();
        }
        catch (Exception e) {
            return null; 
        }
    }

    /**
     * A later call for the same interface replaces the earlier implementor.
     */
    public static void set(Class interf, Class implementor) {
        implementors.put(interf, implementor);
    }
}
