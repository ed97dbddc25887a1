/*
 * Carries a generic ORPC call, in one of two forms: a pre-marshalled byte buffer with an operation
 * number, or arrays of parameter types and values with a method name. buildRequest copies the
 * buffer unchanged. readResponse reads only the ORPCTHAT and keeps the stream, so the caller can
 * unmarshal the results through getNis.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class Request extends Rpc
{
	Request(int opNum, byte[] buf, String methodName, Uuid causalityId)
	{
		super();

		this.setCausalityId(causalityId);
		this.opNum = opNum;
		this.buf = buf;
		this.methodName = methodName;
	}

	Request(String methodName, int opNum, Param[] paramTypes, Object[] paramValues)
	{
		super();

		this.opNum = opNum;
		this.methodName = methodName;
		this.paramTypes = paramTypes;
		this.paramValues = paramValues;

		// Array and out parameters passed as null get an empty holder array.
		if (paramTypes == null || paramTypes.length <= 0 || paramValues == null || paramValues.length != paramTypes.length) {
			return;
		}

		// Holders are placed into the caller's own paramValues array, so the caller sees the
		// {null} slots that are filled in later.
		for (int i=0; i < paramTypes.length; i++) {
			if (paramTypes[i].isArray() || paramTypes[i].isOut()) 
			{
				if (paramValues[i] == null) 
				{
					Object[] o = {null};
					paramValues[i] = o;
				}
			}
		}
	}

	void buildRequest(NDROutputStream nos) throws IOException
	{
		// Sends buf exactly as it is; only the first constructor sets buf.
		nos.write(buf, 0, buf.length, null);
	}

	NDRInputStream getNis()
	{
		return nis;
	}

	int getOpNum()
	{
		return opNum;
	}

	String methodName()
	{
		return methodName;
	}

	void readResponse(NDRInputStream nis) throws IOException
	{
		nis.begin(methodName + " response in");
		{
			readOrpcThat(nis);
			// The stream is kept after the ORPCTHAT has been read, so getNis returns it positioned
			// at the method's out data.
			this.nis = nis;
		}
	}

	public int opNum;
	byte[] buf;
	public NDRInputStream nis;
	public String methodName;
	public Param[] paramTypes;
	public Object[] paramValues;
}
