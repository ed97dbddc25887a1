package com.lantelio.jintegra;

import java.io.Serializable;

/**
 * Reference to a remote COM object.
 *
 */
public interface RemoteObjRef extends Serializable {

    /**
     * Returns the underlying dispatch instance if applicable.
     */
    public Dispatch getJintegraDispatch();

    /**
     * Releases this object.
     */
    public void release();

}
