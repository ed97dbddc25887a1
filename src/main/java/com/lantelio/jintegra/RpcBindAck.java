package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;

/**
 * The bind_ack PDU. The server builds it from a received bind and writes it; the client parses it
 * and hands the NTLM challenge it carries to its Auth.
 */
class RpcBindAck implements PDUHandler {
  private static final long NTLMSSP_NEGOTIATE_NTLM = 0x00000200;
  /**
   * One generator serves the challenges of every server-side ack.
   */
  private static final SecureRandom random = new SecureRandom();

  long callId;
  private int maxXmitFrag;
  private int maxRecvFrag;
  private long assocGroupId;
  private String secondaryAddress;
  private Uuid transferSyntax;
  private int transferSyntaxVersion;
  private long authContextId;
  private int authLen;
  private long challengeFlags;
  private byte[] challenge;
  /**
   * Stays empty unless the NT auth host gives a domain. An empty name is sent with length 0 and
   * the offset still 32.
   */
  private String targetName = "";

  /** Checks the caller's NTLM responses when JINTEGRA_NTAUTH_HOST is set, else null */
  NTLMAuthenticate ntlmAuth;

  /**
   * Client side: parse a bind_ack whose common header has been read.
   *
   * @param i the stream to read with
   * @param rpcHdr the header already read
   * @param auth reads the challenge in the auth verifier, if there is one
   * @throws IOException If an I/O error occurs or the context was not accepted
   */
  RpcBindAck(NDRInputStream i, RpcCommonHeader rpcHdr, Auth auth) throws IOException {
    // Reads in wire order after the common header: fragment sizes, association group, secondary
    // address, result list, then the optional auth verifier.
    i.begin(getType());
    callId = rpcHdr.getCallId();
    // Taken from the common header, as the verifier itself carries no length.
    authLen = rpcHdr.getAuthLength();
    maxXmitFrag = i.readNDRUnsignedShort("u_int16", "max_xmit_frag");
    maxRecvFrag = i.readNDRUnsignedShort("u_int16", "max_recv_frag");
    assocGroupId = i.readNDRUnsignedLong("u_int32", "assoc_group_id");
    int length = i.readNDRUnsignedShort("u_int16", "sec_addr length");
    // Reads exactly the length sent, which includes the NUL terminator when there is one.
    secondaryAddress = i.readChars(length, "sec_addr port_spec");
    // The address leaves the stream at any offset, but the result list starts on a 4-byte
    // boundary. A count of 30 pads 2 bytes to 32.
    i.align(4);

    i.begin("p_result_list_t p_result_list");
    int results = i.readNDRUnsignedSmall("u_int8", "n_results");
    i.readNDRUnsignedSmall("u_int8", "reserved");
    i.readNDRUnsignedShort("u_int16", "reserved2");
    // Exactly one context result is accepted. Anything else fails the bind.
    if (results != 1) {
      String msg = Strings.translate(Strings.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT, results);
      Log.logError(msg);
      throw new IOException(msg);
    }
    int result = i.readNDRUnsignedShort("p_cont_def_result_t", "result");
    int reason = i.readNDRUnsignedShort("p_provider_reason_t", "reason");
    // 0 is acceptance. Any other result is thrown together with its reason.
    if (result != 0) {
      String msg = Strings.translate(Strings.EXPECTED_ACCEPTANCE_BUT_GOT, result, reason);
      Log.logError(msg);
      throw new IOException(msg);
    }
    transferSyntax = i.readUuid("UUID", "if_uuid");
    transferSyntaxVersion = (int)i.readNDRUnsignedLong("u_int32", "if_version");
    i.end();

    // A verifier is read only when the header gives a length and there is an Auth to read the
    // challenge.
    if (authLen != 0 && auth != null) {
      i.begin("auth_verifier_co_t   auth_verifier");
      i.readNDRUnsignedSmall("u_int8", "auth_type");
      i.readNDRUnsignedSmall("u_int8", "auth_level");
      i.readNDRUnsignedSmall("u_int8", "auth_pad_length");
      i.readNDRUnsignedSmall("u_int8", "auth_reserved");
      authContextId = i.readNDRUnsignedLong("u_int32", "auth_context_id");
      // The NTLM challenge follows the 8-byte verifier header.
      auth.readChallengeMessage(i);
      i.end();
    }
    i.end();
  }

  /**
   * Server side: accept a received bind, challenging it when it carries an NTLM negotiate.
   *
   * @param bind the bind received
   * @param assocGroupId the association group the server gives it
   * @param secondaryAddress the port the server listens on, NUL-terminated
   * @throws IOException If an I/O error occurs
   */
  RpcBindAck(RpcBind bind, long assocGroupId, String secondaryAddress) throws IOException {
    // Only a bind carrying an auth verifier is challenged.
    this(bind, assocGroupId, secondaryAddress, bind.getAuthLength() != 0);
  }

  /** As above; challenged is false for an alter_context_resp, which carries no auth verifier. */
  RpcBindAck(RpcBind bind, long assocGroupId, String secondaryAddress, boolean challenged) throws IOException {
    callId = bind.getCallId();
    maxXmitFrag = bind.getMaxXmitFrag();
    maxRecvFrag = bind.getMaxRecvFrag();
    this.assocGroupId = assocGroupId;
    this.secondaryAddress = secondaryAddress;
    transferSyntax = RpcBind.TRANSFER_SYNTAX;
    transferSyntaxVersion = RpcBind.TRANSFER_SYNTAX_VERSION;
    authContextId = bind.getAuthContextId();
    // challenge stays null, so write adds no auth verifier.
    if (!challenged) {
      return;
    }

    // Answer in Unicode when the caller offers it, else in OEM characters
    challengeFlags = NTLMSSP_NEGOTIATE_NTLM | PureAuth.NTLMSSP_REQUEST_TARGET | PureAuth.NTLMSSP_TARGET_TYPE_DOMAIN
      | ((bind.getAuthFlags() & PureAuth.NTLMSSP_NEGOTIATE_UNICODE) != 0 ? PureAuth.NTLMSSP_NEGOTIATE_UNICODE : PureAuth.NTLMSSP_NEGOTIATE_OEM);

    String ntAuthHost = Properties.getNTAuthHost();
    if (ntAuthHost != null) {
      // The NT host checks the responses against its own challenge, so that one is passed on
      try {
        ntlmAuth = new NTLMAuthenticate(ntAuthHost);
        challenge = ntlmAuth.getChallenge();
        if (ntlmAuth.getDomain() != null) {
          targetName = ntlmAuth.getDomain();
        }
      } catch (IOException e) {
        Log.logError(Strings.translate(Strings.INITIALIZING_AUTH_EXCEPTION, e));
        // A connection that opened and then failed is closed and forgotten, so a random challenge
        // is made below.
        if (ntlmAuth != null) {
          ntlmAuth.close();
          ntlmAuth = null;
        }
      }
    }
    if (ntlmAuth == null) {
      // An NTLM server challenge is 8 bytes.
      challenge = new byte[8];
      random.nextBytes(challenge);
    }
  }

  /**
   * Write the PDU, with the NTLM challenge when the bind was challenged.
   *
   * @param o the output stream to write to
   * @throws IOException If an I/O error occurs
   */
  final void write(NDROutputStream o) throws IOException {
    o.begin(getType());
    // Index 26 is first and last fragment together, so the ack always goes out as one fragment.
    IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    // typeIndex(), not a fixed 4, so a class overriding it writes the same body under another PDU
    // type.
    new RpcCommonHeader(header.getValue(typeIndex()), header.getValue(26), callId).write(o);
    o.writeNDRUnsignedShort(maxXmitFrag, "u_int16", "max_xmit_frag");
    o.writeNDRUnsignedShort(maxRecvFrag, "u_int16", "max_recv_frag");
    o.writeNDRUnsignedLong(assocGroupId, "u_int32", "assoc_group_id");
    // The length counts every character sent, including the NUL terminator the caller supplies.
    o.writeNDRUnsignedShort(secondaryAddress.length(), "u_int16", "sec_addr length");
    o.write(secondaryAddress, "sec_addr port_spec");
    // Same 4-byte alignment the client applies when reading.
    o.align(4);

    o.begin("p_result_list_t p_result_list");
    o.writeNDRUnsignedSmall(1, "u_int8", "n_results");
    o.writeNDRUnsignedSmall(0, "u_int8", "reserved");
    o.writeNDRUnsignedShort(0, "u_int16", "reserved2");
    // Always acceptance. The client constructor throws on any other result.
    o.writeNDRUnsignedShort(0, "p_cont_def_result_t", "result (acceptance)");
    o.writeNDRUnsignedShort(0, "p_provider_reason_t", "reason");
    o.write(transferSyntax, "if_uuid");
    o.writeNDRUnsignedLong(transferSyntaxVersion, "u_int32", "if_version");
    o.end();

    // challenge is set exactly when the bind was challenged, so it decides whether a verifier is
    // written.
    if (challenge != null) {
      o.begin("auth_verifier_co_t   auth_verifier");
      o.writeNDRUnsignedSmall(RpcBind.AUTH_TYPE_NTLM, "u_int8", "auth_type");
      o.writeNDRUnsignedSmall(2, "u_int8", "auth_level");
      o.writeNDRUnsignedSmall(0, "u_int8", "auth_pad_length");
      o.writeNDRUnsignedSmall(0, "u_int8", "auth_reserved");
      o.writeNDRUnsignedLong(authContextId, "u_int32", "auth_context_id");
      // Measured after the 8-byte verifier header, so authLen counts only the NTLM message. A
      // 3-character Unicode domain with no padding gives 32 + 6 = 38.
      int beginCount = o.getCount();
      writeChallengeMessage(o);
      authLen = o.getCount() - beginCount;
      o.end();
    }
    o.end();
  }

  /**
   * The NTLM challenge (message type 2) in the layout PureAuth.readChallengeMessage reads: a
   * 32-byte header, then the target name.
   */
  private void writeChallengeMessage(NDROutputStream o) throws IOException {
    boolean unicode = (challengeFlags & PureAuth.NTLMSSP_NEGOTIATE_UNICODE) != 0;
    // Unicode takes 2 bytes a character. A 5-character domain gives 10, and 5 in OEM.
    int targetLength = unicode ? 2 * targetName.length() : targetName.length();

    o.begin("u_int8  [size_is(auth_length)] auth_value[] NTLM Zone");
    o.write("NTLMSSP", "Signature");
    // The NUL makes the signature a full 8 bytes.
    o.writeNDRUnsignedSmall(0, "u_int8", "sig terminator");
    o.writeNDRUnsignedLong(2, "u_int32", "MessageType (NTLM_MESSAGE_TYPE_CHALLENGE)");
    o.writeNDRUnsignedShort(targetLength, "u_int16", "domain length");
    o.writeNDRUnsignedShort(targetLength, "u_int16", "max domain length");
    // The name starts right after the header: signature 8, type 4, lengths 4, offset 4, flags 4,
    // challenge 8, which totals 32.
    o.writeNDRUnsignedLong(32, "u_int32", "domain offset");
    o.writeNDRUnsignedLong(challengeFlags, "u_int32", "Negociate Flags");
    o.write(challenge, 0, challenge.length, "challenge");
    if (unicode) {
      o.writeUnicodeChars(targetName, "domain");
    } else {
      o.write(targetName, "domain");
    }
    o.end();
  }

  /** The IRpcCommonHeader index of the PDU type: bind_ack */
  int typeIndex() {
    return 4;
  }

  String getType() {
    return "rpc bind ack pdu";
  }

  long getAssocGroupId() {
    return assocGroupId;
  }

  long getAuthContextId() {
    return authContextId;
  }

  /** The length of the NTLM message in the auth verifier, once written or read */
  int getAuthLength() {
    return authLen;
  }

  int getMaxXmitFrag() {
    return maxXmitFrag;
  }
}
