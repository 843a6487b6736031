/*
 * Shared helpers for the library tests. config and lockConfig build plug-in settings that point at
 * the stub; http sends raw requests; bucket, put and exists wrap http for setup and checks; and
 * errorOf pulls the ERRORID out of a failing call. The static fields live for the whole JVM, so
 * later test classes reuse the endpoint, and bucketCount keeps bucket names unique across classes.
 */
package com.ca.AmazonLibrary;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;

import s3stub.S3StubServer;

/**
 * Starts the S3 stand-in of stubs/ once on a free loopback port; the tests reach it through the
 * library's own classes, and set up or look at its state with plain HTTP requests.
 */
public abstract class StubTestBase
{
	static String endpoint;
	private static int bucketCount;

	@BeforeClass
	public static void startStub() throws IOException
	{
		// A zero sleep stops the library's retry loops from waiting (minutes multiplied by the
		// retry count) whenever a test makes a request fail.
		CAS3Constants.RETRY_SLEEP_TIME_VALUE = 0;
		// @BeforeClass runs once per test class, so this check keeps later classes on the first
		// server and its buckets.
		if (endpoint == null)
			endpoint = "http://127.0.0.1:" + S3StubServer.start(0).getAddress().getPort();
	}

	/** A bucket name that no other test uses. */
	static String newBucket(String purpose)
	{
		// For example, the third call in the run, newBucket("create"), gives "create-3".
		return purpose + "-" + (++bucketCount);
	}

	static CAmazonS3PlugInConfig config(String bucket)
	{
		CAmazonS3PlugInConfig config = new CAmazonS3PlugInConfig();
		config.setBucket(bucket);
		config.setVendorURL(endpoint);
		config.setUserName("test");
		config.SetPassword("test");
		// Vendor id "100" is the default here; lockConfig may replace it, for example with "102".
		config.setVendorId("100");
		return config;
	}

	static CAmazonS3PlugInConfig lockConfig(String bucket, String vendorId, String mode, String period, String unit)
	{
		CAmazonS3PlugInConfig config = config(bucket);
		config.setVendorId(vendorId);
		config.setObjLock(true);
		config.setRetMode(mode);
		config.setRetPeriod(period);
		config.setRetUnit(unit);
		return config;
	}

	/** A request straight to the stand-in: returns the status, then the body. */
	static String http(String method, String path, String body, String... headers) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + path).openConnection();
		connection.setRequestMethod(method);
		// Headers come as flat name and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < headers.length; i += 2)
			connection.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null)
		{
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		// Statuses from 400 upward are read from the error stream, because getInputStream throws
		// on them; getErrorStream may return null, which is read as an empty body.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		// With \A as the delimiter, next() returns the whole body as one token.
		Scanner reply = new Scanner(in == null ? new java.io.ByteArrayInputStream(new byte[0]) : in, "UTF-8").useDelimiter("\\A");
		// For example, "200" for an empty reply or "404 <?xml..." for an error, so callers test
		// the result with startsWith.
		return status + (reply.hasNext() ? " " + reply.next() : "");
	}

	static String bucket(String purpose, boolean versioned) throws IOException
	{
		String bucket = newBucket(purpose);
		http("PUT", "/" + bucket, null);
		if (versioned)
			http("PUT", "/" + bucket + "?versioning", "<VersioningConfiguration><Status>Enabled</Status></VersioningConfiguration>");
		return bucket;
	}

	static void put(String bucket, String key, String... headers) throws IOException
	{
		assertTrue(http("PUT", "/" + bucket + "/" + key, key, headers).startsWith("200"));
	}

	static boolean exists(String path) throws IOException
	{
		return http("HEAD", path, null).startsWith("200");
	}

	static ERRORID errorOf(ThrowingRunnable call)
	{
		// Fails the test unless the call throws CCloudException, and returns its ERRORID for
		// comparison.
		return assertThrows(CCloudException.class, call).ErrorValue.ErrorID;
	}
}
