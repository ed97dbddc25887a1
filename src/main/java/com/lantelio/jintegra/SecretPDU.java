/*
 * Parses and builds the NTLM authenticate leg of a connection-oriented RPC exchange. The stream
 * constructor reads the authentication verifier and NTLM AUTHENTICATE message, keeping domain,
 * user, host and the LM and NT responses. The other constructor prepares an outgoing PDU, which
 * write emits by delegating the NTLM payload to Auth. authLen is only set by write, so
 * getAuthLength returns 0 until write has run.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class SecretPDU implements PDUHandler {
    Auth auth;
    long authContextId;
    int authLen;
    byte ntResponse[];
    byte lmResponse[];
    String user, host, domain;

    SecretPDU(Auth auth, long authContextId) {
        this.auth = auth;
        this.authContextId = authContextId;
    }

    SecretPDU(NDRInputStream in, RpcCommonHeader header) throws IOException {
        in.begin("Secret PDU");
        // Four bytes are consumed and discarded to reach the verifier fields.
        in.readFully(new byte[4], "???");
        boolean expected = true;
        in.begin("auth_verifier_co_t   auth_verifier");
        in.readNDRUnsignedSmall("u_int8", "auth_type");
        in.readNDRUnsignedSmall("u_int8", "auth_level");
        in.readNDRUnsignedSmall("u_int8", "auth_pad_length");
        in.readNDRUnsignedSmall("u_int8", "auth_reserved");
        in.readNDRUnsignedLong("u_int32", "auth_context_id");
        in.begin("u_int8  [size_is(auth_length)] auth_value[] NTLM Zone");
        in.readFully(new byte[8], "Signature");
        long messageType = in.readNDRUnsignedLong("u_int32",
                "MessageType (NTLM_MESSAGE_TYPE_AUTHENTICATE)");
        if (messageType != PureAuth.NTLM_MESSAGE_TYPE_AUTHENTICATE) {
            Log.logError(Strings.translate(
                    Strings.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(messageType)));
            return;
        } else {
            // Each length appears twice in the header and only the first copy is kept; the offsets
            // that follow are read but, except for the domain offset, never used.
            int lmLength = in.readNDRUnsignedShort("u_int16", "LM response length?");
            in.readNDRUnsignedShort("u_int16", "LM response length?");
            in.readNDRUnsignedLong("u_int32", "LM Response offset");
            int ntLength = in.readNDRUnsignedShort("u_int16", "NT response length?");
            in.readNDRUnsignedShort("u_int16", "NT response length?");
            in.readNDRUnsignedLong("u_int32", "NT Response offset");
            int domainLength = in.readNDRUnsignedShort("u_int16", "domain length?");
            in.readNDRUnsignedShort("u_int16", "domain length?");
            long domainOffset = in.readNDRUnsignedLong("u_int32", "Domain offset");
            int userLength = in.readNDRUnsignedShort("u_int16", "user length?");
            in.readNDRUnsignedShort("u_int16", "user length?");
            in.readNDRUnsignedLong("u_int32", "user offset");
            int hostLength = in.readNDRUnsignedShort("u_int16", "host length?");
            in.readNDRUnsignedShort("u_int16", "host length?");
            in.readNDRUnsignedLong("u_int32", "host offset");
            // Data starting right after the fixed header means there is no session key / flags block
            boolean noSessionKey = domainOffset == 52L;
            if (noSessionKey) {
                Log.log(3, "Authentication is version 1");
            }
            int seslen = 0;
            // Strings are 8-bit unless the unicode negotiate flag is set
            boolean oem = true;
            if (!noSessionKey) {
                // Only a header with a session key block carries NegotiateFlags, so version-1
                // messages always keep 8-bit strings.
                seslen = in.readNDRUnsignedShort("u_int16", "sessionKey length?");
                in.readNDRUnsignedShort("u_int16", "sessionKey length?");
                in.readNDRUnsignedLong("u_int32", "sessionKey offset");
                long negotiateFlags = in.readNDRUnsignedLong("u_int32","NegotiateFlags");
                if ((negotiateFlags & PureAuth.NTLMSSP_NEGOTIATE_UNICODE) != 0L)
                    oem = false;
            }
            // Unicode lengths are in bytes, so they are halved to a character count; a 12-byte
            // domain yields 6 characters.
            if (oem)
                domain = in.readChars(domainLength, "domain");
            else
                domain = in.readUnicodeChars("domain", domainLength / 2);
            if (oem)
                user = in.readChars(userLength, "user");
            else
                user = in.readUnicodeChars("user", userLength / 2);
            if (oem)
                host = in.readChars(hostLength, "host");
            else
                host = in.readUnicodeChars("host", hostLength / 2);
            // The session key is read and discarded only to advance the stream to the responses.
            if (!noSessionKey) {
                byte[] sessionKey = new byte[seslen];
                in.readFully(sessionKey, "sessionKey");
            }
            // The responses are read straight after the strings, so the payload is assumed to be
            // laid out as domain, user, host, session key, LM, NT regardless of the offsets.
            lmResponse = new byte[lmLength];
            in.readFully(lmResponse, "LM response");
            ntResponse = new byte[ntLength];
            in.readFully(ntResponse, "NT response");
            // These two calls close the NTLM zone and verifier sections; the final end closes the
            // outer PDU section.
            in.end();
            in.end();
        }
        in.end();
    }

    int getAuthLength() {
        return authLen;
    }

    /**
     * authLen is measured as the bytes emitted by Auth, so it reflects the last call to this
     * method.
     */
    final void write(NDROutputStream out) throws IOException {
        out.begin("rpc secret pdu (contains response to challenge)");
        IRpcCommonHeader chdr = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        RpcCommonHeader shdr = new RpcCommonHeader(
                chdr.getValue(8), 0, 0L);
        shdr.write(out);
        byte[] extra = new byte[8];
        extra[2] = 16;
        extra[4] = -48;
        extra[5] = 22;
        extra[6] = -48;
        extra[7] = 22;
        // Only the last four of the eight bytes are written.
        out.write(extra, 4, 4, "???");
        out.begin("auth_verifier_co_t   auth_verifier");
        out.writeNDRUnsignedSmall(RpcBind.AUTH_TYPE_NTLM, "u_int8", "auth_type");
        out.writeNDRUnsignedSmall(2, "u_int8", "auth_level");
        out.writeNDRUnsignedSmall(0, "u_int8", "auth_pad_length");
        out.writeNDRUnsignedSmall(0, "u_int8", "auth_reserved");
        out.writeNDRUnsignedLong(authContextId, "u_int32", "auth_context_id");
        // The count is taken after the verifier header so authLen covers only the NTLM message.
        int beginCount = out.getCount();
        auth.writeAuthenticateMessage(out);
        authLen = out.getCount() - beginCount;
        out.end();
        out.end();
    }
}
