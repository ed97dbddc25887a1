package com.lantelio.jintegra;

/**
 * Marker for the classes that handle RPC PDUs; they pass themselves to
 * InternalInstanciator.getObj to get the RPC common header constants.
 */
interface PDUHandler {
}
