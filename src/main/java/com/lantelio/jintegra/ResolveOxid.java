/*
 * Marshals an IOXIDResolver::ResolveOxid2 call that looks up the string bindings for an OXID over
 * TCP/IP. It then reads the binding array and the IPID of the remote IRemUnknown, which getBinding
 * and getIpidRemUnknown return. The server's COM version and HRESULT are read from the stream but
 * not kept.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ResolveOxid extends Rpc
{
	ResolveOxid(long oxid)
	{
		super();

		this.oxid = oxid;
	}

	void buildRequest(NDROutputStream nos) throws IOException
	{
		nos.begin("IOXIDResolver::ResolveOxid2 request");
		// The OXID is sent as a 64-bit hyper, followed by a one-element protocol array that asks
		// only for TCP/IP.
		nos.writeNDRHyper(oxid, "hyper", "oxid");
		nos.writeNDRUnsignedShort(1, "u_int32", "cRequestedProtseqs");
		nos.writeNDRUnsignedLong(1L, "u_int32", "<array length>");
		nos.writeNDRUnsignedShort(DualStringArray.TOWER_TCP_IP, "u_int32", "arRequestedProtseqs[1]");
		nos.end();
	}

	DualStringArray getBinding()
	{
		return binding;
	}

	Uuid getIpidRemUnknown() 
	{ 
		return ipidRemUnknown; 
	}

	int getOpNum() 
	{ 
		return 4; 
	}

	String methodName() 
	{ 
		return "IOXIDResolver::ResolveOxid2"; 
	}

	void readResponse(NDRInputStream nis) throws IOException 
	{
		nis.begin("IOXIDResolver::ResolveOxid2 response");
		{
			long ptrId = nis.readNDRUnsignedLong("u_int32", "<ptrId>");
			// A null binding pointer means the server returned no bindings, so the call fails with
			// a RuntimeException and binding stays null.
			if (ptrId == 0L)
				throw new RuntimeException(Strings.IOXID_RESOLVER_NO_DUAL_STRING_ARRAY);
			else 
			{
				long arrayLength = nis.readNDRUnsignedLong("u_int32", "arrayLength");
				binding = new DualStringArray(nis);

				// The IRemUnknown IPID comes right after the bindings, and later calls on that
				// object exporter use it.
				ipidRemUnknown = nis.readUuid("IPID", "pipidRemUnknown");
				long pAuthnHint = nis.readNDRUnsignedLong("DWORD", "pAuthnHint");

				nis.begin("COMVERSION version");
				{
					long majorVersion = nis.readNDRUnsignedShort("u_int16", "major");
					long minorVersion = nis.readNDRUnsignedShort("u_int16", "minor");
				}
				nis.end();

				long rc = nis.readNDRUnsignedLong("u_int32", "HRESULT");
			}
		}
		nis.end();
	}    

	long oxid;
	private Uuid ipidRemUnknown;
	private DualStringArray binding;
}
