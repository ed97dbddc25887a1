package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Vector;

/**
 * A DCOM DUALSTRINGARRAY: wNumEntries, wSecurityOffset, then wNumEntries 16-bit units holding
 * the string bindings (tower id, network address, 0), a 0, the security bindings (authentication
 * service, authorization service, principal name, 0) and a final 0. A TCP/IP binding (tower id 7)
 * reads "host[port]"; one without a port uses the default port.
 */
class DualStringArray {
  static final int TOWER_TCP_IP = 7;

  // string bindings: Integer tower ids and String network addresses
  private Vector towerIds = new Vector();
  private Vector addresses = new Vector();
  // security bindings: int[] {authnSvc, authzSvc} and String principal names
  private Vector securityServices = new Vector();
  private Vector principalNames = new Vector();

  private int defaultPort = 135;
  // index in addresses of the TCP/IP binding connections go to
  private int tcpipIndex = -1;

  DualStringArray() {
  }

  /**
   * Reads a DUALSTRINGARRAY (the NDR conformance count, if any, has already been read). A 0
   * where a tower id or an authentication service would be ends that list.
   */
  DualStringArray(NDRInputStream in) throws IOException {
    in.begin("DUALSTRINGARRAY");
    int numEntries = in.readNDRUnsignedShort("u_int16", "wNumEntries");
    // The offset is clamped so that a malformed wSecurityOffset cannot make the reads below run
    // past entries.
    int securityOffset = Math.min(in.readNDRUnsignedShort("u_int16", "wSecurityOffset"), numEntries);
    char[] entries = new char[numEntries];
    for (int i = 0; i < numEntries; i++) {
      // A char holds an unsigned 16-bit unit without loss.
      entries[i] = (char)in.readNDRUnsignedShort(null, null);
    }
    int i = 0;
    while (i < securityOffset && entries[i] != 0) {
      int towerId = entries[i++];
      // A string binding must end before securityOffset; one that runs on into the security part
      // throws.
      int end = stringEnd(entries, i, securityOffset, Strings.TOO_MANY_STRING_BINDINGS);
      addStringBinding(towerId, new String(entries, i, end - i));
      i = end + 1;
    }
    // Reading restarts at the offset however the first loop ended, so extra units before it are
    // ignored.
    i = securityOffset;
    // i + 1 < numEntries is needed because both service ids are read before the name.
    while (i + 1 < numEntries && entries[i] != 0) {
      int authnSvc = entries[i++];
      int authzSvc = entries[i++];
      int end = stringEnd(entries, i, numEntries, Strings.TOO_MANY_SECURITY_BINDINGS);
      addSecurityBinding(authnSvc, authzSvc, new String(entries, i, end - i));
      i = end + 1;
    }
    if (in.debug) {
      in.fieldOut("DUALSTRINGARRAY", "bindings", toString());
    }
    in.end();
  }

  /**
   * The index of the 0 that ends the string starting at from, which must come before limit.
   */
  private static int stringEnd(char[] entries, int from, int limit, String tooMany) throws IOException {
    for (int i = from; i < limit; i++) {
      if (entries[i] == 0) {
        return i;
      }
    }
    throw new IOException(tooMany);
  }

  void addStringBinding(int towerId, String binding) {
    towerIds.addElement(new Integer(towerId));
    addresses.addElement(binding);
  }

  void addSecurityBinding(int authnSvc, int authzSvc, String principalName) {
    securityServices.addElement(new int[] {authnSvc, authzSvc});
    principalNames.addElement(principalName);
  }

  /**
   * The size in 16-bit units of the whole structure, wNumEntries and wSecurityOffset included.
   */
  int getLength() {
    // Example: one binding "h[1]" gives 1 + 4 + 1 + 1 = 7 for the string part and 2 with no
    // security bindings, so the length is 2 + 7 + 2 = 11 and wNumEntries is 9.
    return 2 + getSecurityOffset() + securityLength();
  }

  private int getSecurityOffset() {
    int length = 0;
    for (int i = 0; i < addresses.size(); i++) {
      // Each binding takes its tower id, its characters and a terminating 0.
      length += 1 + ((String)addresses.elementAt(i)).length() + 1;
    }
    // the terminator, doubled when there are no bindings
    return length + (addresses.size() == 0 ? 2 : 1);
  }

  private int securityLength() {
    int length = 0;
    for (int i = 0; i < principalNames.size(); i++) {
      // Each binding takes its two service ids, its characters and a terminating 0.
      length += 2 + ((String)principalNames.elementAt(i)).length() + 1;
    }
    return length + (principalNames.size() == 0 ? 2 : 1);
  }

  void write(NDROutputStream out) throws IOException {
    out.begin("DUALSTRINGARRAY");
    // wNumEntries leaves out the two header units themselves.
    out.writeNDRUnsignedShort(getLength() - 2, "u_int16", "wNumEntries");
    out.writeNDRUnsignedShort(getSecurityOffset(), "u_int16", "wSecurityOffset");
    for (int i = 0; i < addresses.size(); i++) {
      out.writeNDRUnsignedShort(((Integer)towerIds.elementAt(i)).intValue(), "u_int16", "wTowerId");
      writeString(out, (String)addresses.elementAt(i), "aNetworkAddr");
    }
    if (addresses.size() == 0) {
      // This extra 0 matches the doubled terminator that getSecurityOffset counts for an empty
      // list.
      out.writeNDRUnsignedShort(0, "u_int16", "no string bindings");
    }
    out.writeNDRUnsignedShort(0, "u_int16", "end of string bindings");
    for (int i = 0; i < principalNames.size(); i++) {
      int[] services = (int[])securityServices.elementAt(i);
      out.writeNDRUnsignedShort(services[0], "u_int16", "wAuthnSvc");
      out.writeNDRUnsignedShort(services[1], "u_int16", "wAuthzSvc");
      writeString(out, (String)principalNames.elementAt(i), "aPrincName");
    }
    if (principalNames.size() == 0) {
      out.writeNDRUnsignedShort(0, "u_int16", "no security bindings");
    }
    out.writeNDRUnsignedShort(0, "u_int16", "end of security bindings");
    out.end();
  }

  private static void writeString(NDROutputStream out, String s, String name) throws IOException {
    out.writeUnicodeChars(s, name);
    out.writeNDRUnsignedShort(0, "u_int16", null);
  }

  /**
   * The port used for TCP/IP bindings that name none.
   */
  void setDefaultTCPIPPort(int port) {
    defaultPort = port;
  }

  /**
   * The TCP/IP binding connections go to, "host[port]" or "host", or null if there is none.
   */
  String getTCPIPBinding() {
    if (tcpipIndex < 0) {
      // The first TCP/IP binding is chosen on first use and kept until it is moved or reset.
      tcpipIndex = nextTCPIPIndex(-1);
    }
    return tcpipIndex < 0 ? null : (String)addresses.elementAt(tcpipIndex);
  }

  String getTCPIPBindingHost() {
    String binding = getTCPIPBinding();
    if (binding == null) {
      return null;
    }
    int bracket = binding.indexOf('[');
    return bracket == -1 ? binding : binding.substring(0, bracket);
  }

  int getTCPIPBindingPort() throws IOException {
    String binding = getTCPIPBinding();
    if (binding == null) {
      throw new IOException(Strings.translate(Strings.GET_NONEXISTENT_PORT_FROM_STRING_BINDING, this));
    }
    int bracket = binding.indexOf('[');
    if (bracket == -1) {
      return defaultPort;
    }
    try {
      // "host[1234]" gives 1234. A missing ']' or a non-numeric port throws a RuntimeException,
      // which is turned into an IOException here.
      return Integer.parseInt(binding.substring(bracket + 1, binding.indexOf(']', bracket)));
    }
    catch (RuntimeException e) {
      throw new IOException(Strings.translate(Strings.GET_NONEXISTENT_PORT_FROM_STRING_BINDING, binding));
    }
  }

  /**
   * Moves on to the host of the next TCP/IP binding and returns it, or returns null (and starts
   * again from the first) when there is no other.
   */
  String nextTCPIPHost() {
    // This makes the current binding known first, so the step below moves past it rather than
    // landing on the first binding.
    getTCPIPBinding();
    // At the end of the list the index becomes -1, so the next getTCPIPBinding starts again from
    // the first binding.
    tcpipIndex = nextTCPIPIndex(tcpipIndex);
    return tcpipIndex < 0 ? null : getTCPIPBindingHost();
  }

  /**
   * Makes the first TCP/IP binding the one connections go to again.
   */
  void resetTCPIPHost() {
    tcpipIndex = -1;
  }

  private int nextTCPIPIndex(int after) {
    for (int i = after + 1; i < towerIds.size(); i++) {
      if (((Integer)towerIds.elementAt(i)).intValue() == TOWER_TCP_IP) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Equal when the string bindings are: they say where the exporter is, the security bindings
   * only what it accepts.
   */
  public boolean equals(Object o) {
    return o instanceof DualStringArray && towerIds.equals(((DualStringArray)o).towerIds)
        && addresses.equals(((DualStringArray)o).addresses);
  }

  public int hashCode() {
    // Only addresses are hashed; equal arrays have equal addresses, so this agrees with equals.
    return addresses.hashCode();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("[");
    for (int i = 0; i < addresses.size(); i++) {
      sb.append(i == 0 ? "" : ", ").append(towerIds.elementAt(i)).append(':').append(addresses.elementAt(i));
    }
    sb.append(" | ");
    for (int i = 0; i < principalNames.size(); i++) {
      int[] services = (int[])securityServices.elementAt(i);
      sb.append(i == 0 ? "" : ", ").append(services[0]).append('/').append(services[1])
        .append(':').append(principalNames.elementAt(i));
    }
    return sb.append(']').toString();
  }
}
