/*
 * Checks a user name and password against a host by running one SMB exchange over a NetBIOS
 * session on TCP port 139. The constructor opens the socket and sends the session request.
 * getChallenge then sends a negotiate request and returns the 8-byte encryption key from the
 * reply, and validateResponse sends a session setup carrying the computed responses and reads the
 * verdict. The steps share one socket and must run in that order on one instance; validateResponse
 * always closes the socket, so an instance serves a single check. Requests carry zero length
 * placeholders that updateNBTHeaderLength and updateSMBHeaderLength patch once the whole packet is
 * built.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class NTLMAuthenticate {

  /**
   * Set by getChallenge only when the negotiate reply carries data beyond the 8-byte key;
   * otherwise it stays null.
   */
  private String domain;

  private short mid = 0;
  /**
   * Shared by all instances and advanced only under the class lock in the constructor; the short
   * cast in the constructor keeps just its low 16 bits.
   */
  static private long nextMID = 1;
  
  /**
   * Packets and parsed fields are dumped only while this is non-null.
   */
  PrintStream log = null;

  private Socket sock;

  public NTLMAuthenticate(String host) throws UnknownHostException, IOException {
    Log.log(3, "Opening a connection to '" 
      + host + "' to perform authentication");
    
    // One connection serves the session request, the negotiate and the session setup in turn.
    sock = new Socket(host, 139);
    
    // Send the NetBIOS session request
    NDROutputStream os = new NDROutputStream(false, log);
    os.begin("SS: Sesion Request");
    writeNBTHeader(os, 0x81);
    
    // Both names are sent in the 32-byte form produced by encode, each preceded by its length and
    // followed by a zero terminator byte.
    byte[] bytes = encode("*SMBSERVER");
    os.writeNDRSmall(bytes.length, "USHORT", "CalledName Length");
    os.write(bytes, 0, bytes.length, "Called Name (*SMBSERVER)");
    os.writeNDRSmall(0, "UCHAR", "Terminator");
     
    String localHost = AuthInfo.getLocalHost();
    bytes = encode(localHost);
    os.writeNDRSmall(bytes.length, "USHORT", "Calling Name Length");
    os.write(bytes, 0, bytes.length, "Calling Name (" + localHost + ")");
    os.writeNDRSmall(0, "UCHAR", "Terminator");

    os.end();
    bytes = os.toByteArray();
    // The length can only be patched after every field is written, because it covers everything
    // after the 4-byte NBT header.
    updateNBTHeaderLength(bytes);
    if (log != null)
      NDRStream.dump(bytes, bytes.length, log);
    sock.getOutputStream().write(bytes);
    
    NDRInputStream is = new NDRInputStream(false, sock.getInputStream(), log);
    is.begin("SS: Session Response");
    is.begin("NBT Header");
    int packetType = is.readNDRSmall("UCHAR", "Packet type");
    is.readNDRSmall("UCHAR", "Packet flags");
    is.readNDRShort("Short", "Packet Length");
    is.end();
    is.end();
    // The mask makes a type byte read back as negative compare as its unsigned value; any type
    // other than 0x82 aborts the constructor before a message id is taken.
    if ((packetType & 0xFF) != 0x82) {
      throw new IOException(Strings.translate(Strings.NBT_SESSION_REQUEST_FAILED, Integer.toString(packetType)));
    }
    
    synchronized (NTLMAuthenticate.class) {
      // Taken under the class lock so that two connections opened at once never get the same
      // value.
      mid = (short) nextMID++;
    }
  }
 
  /**
   * Nulling the socket makes repeated calls, or a call after validateResponse has closed it, do
   * nothing.
   */
  synchronized void close() {
    if (sock != null) {
      try {
        sock.close();
      } catch (IOException e) {}
      sock = null;
    }
  }

  /**
   * Pads or truncates the name to exactly 16 characters, then splits each character's byte into
   * two 4-bit halves and adds 'A' to each, giving 32 bytes. For example, 'A' (0x41) becomes
   * 'E','B' and a padding space (0x20) becomes 'C','A'. A null or empty name throws, and
   * characters above 0xFF lose their high bits in the byte cast.
   */
  private byte[] encode(String source) {
    if (source == null || source.length() == 0)
      throw new RuntimeException(Strings.translate(Strings.INVALID_NAME, source));
    
    if (source.length() > 16)
      source = source.substring(0, 16);

    String padded = source + "                ".substring(0, 16 - source.length());
    int index = 0;
    byte[] b = new byte[32];
    
    for (int i = 0; i < padded.length(); i++) {
      byte c = (byte) padded.charAt(i);
      int nib = ((c & 0xF0) >> 4) & 0xF;
      nib += 'A';
      b[index++] = (byte) (nib & 0xFF);
      nib = c & 0xF;
      nib += 'A';
      b[index++] = (byte) (nib & 0xFF);
    }
    return b;
  }
  
  byte[] getChallenge() throws java.io.IOException {
    // Now send the negotiate request
    NDROutputStream os = new NDROutputStream(false, log);

    os.begin("C negotiate");
    writeNBTHeader(os, 0x00);
    // The SMB header is sent with tid, pid and uid zero and a fixed mid argument.
    writeSMBHeader(os, 0x72, 0x0000, 0x0000, 0x0000, 0x0601, 0x00);
    os.writeNDRSmall(0, "UCHAR", "WordCount");
    os.writeNDRShort(12, "USHORT", "ByteCount");
    os.write("", "Dialect");
    os.end();
    byte[] bytes = os.toByteArray();
    updateNBTHeaderLength(bytes);
    if (log != null)
      NDRStream.dump(bytes, bytes.length, log);
    sock.getOutputStream().write(bytes);
    sock.getOutputStream().flush();
    
    NDRInputStream is = new NDRInputStream(false, sock.getInputStream(), log);
    is.begin("R negotiate");
    is.begin("NBT Header");
    int packetType = is.readNDRSmall("UCHAR", "Packet type");
    is.readNDRSmall("UCHAR", "Packet flags");
    is.readNDRShort("Short", "Packet Length");
    is.end();

    // Unlike the constructor, this compares the type byte without masking.
    if (packetType != 0x00) {
      throw new IOException(Strings.translate(Strings.NEGOTIATE_REQUEST_FAILED, packetType));
    }
    
    // Only the NBT header is read in the stream's initial byte order; every SMB field after it is
    // little-endian.
    is.setLittleEndian(true);
    
    int startByte = is.readNDRSmall("UCHAR", "Protocol Start");
    String protocol = is.readChars(3, "Protocol");

    // writeSMBHeader starts the header with 0xFF, which a signed read returns as -1, so any other
    // first byte rejects the reply.
    if ((startByte != -1) || !protocol.equals("")) {
      throw new IOException(Strings.translate(Strings.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, 
        Integer.toString(startByte), protocol));
    }

    is.readNDRSmall("UCHAR", "Command Code");

    is.readNDRUnsignedLong("ULONG", "Status");

    is.readNDRSmall("UCHAR", "Flags");
    
    is.readNDRShort("USHORT", "Flags2");
 
    byte[] pad = new byte[12];
    is.readFully(pad, "Padding");
    
    is.readNDRShort("USHORT", "");
 
    is.readNDRShort("USHORT", "Pid");
 
    is.readNDRShort("USHORT", "Uid");

    is.readNDRShort("USHORT", "Mid");

    is.readNDRSmall("UCHAR", "WordCount");
    
    is.readNDRShort("USHORT", "DialectIndex");
    
    is.readNDRSmall("USMALL", "SecurityMode");
    
    is.readNDRShort("USHORT", "MaxMpxCount");

    is.readNDRShort("USHORT", "MaxNumberVcs");
    
    is.readNDRLong("ULONG", "MaxBufferSize");

    is.readNDRLong("ULONG", "MaxRawSize");

    is.readNDRLong("ULONG", "SessionKey");
    
    is.readNDRLong("ULONG", "Capabilities");
    
    is.readNDRLong("ULONG", "SystemTimeLow");

    is.readNDRLong("ULONG", "SystemTimeHigh");

    is.readNDRShort("USHORT", "ServerTimeZone");

    is.readNDRSmall("USMALL", "EncryptionKeyLength");

    int dataSize = is.readNDRShort("USHORT", "ByteCount");

    // Marks where the data block ends so that whatever follows the key and domain can be drained
    // and the stream left at the reply's end.
    int afterDataCount = is.getCount() + dataSize;
    
    // The key is always read as 8 bytes; the EncryptionKeyLength just read is not consulted.
    byte[] challenge = new byte[8];
    is.readFully(challenge, "EncryptionKey");
    
    // Example: a ByteCount of 8 holds only the key, so domain keeps its previous value.
    if (dataSize > 8) {
      domain = is.readUnicodeString("domain");
    }
    
    int remainingBytes = afterDataCount - is.getCount();
    pad = new byte[remainingBytes];
    is.readFully(pad, "remaining");
    Log.log(3, "Challenge domain is " + domain);

    is.end();
    
    return challenge;
  }
  
  String getDomain() {
    return (domain);
  }
  
  void updateNBTHeaderLength(byte[] bytes) {
    // The length counts everything after the NBT header: a 70-byte packet gets 66 written at
    // offsets 2 and 3.
    int length = (bytes.length - 4);
    NDROutputStream.writeNDRShortAtOffset(bytes, 2, length, false);
  }

  /**
   * Assumes WordCount sits at byte 36 of the packet, directly after the NBT and SMB headers;
   * ByteCount follows the wordCount 2-byte words. With wordCount 13, ByteCount is written at 36 +
   * 26 + 1 = 63. A zero argument leaves that field untouched.
   */
  void updateSMBHeaderLength(byte[] bytes, int wordCount, int dataSize) {
    if (wordCount != 0) {
      bytes[36] = (byte) (wordCount & 0xff);
    }
    if (dataSize != 0) {
      NDROutputStream.writeNDRShortAtOffset(bytes, 36 + wordCount * 2 + 1, dataSize, true);
    }
  }
 
  /**
   * Throws SecurityException when the server rejects the login and RuntimeException when the
   * credentials don't yield a PureAuth, which alone can turn the challenge into responses.
   */
  static public void validate(String host, String domainName, String userName, String password) throws IOException {
    NTLMAuthenticate ntlm = new NTLMAuthenticate(host);
    byte[] challenge = ntlm.getChallenge();
    Log.log(3, "Got hash");

    Auth pureAuth = Auth.getAuth(new AuthInfo(domainName, userName, password));
    if (!(pureAuth instanceof PureAuth)) {
      throw new RuntimeException(Strings.UNABLE_TO_ESTABLISH_PURE_AUTH);
    }
    else {
      byte[] ntResponse = ((PureAuth) pureAuth).ntResponseForChallenge(challenge);
      byte[] lmResponse = ((PureAuth) pureAuth).lmResponseForChallenge(challenge);
      if (!ntlm.validateResponse(domainName, userName, ntResponse, lmResponse)) {
        throw new SecurityException(Strings.DOMAIN_USER_PASSWORD_INCORRECT);
      }
    }
  }
  
  /**
   * Returns false on a non-zero status or when the Action field's bit 0 is set, true otherwise.
   * The socket is closed even when building, sending or parsing throws.
   */
  synchronized boolean validateResponse(String domainName, String userName, byte[] ntResponse, byte[] lmResponse) throws IOException {
    // Now send the auth request
    try {
      NDROutputStream os = new NDROutputStream(false, log);

      os.begin("C session setup & X");
      writeNBTHeader(os, 0x00);
      writeSMBHeader(os, 0x73, 0x0000, 0x0000, 0x0000, 0x0601, 0x10);
      os.writeNDRSmall(13, "UCHAR", "WordCount");

      // Fill in WordParameters
      os.begin("Word Parameters");
      os.writeNDRSmall(0xFF, "UCHAR", "AndXCommand");
      os.writeNDRSmall(0, "UCHAR", "AndXReserved");
      os.writeNDRShort(0x90, "USHORT", "AndXAndXOffsetReserved");
      os.writeNDRShort(2920, "USHORT", "MaxBufferSize");
      os.writeNDRShort(0x32, "USHORT", "MaxMpxCount");
      os.writeNDRShort(1, "USHORT", "VcNumber");
      os.writeNDRLong(0, "ULONG", "SessionKey");
      os.writeNDRShort(ntResponse.length, "USHORT", "CaseInsensitivePasswordLength");
      os.writeNDRShort(lmResponse.length, "USHORT", "CaseSensitivePasswordLength");
      os.writeNDRLong(0, "ULONG", "Reserved");
      os.writeNDRLong(0x05, "ULONG", "Capabilities");
      os.end();

      // Fill in ByteParameters
      os.writeNDRShort(0, "USHORT", "ByteCount (filled in later)");
   
      // Taken after the ByteCount placeholder, so the size later patched in covers only the byte
      // parameters that follow it.
      int beginByteParamIndex = os.getCount();
      os.begin("Byte Parameters");
      os.write(lmResponse, 0, lmResponse.length, "CaseInsensitivePassword");
      os.write(ntResponse, 0, ntResponse.length, "CaseSensitivePassword");
      os.write(userName + "", "AccountName");
      // An empty or null domain is sent as "?".
      if (domainName == null || domainName.length() == 0) domainName = "?";
      os.write(domainName + "", "PrimaryDomain");
      os.write("", "NativeOS");
      os.write("", "");
      os.end();
      
      os.end();
      byte[] bytes = os.toByteArray();
      // Both patches run on the finished array because the byte parameters vary in length with the
      // names and responses.
      updateSMBHeaderLength(bytes, 13, bytes.length - beginByteParamIndex);
      updateNBTHeaderLength(bytes);
      if (log != null)
        NDRStream.dump(bytes, bytes.length, log);
      sock.getOutputStream().write(bytes);
      sock.getOutputStream().flush();
      
      NDRInputStream is = new NDRInputStream(false, sock.getInputStream(), log);

      is.begin("R Session Setup");
      is.begin("NBT Header");
      is.readNDRSmall("UCHAR", "Packet type");
      is.readNDRSmall("UCHAR", "Packet flags");
      is.readNDRShort("Short", "Packet Length");
      is.end();
   
      int startByte = is.readNDRSmall("UCHAR", "Protocol Start");
      String protocol = is.readChars(3, "Protocol");
   
      if ((startByte != -1) || !protocol.equals("")) {
        throw new IOException(Strings.translate(Strings.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST, 
          Integer.toString(startByte), protocol));
      }
   
      is.readNDRSmall("UCHAR", "Command Code");
   
      // The reply is never switched to little-endian here, which makes no difference to this zero
      // test.
      if (is.readNDRUnsignedLong("ULONG", "Status") != 0) {
        return false;
      }
      // Skip the rest of the SMB header, WordCount and the AndX fields to reach Action
      is.readFully(new byte[28], "Header and AndX fields");
      // Action bit 0 set: the server logged the user on as guest, so the credentials were not valid
      return (is.readNDRSmall("UCHAR", "Action") & 1) == 0;
    }
    finally {
      // After this the instance holds no socket, so another request on it would fail.
      sock.close();
      sock = null;
    }
  }
  
  /**
   * Also leaves the stream little-endian for every field written after the header.
   */
  void writeNBTHeader(NDROutputStream os, int requestType) throws IOException {
    os.setLittleEndian(true);
    os.begin("NBT Header");
    os.writeNDRSmall(requestType, "UCHAR", "Request type");
    os.writeNDRSmall(0, "UCHAR", "Flags");
    os.writeNDRShort(0, "USHORT", "Packet Length (filled in later)");
    os.end();
  }
  
  /**
   * Each caller appends the WordCount and what follows; updateSMBHeaderLength assumes this header
   * ends at byte 36.
   */
  void writeSMBHeader(NDROutputStream os, int command, 
    int tid, int pid, int uid, int mid, int flags) throws IOException {
    os.setLittleEndian(true);
    os.begin("SMB Header");
    os.writeNDRSmall(0xFF, "UCHAR", "Protocol");
    os.write("", "Protocol");
    os.writeNDRSmall(command, "UCHAR", "Command");
    os.writeNDRUnsignedLong(0, "ULONG", "Status");
    os.writeNDRSmall(flags, "UCHAR", "Flags");
    os.writeNDRShort(0, "USHORT", "Flags2");
    byte[] pad = new byte[12];
    os.write(pad, 0, pad.length, "Padding");
    os.writeNDRShort(tid, "USHORT", "");
    os.writeNDRShort(pid, "USHORT", "Pid");
    os.writeNDRShort(uid, "USHORT", "Uid");
    os.writeNDRShort(mid, "USHORT", "Mid");
    os.end();
  }

}
