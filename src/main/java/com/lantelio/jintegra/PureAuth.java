package com.lantelio.jintegra;

import com.lantelio.spi.DES;
import com.lantelio.spi.Manager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * NTLM authentication implemented in pure Java.
 */
public class PureAuth extends Auth {
    //
    //  Static
    //
    private static final long              NTLM_MESSAGE_TYPE_NEGOCIATE = 1;
    private static final long              NTLM_MESSAGE_TYPE_CHALLENGE = 2;
    static final long                      NTLM_MESSAGE_TYPE_AUTHENTICATE = 3;

    static final long                      NTLMSSP_NEGOTIATE_UNICODE = 0x00000001;
    static final long                      NTLMSSP_NEGOTIATE_OEM = 0x00000002;
    static final long                      NTLMSSP_REQUEST_TARGET = 0x00000004;
    private static final long              NTLMSSP_NEGOTIATE_SIGN = 0x00000010;
    private static final long              NTLMSSP_NEGOTIATE_SEAL = 0x00000020;
    private static final long              NTLMSSP_NEGOTIATE_DATAGRAM = 0x00000040;
    private static final long              NTLMSSP_NEGOTIATE_LM_KEY = 0x00000080;
    private static final long              NTLMSSP_NEGOTIATE_NETWARE = 0x00000100;
    private static final long              NTLMSSP_NEGOTIATE_NTLM = 0x00000200;
    static final long                      NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED = 0x00001000;
    static final long                      NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED = 0x00002000;
    private static final long              NTLMSSP_NEGOTIATE_LOCAL_CALL = 0x00004000;
    private static final long              NTLMSSP_NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    static final long                      NTLMSSP_TARGET_TYPE_DOMAIN = 0x10000;

    //
    //  Instance
    //
    private byte[]                         challenge;
    private String                         challengeDomain;
    private boolean                        asciiUser;
    private AuthInfo                       authInfo;
    String                                 host;

    public PureAuth (AuthInfo authInfo) {
        this.authInfo = authInfo;
    }
    static Class pureAuthClass, desClass;
    /**
     * Pads the hash with zeros to 21 bytes, splits it into three 7-byte DES keys, and encrypts the
     * 8-byte challenge with each key, giving a 24-byte response. A 16-byte hash leaves bytes 16 to
     * 20 as zero, so the third key is mostly padding.
     */
    private byte[] challengeResponse (byte hash[], byte challenge[]) {
        // 21 = 3 keys * 7 bytes. A hash longer than 21 bytes makes the arraycopy throw.
        byte key[] = new byte[21];
        System.arraycopy (hash, 0, key, 0, hash.length);

        byte response[] = new byte[3*8];
        byte encryptedWithKeyLSB[] = desEncrypt (challenge, key, 0);
        byte encryptedWithKeyMID[] = desEncrypt (challenge, key, 7);
        byte encryptedWithKeyMSB[] = desEncrypt (challenge, key, 14);
        System.arraycopy (encryptedWithKeyLSB, 0, response, 0, encryptedWithKeyLSB.length);
        // The LSB length serves all three copies because desEncrypt always returns 8 bytes.
        System.arraycopy (encryptedWithKeyMID, 0, response, 8, encryptedWithKeyLSB.length);
        System.arraycopy (encryptedWithKeyMSB, 0, response, 16, encryptedWithKeyLSB.length);
        return response;
    }
 /**
  * Turns a missing class into an Error, so callers need no checked-exception handling.
  */
 static Class loadClass(String className) {
    try {
  	  return Class.forName(className);
    } catch (ClassNotFoundException e) {
  	  throw new NoClassDefFoundError(e.getMessage());
    }    
  }
    /**
     * Encrypts one 8-byte block with a DES key taken from the 7 bytes of keyRaw starting at
     * offset. keyRaw must hold offset + 7 bytes.
     */
    static byte[] desEncrypt(byte block[], byte keyRaw[], int offset) {
        // Key schedule handed to setKey and then to ecbEncrypt.
        int schedule[] = new int[32];
        byte encryptedText[] = new byte[8];

        byte desKey[] = new byte[8];
        int rawKey[] = new int[7];
        ByteArrayInputStream in = new ByteArrayInputStream (keyRaw, offset, 7);
        for (int i = 0; i < rawKey.length; i++)
            rawKey[i] = in.read();
        // Spread the 56 key bits over 8 bytes, leaving room for the parity bit
        desKey[0] =  (byte)(   rawKey[0] >> 1);
        desKey[1] =  (byte)(  (rawKey[0] & 0x01) << 6 & 0xff  | rawKey[1] >> 2);
        desKey[2] =  (byte)(  (rawKey[1] & 0x03) << 5 & 0xff  | rawKey[2] >> 3);
        desKey[3] =  (byte)(  (rawKey[2] & 0x07) << 4 & 0xff  | rawKey[3] >> 4);
        desKey[4] =  (byte)(  (rawKey[3] & 0x0F) << 3 & 0xff  | rawKey[4] >> 5);
        desKey[5] =  (byte)(  (rawKey[4] & 0x1F) << 2 & 0xff  | rawKey[5] >> 6);
        desKey[6] =  (byte)(  (rawKey[5] & 0x3F) << 1 & 0xff  | rawKey[6] >> 7);
        desKey[7] =  (byte)( rawKey[6] & 0x7F);

        // Moves the 7 key bits into the high bits, leaving bit 0 for DES parity, which stays zero.
        for (int i = 0; i < 8; i++)
            desKey[i] = (byte)(desKey[i] << 1);

        // The DES provider comes from Manager. Both Class objects are looked up on first use and
        // then kept in the static fields.
        DES des = (DES)Manager.get (pureAuthClass != null ? pureAuthClass : (pureAuthClass=loadClass("com.lantelio.jintegra.PureAuth")), desClass != null ? desClass : (desClass=loadClass("com.lantelio.spi.DES")));
        // A null result means no DES provider is available.
        if (des == null)
            throw new RuntimeException (Strings.NO_SPI_DES);
        des.setKey (desKey, schedule);
        des.ecbEncrypt (block, encryptedText, schedule);
        return encryptedText;
    }
    /**
     * Two instances with null authInfo are equal; otherwise equality follows authInfo, matching
     * hashCode.
     */
    public boolean equals (Object o) {
        if (!(o instanceof PureAuth))
            return false;
        PureAuth other = (PureAuth)o;
        if (other.authInfo == null && authInfo == null)
            return true;
        return authInfo != null && authInfo.equals (other.authInfo);
    }
    AuthInfo getAuthInfo() {
        return authInfo;
    }
    int getImpLevel() {
        return authInfo.getImpLevel();
    }
    public int hashCode() {
        return authInfo.hashCode();
    }
    byte[] lmResponseForChallenge (byte challenge[]) {
        byte lmHash[] = authInfo.getLmPasswordHash();
        // A missing hash yields an empty response instead of an exception.
        return lmHash == null ? new byte[0] : challengeResponse (lmHash, challenge);
    }
    public byte[] ntResponseForChallenge (byte challenge[]) {
        byte hash[] = authInfo.getNtPasswordHash();
        return hash == null ? new byte[0] : challengeResponse (hash, challenge);
    }
    void readChallengeMessage (NDRInputStream in) throws IOException {
        in.begin ("u_int8  [size_is(auth_length)] auth_value[] NTLM Zone");
        in.readChars (7, "Signature"); 
        in.align (4);
        in.readNDRUnsignedLong ("u_int32", "MessageType (should be CHALLENGE = 2");
        int domainLength = in.readNDRUnsignedShort ("u_int16", "domain length");
        in.readNDRUnsignedShort ("u_int16", "max domain length");
        in.readNDRUnsignedLong ("u_int32", "domain offset");
        long flags = in.readNDRUnsignedLong ("u_int32", "Negociate Flags");
        // The server's OEM flag decides whether the user name goes out as 8-bit characters in
        // writeAuthenticateMessage.
        asciiUser = (flags & NTLMSSP_NEGOTIATE_OEM) != 0;
        // The challenge is one 8-byte DES block. It must be read before writeAuthenticateMessage
        // runs.
        challenge = new byte[8];
        in.readFully (challenge, "challenge");
        challengeDomain = in.readChars (domainLength, "domain");
        in.end();
    }
    void release() {
    
    }
    public String toString() {
        return "" + authInfo;
    }
    /**
     * Needs readChallengeMessage to have run first, because the responses are computed from its
     * challenge.
     */
    void writeAuthenticateMessage (NDROutputStream out) throws IOException {
        byte ntHash[] = authInfo.getNtPasswordHash();
        byte lmHash[] = authInfo.getLmPasswordHash();

        byte ntResponse[] = ntHash == null ? new byte[0] : challengeResponse (ntHash, challenge);
        byte lmResponse[] = lmHash == null ? new byte[0] : challengeResponse (lmHash, challenge);

        String domain = authInfo.getDomain();
        String user = authInfo.getUser();
        String host = AuthInfo.getLocalHost();

        out.begin ("u_int8  [size_is(auth_length)] auth_value[] NTLM Zone");

        // The payload starts after a 64-byte header: 8 bytes of signature and terminator, 4 of
        // type, six 8-byte length/length/offset descriptors, and 4 of flags.
        int domainOffset = 64;
        // The domain is Unicode, 2 bytes per character. Domain "AB" puts the user at offset 68.
        int userOffset = domainOffset + 2*domain.length();
        // An OEM user name takes 1 byte per character.
        int userLen = asciiUser ? user.length() : 2*user.length();
        int hostOffset = userOffset + userLen;
        int lmResponseOffset = hostOffset + 2*host.length();
        int ntResponseOffset = lmResponseOffset + lmResponse.length;
        // The session key has zero length, so its offset marks the end of the payload.
        int sessionKeyOffset = ntResponseOffset + ntResponse.length;

        out.write ("NTLMSSP", "Signature");
        out.writeNDRUnsignedSmall (0, "u_int8", "sig terminator");
        out.writeNDRUnsignedLong (NTLM_MESSAGE_TYPE_AUTHENTICATE, "u_int32", "MessageType (NTLM_MESSAGE_TYPE_AUTHENTICATE)");
        // Each descriptor writes its length twice, as length and as maximum length.
        out.writeNDRUnsignedShort (lmResponse.length, "u_int16", "LM response length?");
        out.writeNDRUnsignedShort (lmResponse.length, "u_int16", "LM response length?");
        out.writeNDRUnsignedLong (lmResponseOffset, "u_int32", "LM Response offset");
        out.writeNDRUnsignedShort (ntResponse.length, "u_int16", "NT response length?");
        out.writeNDRUnsignedShort (ntResponse.length, "u_int16", "NT response length?");
        out.writeNDRUnsignedLong (ntResponseOffset, "u_int32", "NT Response offset");
        out.writeNDRUnsignedShort (2*domain.length(), "u_int16", "domain length?");
        out.writeNDRUnsignedShort (2*domain.length(), "u_int16", "domain length?");
        out.writeNDRUnsignedLong (domainOffset, "u_int32", "Domain offset");
        out.writeNDRUnsignedShort (userLen, "u_int16", "user length?");
        out.writeNDRUnsignedShort (userLen, "u_int16", "user length?");
        out.writeNDRUnsignedLong (userOffset, "u_int32", "User offset");
        out.writeNDRUnsignedShort (2*host.length(), "u_int16", "host length?");
        out.writeNDRUnsignedShort (2*host.length(), "u_int16", "host length?");
        out.writeNDRUnsignedLong (hostOffset, "u_int32", "Host offset");
        out.writeNDRUnsignedShort (0, "u_int16", "SessionKey length");
        out.writeNDRUnsignedShort (0, "u_int16", "SessionKey length");
        out.writeNDRUnsignedLong (sessionKeyOffset, "u_int32", "SessionKey offset");

        long flags = NTLMSSP_NEGOTIATE_NTLM | NTLMSSP_NEGOTIATE_ALWAYS_SIGN;
        flags |= (asciiUser ? NTLMSSP_NEGOTIATE_OEM : NTLMSSP_NEGOTIATE_UNICODE);
        out.writeNDRUnsignedLong (flags, "u_int32", "NegotiateFlags");
        // Payload writes must keep the order the offsets were computed in: domain, user, host, LM,
        // NT.
        out.writeUnicodeChars (domain, "domain");
        if (asciiUser)
            out.write (user, "user");
        else
            out.writeUnicodeChars (user, "user");
        out.writeUnicodeChars (host, "host");
        out.write (lmResponse, 0, lmResponse.length, "LM response");
        out.write (ntResponse, 0, ntResponse.length, "NT Response");
        out.end();
    }
    /**
     * Here the header is 32 bytes: signature and terminator, type, flags, and two 8-byte
     * descriptors. The host is written at offset 32 and the domain follows it, both as 8-bit
     * characters.
     */
    void writeNegociateMessage (NDROutputStream out) throws IOException {
        out.begin ("u_int8  [size_is(auth_length)] auth_value[] NTLM Zone");
        String domain = authInfo.getDomain();
        String host = AuthInfo.getLocalHost();

        out.write ("NTLMSSP", "Signature");
        out.writeNDRUnsignedSmall (0, "u_int8", "sig terminator");
        out.writeNDRUnsignedLong (NTLM_MESSAGE_TYPE_NEGOCIATE, "u_int32", "MessageType = NTLM_MESSAGE_TYPE_NEGOCIATE");
        long flags = NTLMSSP_NEGOTIATE_OEM    |
                     NTLMSSP_NEGOTIATE_UNICODE    |
                     NTLMSSP_NEGOTIATE_NTLM   |
                     NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED    |
                     NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED    |
                     NTLMSSP_NEGOTIATE_ALWAYS_SIGN;
        out.writeNDRUnsignedLong (flags, "u_int32", "NegotiateFlags = NtLmNegotiate");
        out.writeNDRUnsignedShort (domain.length(), "u_int16", "Domain length");
        out.writeNDRUnsignedShort (domain.length(), "u_int16", "Domain length");
        out.writeNDRUnsignedLong (32 + host.length(), "u_int32", "Domain Offset");
        out.writeNDRUnsignedShort (host.length(), "u_int16", "Host length");
        out.writeNDRUnsignedShort (host.length(), "u_int16", "Host length");
        out.writeNDRUnsignedLong (32, "u_int32", "Host Offset");
        out.write (host, "Host");
        out.write (domain, "Domain");
        out.end();
    }

}
