/*
 * Builds the IOXIDResolver SimplePing request (operation 1) that sends a 64-bit set id; the
 * response carries nothing that is read.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class SimplePing extends Rpc {
    long setId;

    int getOpNum() {
        return 1;
    }

    String methodName() {
        return "IOXIDResolver::SimplePing";
    }

    SimplePing(long setId) {
        this.setId = setId;
    }

    void buildRequest(NDROutputStream out) throws IOException {
        out.begin("IOXIDResolver::SimplePing in");
        out.writeNDRHyper(setId, "SETID", "setID");
        out.end();
    }

    void readResponse(NDRInputStream in) throws IOException {
    }
}
