package com.lantelio.jintegra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Carries out most JIntegra to DCOM RPC communication
 */
abstract class Rpc implements PDUHandler
{
	/**
	 * Appends the auth verifier trailer to a request fragment. It writes nothing for NullAuth,
	 * which keeps fragment sizes consistent with invoke, where authHeaderLength and authDataSize
	 * are zeroed in that case.
	 */
	private final void addAuthenticationData(RpcConnectionHandler h, NDROutputStream w) throws IOException
	{
		if (h.getAuth() instanceof NullAuth)
		{
			return;
		}

		w.setAligned(true);

		w.begin("auth_verifier_co_t   auth_verifier");

		long authContextId = h.getAuthContextId();

		// Pad length is what align adds. For example, a count of 37 is aligned to 48, so
		// auth_pad_length is 11. invoke must reserve the same padding in fragLength.
		int beforeAlignment = w.getCount();
		w.align(ALIGN_AUTH);
		int authPadLength = w.getCount() - beforeAlignment;

		w.writeNDRUnsignedSmall(RpcBind.AUTH_TYPE_NTLM, "u_int8", "auth_type"); 				//auth_type
		w.writeNDRUnsignedSmall(2, "u_int8", "auth_level"); 							//auth_level
		w.writeNDRUnsignedSmall(authPadLength, "u_int8", "auth_pad_length"); 			//auth_pad_length
		w.writeNDRUnsignedSmall(0, "u_int8", "auth_reserved"); 						//auth_reserved
		w.writeNDRUnsignedLong(authContextId, "u_int32", "auth_context_id"); 		//auth_context_id

		// Fixed 16-byte verifier whose first byte is 1. Its size must match authDataSize (16) in
		// invoke and the auth length 16 given to RpcCommonHeader.
		byte[] temp = new byte[16];
		temp[0] = 1;
		w.write(temp, 0, 16, "Auth Verifier"); //auth_value

		w.end();
	}

	/**
	 * Add the ORPC this header to a request stream
	 *
     * @param o the outputStream to write to
	 *
	 * @throws IOException If an I/O error occurs
	 */
	final void addOrpcThis(NDROutputStream o) throws IOException
	{
		// Zero means setComVersion was never called, so the request cannot carry a version.
		if (comVersionMajor == 0)
		{
			throw new RuntimeException(Strings.COM_VERSION_NOT_INITIALIZED_IN_RPC);
		}

		o.begin("ORPCTHIS *ORPCthis");
		o.begin("COMVERSION version");
		o.writeNDRUnsignedShort(comVersionMajor, "u_int16", "major");
		o.writeNDRUnsignedShort(comVersionMinor, "u_int16", "minor");
		o.end();
		o.writeNDRUnsignedLong(0, "u_int32", "flags");
		o.writeNDRUnsignedLong(0, "u_int32", "reserved1");
		// Stored in the cid field so that the finally block in invoke can clear it once the call
		// ends, whether it succeeds or fails.
		cid = CausalityIdMgr.getCausalityIdForOutboundRequestTo(oxid, methodName());
		o.write(cid, "cid");
		o.writeNDRUnsignedLong(0, "u_int32", "extent array ptr id");

		o.end();
	}

	/**
	 * Build the request to the marshaller
	 *
	 * @param o the Marshaller to use
	 *
	 * @throws IOException If an I/O error occurs
	 */
	abstract void buildRequest(NDROutputStream o) throws IOException;

	/**Get the operation number of the call*/
	abstract int getOpNum();

	AutomationException getOrpcThatException()
	{
		return orpcThatException;
	}


	byte[] getRequestBody()
	{
		return requestBody;
	}


	byte[] getResponseBody()
	{
		return responseBody;
	}

	/**
	 * Invoke the proxied object via DCOM
	 *
	 * @param h The connection handler to use to send the call (obtained from the pool)
	 *
	 * @throws IOException If an I/O error occurs
	 */
	void invoke(RpcConnectionHandler h, Uuid ipid, long oxid, Uuid contextUuid) throws IOException
	{
		// Fragments the request body to fit the handler's maximum transmit fragment size, sends
		// each fragment, then reassembles and parses the response. The handler is always released
		// on exit, so callers must not use h afterwards.
		boolean firstFragment = true;
		byte[] buffer = null;
		if (! h.inUse)
		{
			throw new RuntimeException(Strings.ATTEMPT_TO_USE_CONNECTION_HANDLER_NOT_IN_USE);
		}
		try
		{
			this.h = h;
			this.oxid = oxid;

			h.alterContextTo(contextUuid);
			NDROutputStream o = h.newNos();
			o.setAligned(true); // for alignment purposes
			// Starts the count at the request header size (plus 16 for the object UUID) so that
			// NDR alignment inside the body matches its real offset in the fragment.
			o.setCount(ipid == null ? 24 : 24 + 16);

			buildRequest(o);

			requestBody = o.toByteArray(); // the whole body of the rpc cmd - body and alignment

			int offset = 0;
			int bytesToWrite;
			boolean lastFragment;
			Vector<byte[]> fragments = new Vector<byte[]>();
			int maxXmitFrag = h.getMaxXmitFrag();
			int headerLength = HEADER_LENGTH + (ipid == null ? 0 : 16);
			int authHeaderLength = 8;
			int authDataSize = 16;
			int authAlignment;

			if (h.getAuth() instanceof NullAuth)
			{
				authHeaderLength = 0;
				authDataSize = 0;
			}

			// largest body chunk that fits in one fragment
			int maxBytesToWrite = maxXmitFrag - headerLength - authDataSize - authHeaderLength;

			if (authHeaderLength != 0)
			{
				// Shrinks the chunk so that header plus body ends on a 16-byte boundary, leaving
				// no pad for full fragments. Example: maxXmitFrag 5840, headerLength 24, auth 24
				// gives 5792; (24+5792)%16 = 8, so 8 pad bytes and 5784 body bytes.
				authAlignment = ALIGN_AUTH - ((headerLength + maxBytesToWrite) % ALIGN_AUTH);
				if (authAlignment == ALIGN_AUTH)
				{
					authAlignment = 0;
				}

				maxBytesToWrite -= authAlignment;
			}

			long callId = h.getNextCallId();

			Log.log(2, "Sending " + methodName() + " request, with RPC call id " + callId + " on ipid " + ipid);

			// At least one fragment is always sent, even for an empty body.
			do // once at least: a call may have no in-parameters (ServerAlive)
			{
				int headerFlags = 0;
				int remaining = requestBody.length - offset;
				lastFragment = remaining <= maxBytesToWrite;
				bytesToWrite = lastFragment ? remaining : maxBytesToWrite;

				int fragLength;

				fragLength = headerLength + authDataSize + authHeaderLength + bytesToWrite;
				if (authHeaderLength != 0)
				{
					// Recomputed for this fragment's actual length so that fragLength includes the
					// pad bytes addAuthenticationData will emit.
					authAlignment = ALIGN_AUTH - ((headerLength + bytesToWrite) % ALIGN_AUTH);
					if (authAlignment == ALIGN_AUTH)
					{
						authAlignment = 0;
					}

					fragLength += authAlignment;
				}

				// Fragments are only logged when the request needs more than one
				if (firstFragment && lastFragment)
				{
				}
				else if (firstFragment)
				{
					Log.log(3, "Sending first fragment in " + methodName() + " request, with RPC call id " + callId);
				}
				else if (lastFragment)
				{
					Log.log(3, "Sending last fragment in " + methodName() + " request, with RPC call id " + callId);
				}
				else
				{
					Log.log(3, "Sending a fragment in " + methodName() + " request, with RPC call id " + callId);
				}

				IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);
				// The first-fragment flag is set only on the first fragment and the last-fragment
				// flag only when the body end is reached; both are set for a single-fragment
				// request. The object flag is set whenever an ipid is sent.
				headerFlags = (firstFragment ? header.getValue(24) : 0)
							| ((offset + bytesToWrite) < requestBody.length ? 0 : header.getValue(25))
							| (ipid == null ? 0 : header.getValue(27));
				firstFragment = false;

				RpcCommonHeader rpcHdr =
					new RpcCommonHeader(
						header.getValue(0), /* packet type */
						headerFlags, /* PFC flags */
						callId,
						fragLength,
						h.getAuth() instanceof NullAuth ? 0 : 16);
				o = h.newNos();
				rpcHdr.write(o);
				// alloc_hint is the whole body length in every fragment, not this fragment's
				// share.
				o.writeNDRUnsignedLong(requestBody.length, "u_int32", "alloc_hint");
				o.writeNDRUnsignedShort(h.contextIdFor(contextUuid), "p_context_id_t", "p_context_id");
				o.writeNDRUnsignedShort(getOpNum(), "u_int16", "opnum");

				if (ipid != null)
				{
					o.write(ipid, "Object");
				}

				o.write(requestBody, offset, bytesToWrite, null);
				offset += bytesToWrite;

				o.setAligned(true);

				addAuthenticationData(h, o);

				h.send(o.toByteArray());

				o.dump(o.toByteArray());
			}
			while (offset < requestBody.length);

			// A one-way call never reads a reply; the handler is told to discard whatever arrives
			// for this call id.
			if (oneWay())
			{
				h.ignoreResponse(new Long(callId));
			}
			else
			{
				// Only the first fragment's header is checked for type; every fragment's body is
				// reassembled below.
				Vector vFrags = h.waitForResponse(new Long(callId));

				buffer = (byte[])vFrags.firstElement();

				NDRInputStream i = h.newNis(buffer);

				final RpcCommonHeader rpcHdr = new RpcCommonHeader(i);
				IRpcCommonHeader header = (IRpcCommonHeader)InternalInstanciator.getObj(this);

				if (rpcHdr.getType() == header.getValue(1))
				{
					Log.log(2, "Received the response to " + methodName() + " request, with RPC call id " + callId);
				}
				else if (rpcHdr.getType() == header.getValue(2))
				{
					RpcFault fault = new RpcFault(i);

					o.dump(buffer);

					Object[] args = {Long.toString(fault.getStatus()), methodName(), Long.toString(callId)};

					Log.logError(Strings.translate(Strings.RPC_FAULT_RECEIVED, args));

					throw new AutomationException(fault.getStatus(), Strings.INVOKE);
				}
				else
				{
					Object[] args = {methodName(), Long.toString(callId), Integer.toString(rpcHdr.getType())};
					Log.logError(Strings.translate(Strings.RPC_PROTOCOL_ERROR, args));

					throw new RuntimeException(Strings.translate(Strings.EXPECTED_RESPONSE_BUT_GOT, Integer.toString(rpcHdr.getType())));
				}

				// alloc_hint is used only as the initial buffer capacity; the real size comes from
				// the fragment lengths.
				int allocHint = (int)i.readNDRUnsignedLong("u_int32", "alloc_hint");
				i.readNDRUnsignedShort("p_context_id_t", "p_cont_id");
				i.readNDRUnsignedSmall("u_int8", "cancel_count");
				i.readNDRUnsignedSmall("u_int8", "reserved");

				// Bytes of each fragment that are not body: the auth value plus its 8-byte
				// verifier header when present, plus the 24-byte response header. Example: a
				// 100-byte fragment with auth length 16 gives 100 - 48 = 52 body bytes copied from
				// offset 24.
				int authPrefixLength = rpcHdr.getAuthLength();
				if (authPrefixLength != 0)
					authPrefixLength += 8;

				authPrefixLength = authPrefixLength + 16 + 8;

				// The answer body consists of some request specific header bytes plus the return
				// value plus any output parameter values.
				ByteArrayOutputStream wholeBody = new ByteArrayOutputStream(allocHint);

				int fragmentLength;

				for (Enumeration e = vFrags.elements(); e.hasMoreElements();)
				{
					byte frag[] = (byte[])e.nextElement();

					fragmentLength = frag.length - authPrefixLength;

					wholeBody.write(frag, 24, fragmentLength);
				}

				responseBody = wholeBody.toByteArray();

				o.dump(responseBody);

				NDRInputStream u = h.newNis(responseBody);

				u.setAligned(true);

				readResponse(u);
			}
		}
		finally
		{
			// The cid is cleared only when one was obtained; addOrpcThis may not have run if
			// buildRequest failed.
			if (oxid != 0 && cid != null)
			{
				CausalityIdMgr.clearCausalityIdAfterOutboundRequestTo(oxid, methodName(), cid);
			}

			RpcConnectionHandler.release(h);
		}
	}

	/**
	 * Get the name of the method to call
	 * @return the method name
	 */
	abstract String methodName();

	/**
	 * True for one-way calls, that is calls for which a response is not to be received
	 * @return true if no response is expected
	 */
	boolean oneWay()
	{
		return false;
	}

	/**
	 * Reads a set of OC Extensions from an incoming stream
	 *
	 * @param i the NDRInputStream to read from
	 *
	 * @throws IOException If an I/O error occurs
	 */
	void readOrpcThat(NDRInputStream i) throws IOException
	{
		i.begin("ORPCTHAT *ORPCthat");

		i.readNDRUnsignedLong("u_int32", "flags");

		long extensionsPtr = i.readNDRUnsignedLong("<ptr id>", "extensions");

		if (extensionsPtr != 0)
		{
			i.begin("ORPC_EXTENT_ARRAY *extensions");

			// Just read the number and reserved when present
			long elements = i.readNDRUnsignedLong("unsigned long", "size");
			i.readNDRUnsignedLong("unsigned long", "reserved");

			// Counts and sizes larger than the response body cannot be genuine; rejecting them
			// stops huge loops and array allocations. With no response body, the cap is
			// Integer.MAX_VALUE.
			long limit = responseBody == null ? Integer.MAX_VALUE : responseBody.length;
			if (elements > limit)
			{
				throw new IOException("Invalid ORPC extension count: " + elements);
			}

			for (int j=0; j < elements; j++)
			{
				i.begin("ORPC_EXTENT");

				i.align(8);

				// Only the first element carries a GUID id; later elements are treated as having
				// the null UUID.
				Uuid id = j == 0 ? i.readUuid("GUID", "id") : Constant.NULL_UUID;

				long size = i.readNDRUnsignedLong("unsigned long", "size");
				if (size > limit)
				{
					throw new IOException("Invalid ORPC extension size: " + size);
				}

				Uuid id2 = i.readUuid("GUID", "another ID?");

				Log.log(3, "Handling extension.  Id: " + id + ", id2: " + id2);

				// Error extensions are parsed for an error object; all other extensions are read
				// and dropped.
				if ((id.equals(Constant.ERR_UUID1) || id.equals(Constant.ERR_UUID2) ||
					id.equals(Constant.NULL_UUID)) && id2.equals(Constant.ERR_UUID3))
				{
					byte[] bb = new byte[(int)size];
					i.readFully(bb, null);

					readOrpcThatError(i, bb);
				}
				else
				{
					// A second size is read here, but the data length used is the first size.
					i.readNDRUnsignedLong("unsigned long", "size");
					i.readFully(new byte[(int)size], "extension data");
				}

				i.end();
			}
			i.align(8);

			i.end();
		}

		i.end();
	}

	/**
	 * Read a ORPC that thing
	 *
	 * @param i The NDRInputStream to read from
	 * @param bb An array containing the extension data
	 *
	 * @throws IOException If an I/O error occurs
	 */
	void readOrpcThatError(NDRInputStream i, byte[] bb) throws IOException
	{
		// Parses the extension bytes as a StdObjRef on a separate stream, then consumes any
		// trailing bytes. The resulting error is kept for getOrpcThatException rather than thrown.
		NDRInputStream n = i.newNis(bb);

		n.setAligned(true);

		StdObjRef ref = new StdObjRef(false, false, n);

		n.readFully(new byte[bb.length - n.getCount()], "rest of extension data");

		orpcThatException = ref.getTheError();
	}

	/**
	 * Read the response from the server
	 *
	 * @param u the NDRInputStream to read with
	 *
	 * @throws IOException If an I/O error occurs
	 */
	abstract void readResponse(NDRInputStream u) throws IOException;

	/**
	 * Set the causality ID
	 *
	 * @param cid the new ID
	 */
	void setCausalityId(Uuid cid)
	{
		this.cid = cid;
	}

	/**
	 * Set the com version
	 *
	 * @param comVersionMajor the major version number
	 * @param comVersionMinor the minor version number
	 */
	void setComVersion(int comVersionMajor, int comVersionMinor)
	{
		this.comVersionMajor = comVersionMajor;
		this.comVersionMinor = comVersionMinor;
	}

	//shared (constant) instance variables
	private static int HEADER_LENGTH = 0;
	/**
	 * The auth verifier starts on a 16-byte boundary in every request fragment.
	 */
	private static int ALIGN_AUTH = 16;

	static
	{
		// Computed once at class load and shared by all calls.
		HEADER_LENGTH = ((IRpcCommonHeader)InternalInstanciator.getObj( new PDUHandler(){})).getValue(21) + 8;
	}

	//instance variables
	RpcConnectionHandler h;
	Uuid cid = null;
	long oxid;
	AutomationException orpcThatException;
	/**
	 * Zero means not set yet; addOrpcThis refuses to write until setComVersion is called.
	 */
	int comVersionMajor = 0;
	int comVersionMinor = 0;

	private byte[] requestBody;

	private byte[] responseBody;
}
