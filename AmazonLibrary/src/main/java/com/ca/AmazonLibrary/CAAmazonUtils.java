/*
 * Turns S3 failures into the plug-in's ERRORID values and holds the listing settings.
 * GetPlugInError(AmazonClientException) picks the path: a service error goes by its S3 error code
 * through the String overload's switch, while a client-side error is judged by its cause chain.
 * AmazonPrintStacTrace renders a throwable's trace as text for the debug logs of the callers.
 */
package com.ca.AmazonLibrary;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.ca.CACloudPluginInterface.ERRORID;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Listing settings and the mapping of S3 errors to plug-in ERRORIDs.
 */
public class CAAmazonUtils
{
	// Page size of a listing; not final, so a caller may lower it.
	public static int MAX_KEYS_TRANSACTION = 1000;
	public static final String SZ_DELIMETER = "/";

	/**
	 * Captures printStackTrace output, cause chain included, in a StringWriter so that callers can
	 * log it as a string rather than having it written to stderr.
	 */
	public static String AmazonPrintStacTrace(Throwable ex)
	{
		StringWriter writer = new StringWriter();
		ex.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * Maps an S3 error code; a null or unknown code gives UNKNOWN_ERROR.
	 */
	public static ERRORID GetPlugInError(String s3ErrorCode)
	{
		if (s3ErrorCode == null)
			return ERRORID.UNKNOWN_ERROR;
		// A String switch matches with equals, so codes are case-sensitive: "nosuchbucket" falls
		// to default and gives UNKNOWN_ERROR.
		switch (s3ErrorCode)
		{
			case "NoSuchBucket": return ERRORID.BUCKET_NOT_EXISTED;
			case "NoSuchKey": return ERRORID.OBJECTNOTPRESENT;
			// Another account's bucket and the caller's own bucket give different ids, so a caller
			// can tell the two apart.
			case "BucketAlreadyExists": return ERRORID.BUCKET_EXISTED_ANOTHER_ACCOUNT;
			case "BucketAlreadyOwnedByYou": return ERRORID.BUCKET_EXISTED;
			// A bucket that still holds objects reports OBJECTPRESENT, which is what
			// CDeleteObjectTest expects from DeleteBucket on a full bucket.
			case "BucketNotEmpty": return ERRORID.OBJECTPRESENT;
			case "InvalidBucketName": return ERRORID.INVALID_BUKET_NAME;
			case "AccessDenied": return ERRORID.ACCESS_DENIED;
			// A wrong access key and a wrong secret, which breaks the signature, both give
			// INVALID_STORAGE_KEY.
			case "InvalidAccessKeyId":
			case "SignatureDoesNotMatch": return ERRORID.INVALID_STORAGE_KEY;
			case "KeyTooLongError": return ERRORID.OBJECTNAME_TOOLONG;
			case "MetadataTooLarge": return ERRORID.OBJECT_METADATA_LARGE;
			case "EntityTooLarge": return ERRORID.OBJECTMAXSIZE_EXCEEDED;
			case "RequestTimeTooSkewed": return ERRORID.REQ_TIME_TOOSKEWED;
			case "TooManyBuckets": return ERRORID.TOO_MANY_BKTS;
			// Throttling (SlowDown) is reported with the same id as an outage.
			case "ServiceUnavailable":
			case "SlowDown": return ERRORID.SERVICE_UNAVAILABLE;
			case "InvalidArgument": return ERRORID.INVLAID_ARGUMENTS;
			case "NotImplemented": return ERRORID.NOT_IMPLEMENTED;
			case "InternalError": return ERRORID.PROVIDERERROR;
			// The bucket-level and the object-level "no lock configuration" codes both give
			// PROPERTY_NOT_FOUND.
			case "ObjectLockConfigurationNotFoundError":
			case "NoSuchObjectLockConfiguration": return ERRORID.PROPERTY_NOT_FOUND;
			default: return ERRORID.UNKNOWN_ERROR;
		}
	}

	/**
	 * A service error maps by its code; a client-side failure by the cause that stopped the request.
	 */
	public static ERRORID GetPlugInError(AmazonClientException ex)
	{
		// AmazonServiceException is itself an AmazonClientException, so it is tested first;
		// without this test a service error would go through the cause loop and end as HTTPERROR.
		if (ex instanceof AmazonServiceException)
			return GetPlugInError(((AmazonServiceException) ex).getErrorCode());
		// Walks the whole chain, so a wrapped cause counts and the first matching one wins; for
		// example, a ConnectException from a closed port gives HTTP_CONNECT_FAILED.
		for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause())
		{
			if (cause instanceof UnknownHostException)
				return ERRORID.NETWORK_ERROR;
			if (cause instanceof ConnectException || cause instanceof SocketTimeoutException)
				return ERRORID.HTTP_CONNECT_FAILED;
			if (cause instanceof SSLException)
				return ERRORID.CERTIFICATEERROR;
		}
		// A client failure with no cause, or with none of the causes above, gives HTTPERROR.
		return ERRORID.HTTPERROR;
	}
}
