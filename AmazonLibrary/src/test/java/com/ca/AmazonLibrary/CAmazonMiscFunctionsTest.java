/*
 * Checks CAmazonMiscFunctions against the stub S3 server: bucket creation with and without object
 * lock, bucket listing, the name rules, connectivity and object-lock lookup. Buckets get fresh
 * names from StubTestBase, so every test shares one server without collisions. After each library
 * call, the test reads the server's state back with plain HTTP to see what the library actually
 * sent.
 */
package com.ca.AmazonLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.CACloudPluginInterface.ERRORID;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CAmazonMiscFunctionsTest extends StubTestBase
{
	@Test
	public void createBucketMakesItAndAgainIsNoError() throws Exception
	{
		String bucket = newBucket("create");
		CAmazonMiscFunctions misc = new CAmazonMiscFunctions(config(bucket), false);
		assertEquals(ERRORID.NOERROR, misc.CreateBucket());
		assertTrue(exists("/" + bucket));
		// The stub answers the second PUT with BucketAlreadyOwnedByYou, so NOERROR here shows that
		// the library accepts a bucket it already owns.
		assertEquals(ERRORID.NOERROR, misc.CreateBucket());
	}

	@Test
	public void createBucketWithObjectLockSetsDefaultRetention() throws Exception
	{
		String bucket = newBucket("lock");
		// Vendor id 100 with mode "0", period "1" and unit "0" should produce a GOVERNANCE rule of
		// 1 day, which the next lines read back.
		CAmazonMiscFunctions misc = new CAmazonMiscFunctions(lockConfig(bucket, "100", "0", "1", "0"), false);
		assertEquals(ERRORID.NOERROR, misc.CreateBucket());
		assertTrue(misc.checkObjectLock(bucket));
		assertTrue(http("GET", "/" + bucket + "?object-lock", null).contains("<Mode>GOVERNANCE</Mode><Days>1</Days>"));

		String vendorBucket = newBucket("vendor");
		// Vendor id 102 with mode "1", period "2" and unit "1" should leave versioning Enabled and
		// a COMPLIANCE rule of 2 years.
		assertEquals(ERRORID.NOERROR, new CAmazonMiscFunctions(lockConfig(vendorBucket, "102", "1", "2", "1"), false).CreateBucket());
		assertTrue(http("GET", "/" + vendorBucket + "?versioning", null).contains("<Status>Enabled</Status>"));
		assertTrue(http("GET", "/" + vendorBucket + "?object-lock", null).contains("<Mode>COMPLIANCE</Mode><Years>2</Years>"));
	}

	@Test
	public void listBucketsLeavesOutInvalidNames() throws Exception
	{
		String valid = bucket("listed", false);
		// This name breaks the library's rules (upper case and an underscore), but plain HTTP
		// bypasses them, and the stub lists every bucket, so ListBuckets has to filter it out
		// itself.
		http("PUT", "/Not_Valid", null);
		CARefObject<CAS3Bucket[]> listBucket = new CARefObject<CAS3Bucket[]>();
		assertEquals(ERRORID.NOERROR, new CAmazonMiscFunctions(config(valid), false).ListBuckets(listBucket));
		List<String> names = new ArrayList<String>();
		for (CAS3Bucket each : listBucket.argvalue)
			names.add(each.bucketName);
		assertTrue(names.contains(valid));
		assertFalse(names.contains("Not_Valid"));
	}

	@Test
	public void validateBucketNameAppliesEachRule() throws Exception
	{
		CAmazonMiscFunctions misc = new CAmazonMiscFunctions(config("any"), false);
		// A 64-character name, one over S3's 63-character maximum.
		String tooLong = new String(new char[64]).replace('\0', 'a');
		// Each name breaks one rule: null, upper case, underscore, too short (2 characters), too
		// long, ending in a dash, two dots in a row, and a dash next to a dot on either side.
		for (String name : new String[] { null, "Upper", "under_score", "ab", tooLong, "dash-", "two..dots", "dash-.dot", "dot.-dash" })
			assertFalse(name, misc.validateBucketName(name));
		assertTrue(misc.validateBucketName("valid.bucket-1"));
	}

	@Test
	public void checkConnectivityAndClientErrors() throws Exception
	{
		assertTrue(new CAmazonMiscFunctions(config("any"), false).CheckConnectivity());

		int closedPort;
		// Port 0 binds a free port, which is then closed, so the later connection finds nothing
		// listening there.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		CAmazonS3PlugInConfig closed = config("any");
		closed.setVendorURL("http://127.0.0.1:" + closedPort);
		final CAmazonMiscFunctions misc = new CAmazonMiscFunctions(closed, false);
		// CheckConnectivity reports the refused connection as the generic HTTPERROR.
		assertEquals(ERRORID.HTTPERROR, errorOf(() -> misc.CheckConnectivity()));
		// ListBuckets maps client failures by their cause.
		assertEquals(ERRORID.HTTP_CONNECT_FAILED, errorOf(() -> misc.ListBuckets(new CARefObject<CAS3Bucket[]>())));
	}

	@Test
	public void checkObjectLockReadsTheBucketsConfiguration() throws Exception
	{
		String locked = newBucket("locked");
		// The object-lock header at creation makes the stub record lock as Enabled, with no
		// default rule.
		http("PUT", "/" + locked, null, "x-amz-bucket-object-lock-enabled", "true");
		final CAmazonMiscFunctions misc = new CAmazonMiscFunctions(config(locked), false);
		assertTrue(misc.checkObjectLock(locked));
		final String plain = bucket("unlocked", false);
		// A bucket without lock throws instead of returning false: the stub's
		// ObjectLockConfigurationNotFoundError maps to PROPERTY_NOT_FOUND.
		assertEquals(ERRORID.PROPERTY_NOT_FOUND, errorOf(() -> misc.checkObjectLock(plain)));
	}
}
