package com.lantelio.jintegra;

import java.io.IOException;

/**
 * This class contains code to bind to an objects interface
 */
class RpcBind implements PDUHandler
{
	/**
	 * Create a new bind actions
	 *
	 * @param abstractSyntax the interface to bind to
	 * @param avsn the version of the interface
	 * @param h the connection handler to bind with
	 * @param auth the authentication to use
	 */
	RpcBind(Uuid abstractSyntax, int avsn, RpcConnectionHandler h, Auth auth)
	{
		// Takes a fresh call id from the handler, so each RpcBind constructed consumes one.
		this.abstractSyntax = abstractSyntax;

		abstractSyntaxVersion = avsn;

		callId = h.getNextCallId();
		authContextId = h.getAuthContextId();
		contextId = h.contextIdFor(abstractSyntax);
		assocGroupId = h.getAssocGroupId();
		this.auth = auth;
	}

	/**
	 * Wrap an existing bind that has already be received
	 *
	 * @param i the stream to read with
	 *
	 * @throws IOException If an I/O error occurs
	 */
	RpcBind(NDRInputStream i) throws IOException
	{
		RpcCommonHeader rpcHdr;

		i.begin(getType());

		rpcHdr = readHeader(i);

		IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);

		// Only a bind PDU is accepted here; readHeader applies the same check.
		if (rpcHdr.getType() != header.getValue(3))
		{
			Log.logError(Strings.translate(Strings.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(rpcHdr.getType())));

			throw new RuntimeException(Strings.translate(Strings.EXPECTED_BIND_BUT_GOT, Integer.toString(rpcHdr.getType())));
		}

		readBody(i, rpcHdr);

		i.end();
	}

	/** Read the body of a PDU whose common header has already been read (AlterContext) */
	RpcBind(NDRInputStream i, RpcCommonHeader rpcHdr) throws IOException
	{
		// The caller has already read and checked the common header, so no type check is done
		// here.
		readBody(i, rpcHdr);
	}

	/**
	 * Write the bind PDU, with NTLMSSP negotiation data when authentication is used.
	 *
	 * @param h the output stream to write to
	 * @throws IOException If an I/O error occurs
	 */
	final void write(NDROutputStream h) throws IOException
	{
		// Writes one presentation context carrying one transfer syntax, which is what readBody
		// requires on the receiving side.
		h.begin(getType());

		writeHeader(h, callId);

		// Advertises 5840-byte fragments in both directions.
		h.writeNDRUnsignedShort(MAX_XMIT_FRAG, "u_int16", "max_xmit_frag");
		h.writeNDRUnsignedShort(MAX_RECV_FRAG, "u_int16", "max_recv_frag");
		h.writeNDRUnsignedLong(assocGroupId, "u_int32", "assoc_group_id");

		h.begin("p_cont_list_t  p_context_elem");
		h.writeNDRUnsignedSmall(1, "u_int8", "n_context_elem");
		h.writeNDRUnsignedSmall(0, "u_int8", "reserved");
		h.writeNDRUnsignedShort(0, "u_short", "reserved2");

		h.begin("p_cont_elem_t p_cont_elem[]");
		h.writeNDRUnsignedShort(contextId, "p_context_id_t", "p_cont_id");
		h.writeNDRUnsignedSmall(1, "u_int8", "n_transfer_syn");
		h.writeNDRUnsignedSmall(0, "u_int8", "reserved");
		h.begin("p_syntax_id_t    abstract_syntax");
		h.write(abstractSyntax, "if_uuid");
		h.writeNDRUnsignedLong(abstractSyntaxVersion, "u_int32", "if_version");

		h.begin("p_syntax_id_t transfer_syntaxes[]");
		h.write(TRANSFER_SYNTAX, "if_uuid");
		h.writeNDRUnsignedLong(TRANSFER_SYNTAX_VERSION, "u_int32", "if_version");
		h.end();
		h.end();
		h.end();
		h.end();
		// No verifier is written for a null auth or NullAuth. Pad length is 0 because nothing is
		// padded here.
		if (auth != null && !(auth instanceof NullAuth))
		{
			h.begin("auth_verifier_co_t   auth_verifier");
			h.writeNDRUnsignedSmall(AUTH_TYPE_NTLM, "u_int8", "auth_type");
			h.writeNDRUnsignedSmall(2, "u_int8", "auth_level");
			h.writeNDRUnsignedSmall(0, "u_int8", "auth_pad_length");
			h.writeNDRUnsignedSmall(0, "u_int8", "auth_reserved");
			h.writeNDRUnsignedLong(authContextId, "u_int32", "auth_context_id");

			// authLen is set from the bytes actually written, so getAuthLength is meaningful only
			// after write.
			writeAuthenticationData(h);

			h.end();
		}
		h.end();
	}

	/**
	 * Return the length of the authentication data
	 *
	 * @return the verifier length
	 */
	final int getAuthLength()
	{
		return authLen;
	}

	/**
	 * @return Returns the abstractSyntax.
	 */
	Uuid getAbstractSyntax()
	{
		return abstractSyntax;
	}

	/**
	 * @return Returns the abstractSyntaxVersion.
	 */
	int getAbstractSyntaxVersion()
	{
		return abstractSyntaxVersion;
	}

	/**
	 * @return Returns the assocGroupId.
	 */
	long getAssocGroupId()
	{
		return assocGroupId;
	}

	/**
	 * @return Returns the authContextId.
	 */
	long getAuthContextId()
	{
		return authContextId;
	}

	/**
	 * @return Returns the authFlags.
	 */
	long getAuthFlags()
	{
		return authFlags;
	}

	/**
	 * @return Returns the callId.
	 */
	long getCallId()
	{
		return callId;
	}

	/**
	 * @return Returns the interfaceId.
	 */
	Uuid getInterfaceId()
	{
		return interfaceId;
	}

	/**
	 * @return Returns the maxRecvFrag.
	 */
	int getMaxRecvFrag()
	{
		return maxRecvFrag;
	}

	/**
	 * @return Returns the maxXmitFrag.
	 */
	int getMaxXmitFrag()
	{
		return maxXmitFrag;
	}

	/**
	 * @return Returns the PDU type name.
	 */
	String getType()
	{
		return "rpc bind pdu";
	}

	/**
	 * Read the body of a received bind
	 *
	 * @param rpcHdr the RPC header preceding the body
	 * @param i the stream to read with
	 *
	 * @throws IOException If an I/O error occurs
	 */
	void readBody(NDRInputStream i, RpcCommonHeader rpcHdr) throws IOException
	{
		// callId and authLen come from the common header, not the body.
		callId = rpcHdr.getCallId();
		authLen = rpcHdr.getAuthLength();

		maxXmitFrag = i.readNDRUnsignedShort("u_int16", "max_xmit_frag");
		maxRecvFrag = i.readNDRUnsignedShort("u_int16", "max_recv_frag");
		assocGroupId = i.readNDRUnsignedLong("u_int32", "assoc_group_id");

		i.begin("p_cont_list_t  p_context_elem");
		i.readNDRUnsignedSmall("u_int8", "n_context_elem");
		i.readNDRUnsignedSmall("u_int8", "reserved");
		i.readNDRUnsignedShort("u_short", "reserved2");
		i.begin("p_cont_elem_t p_cont_elem[]");

		contextId = i.readNDRUnsignedShort("p_context_id_t", "p_cont_id");

		// Exactly one transfer syntax is accepted; anything else raises a RuntimeException.
		if (i.readNDRUnsignedSmall("u_int8", "n_transfer_syn") != 1)
		{
			Log.logError(Strings.RPC_BIND_PROTOCOL_ERROR);

			throw new RuntimeException(Strings.RPC_BIND_ERROR);
		}

		i.readNDRUnsignedSmall("u_int8", "reserved");
		i.begin("p_syntax_id_t    abstract_syntax");
		// interfaceId and abstractSyntax always hold the same UUID after a read.
		abstractSyntax = interfaceId = i.readUuid("UUID", "if_uuid");
		abstractSyntaxVersion = (int)i.readNDRUnsignedLong("u_int32", "if_version");
		i.begin("p_syntax_id_t transfer_syntaxes[]");
		i.readUuid("UUID", "if_uuid");
		i.readNDRUnsignedLong("u_int32", "if_version");
		i.end();
		i.end();
		i.end();
		i.end();

		// The verifier and NTLMSSP negotiate message are parsed only when the header declares an
		// auth length.
		if (authLen != 0)
		{
			//read auth
			i.begin("auth_verifier_co_t   auth_verifier");
			i.readNDRUnsignedSmall("u_int8", "auth_type");
			i.readNDRUnsignedSmall("u_int8", "auth_level");
			i.readNDRUnsignedSmall("u_int8", "auth_pad_length");
			i.readNDRUnsignedSmall("u_int8", "auth_reserved");
			authContextId = i.readNDRUnsignedLong("u_int32", "auth_context_id");

			i.readChars(7, "ntlmssp");
			i.align(4);
			i.readNDRUnsignedLong("u_int32", "Message type (should be 1)");

			authFlags = i.readNDRUnsignedLong("u_int32", "Negotiate flags");

			int dLen = 0;
			// Domain and host fields are present only when their flag is set; otherwise the length
			// stays 0 and readChars reads nothing.
			if ((authFlags & PureAuth.NTLMSSP_NEGOTIATE_OEM_DOMAIN_SUPPLIED) != 0)
			{
				dLen = i.readNDRUnsignedShort("u_int16", "Domain length");
				// The second length is read and discarded.
				i.readNDRUnsignedShort("u_int16", "Domain length");
				i.readNDRUnsignedLong("u_int32", "Domain Offset");
			}
			int wLen = 0;
			if ((authFlags & PureAuth.NTLMSSP_NEGOTIATE_OEM_WORKSTATION_SUPPLIED) != 0)
			{
				wLen = i.readNDRUnsignedShort("u_int16", "Host length");
				i.readNDRUnsignedShort("u_int16", "Host length");
				i.readNDRUnsignedLong("u_int32", "Host Offset");
			}

			// Offsets are ignored, so this relies on host chars immediately following the header
			// and preceding the domain chars.
			i.readChars(wLen, "Host");
			i.readChars(dLen, "Domain");

			i.end();
		}
	}

	/**
	 * Reads common header from an incoming stream
	 *
	 * @param i the stream to read from
	 * @throws IOException If an I/O error occurs
	 */
	RpcCommonHeader readHeader(NDRInputStream i) throws IOException
	{
		final RpcCommonHeader rpcHdr = new RpcCommonHeader(i);

		IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);

		if (rpcHdr.getType() != header.getValue(3))
		{
			Log.logError(Strings.translate(Strings.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(rpcHdr.getType())));

			throw new RuntimeException(Strings.translate(Strings.EXPECTED_BIND_BUT_GOT, Integer.toString(rpcHdr.getType())));
		}

		return rpcHdr;
	}

	void writeAuthenticationData(NDROutputStream o) throws IOException
	{
		int beginCount = o.getCount();
		auth.writeNegociateMessage(o);
		authLen = o.getCount() - beginCount;
	}

	/**
	 * Writes common header to an outgoing stream
	 *
	 * @param h The NDROutputStream to write to
	 * @param callId the callid for this call
	 * @throws IOException If an I/O error occurs
	 */
	void writeHeader(NDROutputStream h, long callId) throws IOException
	{
		IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);

		// PFC flags are always 0 for a bind.
		RpcCommonHeader rpcHdr = new RpcCommonHeader(
			header.getValue(3),
			0, // PFC flags
			callId);

		rpcHdr.write(h);
	}


	/**
	 * NDR transfer syntax, version 2.
	 */
	final static Uuid TRANSFER_SYNTAX = new Uuid("8a885d04-1ceb-11c9-9fe8-08002b104860");

	final static int TRANSFER_SYNTAX_VERSION = 2;
	//constants
	private static final int MAX_XMIT_FRAG = 5840;
	private static final int MAX_RECV_FRAG = 5840;

	/** Auth type NTLM */
	static final int AUTH_TYPE_NTLM = 0x0a;

	//instance variables
	/** The interface we are binding to */
	private Uuid abstractSyntax;

	/** The version of the interface */
	private int abstractSyntaxVersion;
	private long assocGroupId;
	private long callId;
	int authLen = 0;
	private long authContextId;
	private int contextId;
	private Auth auth;
	int maxXmitFrag;
	int maxRecvFrag;
	long authFlags;
	Uuid interfaceId;
}
