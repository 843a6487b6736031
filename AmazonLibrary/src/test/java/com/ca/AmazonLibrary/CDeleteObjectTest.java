/*
 * Exercises the delete paths of CDeleteObject against the stub server: the current object, every
 * version of a key by name, a batch of keys, and an empty bucket. Each test prepares the server's
 * state with raw HTTP. The version listing then shows what each delete removed and what it left
 * behind, such as delete markers and versions under retention.
 */
package com.ca.AmazonLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.CACloudPluginInterface.ERRORID;

import org.junit.Test;

public class CDeleteObjectTest extends StubTestBase
{
	@Test
	public void deleteObjectRemovesTheKeyOrLeavesADeleteMarker() throws Exception
	{
		String bucket = bucket("current", false);
		put(bucket, "key");
		new CDeleteObject("key", bucket, config(bucket), false).DeleteObject();
		// On an unversioned bucket the key is removed outright.
		assertFalse(exists("/" + bucket + "/key"));

		String versioned = bucket("current-versions", true);
		put(versioned, "key");
		new CDeleteObject("key", versioned, config(versioned), false).DeleteObject();
		// On a versioned bucket the delete adds a marker, so HEAD fails while the listing still
		// holds the old version.
		assertFalse(exists("/" + versioned + "/key"));
		String versions = http("GET", "/" + versioned + "?versions", null);
		assertTrue(versions.contains("<DeleteMarker>") && versions.contains("<Version>"));
	}

	@Test
	public void deleteObjectByNameKeepsVersionsWithinRetention() throws Exception
	{
		String bucket = bucket("named", false);
		put(bucket, "key");
		assertTrue(new CDeleteObject(bucket, config(bucket), false).DeleteObject("key"));
		assertFalse(exists("/" + bucket + "/key"));

		String locked = newBucket("retained");
		http("PUT", "/" + locked, null, "x-amz-bucket-object-lock-enabled", "true");
		// Two versions of "old": the first has a retention date in the past, the second has one
		// far in the future.
		put(locked, "old", retainUntil("2020-01-01T00:00:00Z"));
		put(locked, "old", retainUntil("2999-01-01T00:00:00Z"));
		// Another key with the same prefix, and a version stored without retention under a marker.
		put(locked, "older");
		put(locked, "bare");
		// Deleting without a version id on this lock-enabled, and therefore versioned, bucket puts
		// a marker over the unretained version of "bare".
		http("DELETE", "/" + locked + "/bare", null);
		CDeleteObject delete = new CDeleteObject(locked, config(locked), false);
		// Removes the expired version of "old", keeps the retained one, and returns true.
		assertTrue(delete.DeleteObject("old"));
		// Returns false this time, since the only version left is still under retention.
		assertFalse(delete.DeleteObject("old"));
		// Removes the stored version of "bare" but keeps its marker, as the assertions below
		// check.
		assertTrue(delete.DeleteObject("bare"));
		String versions = http("GET", "/" + locked + "?versions", null);
		// The number of split pieces minus one counts the occurrences of <Key>old</Key>; exactly
		// one version is left, and "older", which shares the prefix, is untouched.
		assertEquals(1, versions.split("<Key>old</Key>", -1).length - 1);
		assertTrue(versions.contains("<Key>older</Key>") && versions.contains("<DeleteMarker><Key>bare</Key>"));
		assertFalse(versions.contains("<Version><Key>bare</Key>"));

		// Without object lock no version is retained.
		String unlocked = bucket("unlocked", true);
		// Two puts give two versions; with no lock, every one of them is deleted, so the key no
		// longer appears in the listing.
		put(unlocked, "key");
		put(unlocked, "key");
		assertTrue(new CDeleteObject(unlocked, config(unlocked), false).DeleteObject("key"));
		assertFalse(http("GET", "/" + unlocked + "?versions", null).contains("<Key>key</Key>"));
	}

	private static String[] retainUntil(String date)
	{
		// Header name and value pairs, in the flat order in which StubTestBase.http reads them two
		// at a time.
		return new String[] { "x-amz-object-lock-mode", "GOVERNANCE", "x-amz-object-lock-retain-until-date", date };
	}

	@Test
	public void deleteObjectsRemovesTheListedKeys() throws Exception
	{
		String bucket = bucket("many", false);
		for (String key : new String[] { "a", "b", "c" })
			put(bucket, key);
		new CDeleteObject(bucket, config(bucket), false).DeleteObject(new String[] { "a", "b" });
		assertFalse(exists("/" + bucket + "/a") || exists("/" + bucket + "/b"));
		assertTrue(exists("/" + bucket + "/c"));

		// A batch delete with an empty bucket name is rejected with INVALID_BUKET_NAME.
		CDeleteObject noBucket = new CDeleteObject("", config(bucket), false);
		assertEquals(ERRORID.INVALID_BUKET_NAME, errorOf(() -> noBucket.DeleteObject(new String[] { "c" })));
	}

	@Test
	public void deleteBucketOnlyWhenEmpty() throws Exception
	{
		String bucket = bucket("full", false);
		put(bucket, "key");
		CDeleteObject delete = new CDeleteObject(config(bucket), false);
		// The stub's BucketNotEmpty reaches the caller as OBJECTPRESENT; once the bucket is empty
		// the delete succeeds, and a second attempt gives BUCKET_NOT_EXISTED.
		assertEquals(ERRORID.OBJECTPRESENT, errorOf(() -> delete.DeleteBucket(bucket)));
		http("DELETE", "/" + bucket + "/key", null);
		delete.DeleteBucket(bucket);
		assertFalse(exists("/" + bucket));
		assertEquals(ERRORID.BUCKET_NOT_EXISTED, errorOf(() -> delete.DeleteBucket(bucket)));
	}
}
