package com.ca.CACloudPluginInterface;

/**
 * Checked exception of the plug-in: ErrorValue carries the ERRORID and a message that callers may
 * replace (oException.ErrorValue.ErrorMsg = ...).
 */
public class CCloudException extends Exception
{
	public static class CErrorValue
	{
		public ERRORID ErrorID;
		public String ErrorMsg;
	}

	public CErrorValue ErrorValue = new CErrorValue();

	public CCloudException(ERRORID errorID)
	{
		this(null, errorID);
	}

	public CCloudException(Throwable cause, ERRORID errorID)
	{
		super(errorID.name(), cause);
		ErrorValue.ErrorID = errorID;
		ErrorValue.ErrorMsg = errorID.name();
	}
}
