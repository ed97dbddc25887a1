package com.lantelio.jintegra;

/**
 * This interface must be implemented by Java objects who need to be
 * notified and possibly barred every time a Java object is about to be
 * exported to DCOM. The object export checker is registered with <code>ObjectExporter</code>.
 *
 * @see ObjectExporter
 */
public interface ObjectExportChecker {

   /**
     * Returns true if the object is allowed to be exported. The object is
     * guaranteed not to have already been exported.
      *
     * @param obj The object
     * @return true if the object is allowed to be exported
    */
	public boolean exportAllowed(Object obj);

}
