package com.ca.AmazonLibrary;

/**
 * Client settings shared by every CCloudObject. They are not final: Init clears
 * SET_PATH_STYLE_VALUE for amazonaws.com endpoints, and a caller may set the others before it
 * creates its objects.
 */
public class CAS3Constants
{
	// Retries of the SDK and of the library's own retry loops.
	public static int RETRY_COUNT_VALUE = 3;
	// Minutes; CCloudObject multiplies it by the retry count.
	public static int RETRY_SLEEP_TIME_VALUE = 1;
	// Milliseconds.
	public static int SOCKET_TIMEOUT_VALUE = 50000;
	public static boolean SET_PATH_STYLE_VALUE = true;
	public static boolean SIGNER_OVERRIDE = true;
	public static String SIGNERTYE_OVERRIDE_VALUE = "S3SignerType";
	// User-agent prefix used when the jar's build number cannot be read.
	public static String APN_VALUE = "APN/1.0";
}
