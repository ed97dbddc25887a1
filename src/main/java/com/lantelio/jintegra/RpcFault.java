/*
 * An IOException that holds the 32-bit status of an RPC fault, either given directly or read from
 * an NDR stream, and that can write the fault body back out with zero in every other field.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class RpcFault extends IOException {
    private long status;
    
    RpcFault(long status) {
        this.status = status;
    }
    
    /**
     * Reads the fault fields in wire order; only status is kept, and the other reads just move the
     * stream past their fields.
     */
    RpcFault(NDRInputStream nis) throws java.io.IOException {
        nis.begin("fault [in]");
        long allocHint = nis.readNDRUnsignedLong("u_int32", "alloc_hint");
        int p_cont_id = nis.readNDRUnsignedShort("p_context_id_t", "p_cont_id");
        int cancelCount = nis.readNDRUnsignedSmall("u_int8", "cancel_count");
        int reserved = nis.readNDRUnsignedSmall("u_int8", "reserved");
        status = nis.readNDRUnsignedLong("u_int32", "status");
        nis.end();
    }
    
    long getStatus() {
        return status;
    }
    
    void write(NDROutputStream nos) throws java.io.IOException {
        nos.begin("fault [out]");
        nos.writeNDRUnsignedLong(0, "u_int32", "alloc_hint");
        nos.writeNDRUnsignedShort(0, "p_context_id_t", "p_cont_id");
        nos.writeNDRUnsignedSmall(0, "u_int8", "cancel_count");
        nos.writeNDRUnsignedSmall(0, "u_int8", "reserved");
        nos.writeNDRUnsignedLong(status, "u_int32", "status");
        nos.writeNDRUnsignedLong(0, "u_int32", "status");
        nos.end();
    }
}
