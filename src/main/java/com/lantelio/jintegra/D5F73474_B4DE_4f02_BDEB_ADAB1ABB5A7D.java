package com.lantelio.jintegra;

/**
 * Marker for the classes that handle RPC PDUs; they pass themselves to
 * InternalInstanciator.getObj to get the RPC common header constants.
 */
interface D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {
}
