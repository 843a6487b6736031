/*
 * Tests CSearchObject against the stub server in three areas. The first is bucket existence,
 * including a bucket owned by another access key and the applying of a config's retention rule.
 * The second is exact-key lookup, which also restores a key hidden by a delete marker. The third
 * is listing objects by their root metadata across several pages.
 */
package com.ca.AmazonLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.JMetaDataList;

import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;

public class CSearchObjectTest extends StubTestBase
{
	@Test
	public void isBucketExistAndItsLockSettings() throws Exception
	{
		String bucket = bucket("exists", false);
		assertEquals(ERRORID.BUCKET_EXISTED, new CSearchObject(bucket, config(bucket), false).IsBucketExist());
		assertEquals(ERRORID.BUCKET_NOT_EXISTED, new CSearchObject("missing", config(bucket), false).IsBucketExist());
		// A null bucket name throws INITALIZATION_ERROR instead of returning a status.
		assertEquals(ERRORID.INITALIZATION_ERROR, errorOf(() -> new CSearchObject(null, config(bucket), false).IsBucketExist()));
		String foreign = newBucket("foreign");
		// This Authorization header makes another-account the owner, so the library's requests
		// under "test" get 403 AccessDenied.
		http("PUT", "/" + foreign, null, "Authorization", "AWS another-account:signature");
		assertEquals(ERRORID.BUCKET_EXISTED_ANOTHER_ACCOUNT, new CSearchObject(foreign, config(foreign), false).IsBucketExist());

		// Vendor 100 with mode "1", period "2" and unit "1": IsBucketExist on an existing bucket
		// also writes this rule, which is read back as COMPLIANCE for 2 years.
		CSearchObject locking = new CSearchObject(bucket, lockConfig(bucket, "100", "1", "2", "1"), false);
		assertEquals(ERRORID.BUCKET_EXISTED, locking.IsBucketExist());
		assertTrue(http("GET", "/" + bucket + "?object-lock", null).contains("<Mode>COMPLIANCE</Mode><Years>2</Years>"));
	}

	@Test
	public void isObjectExistMatchesTheKeyAndRestoresItFromADeleteMarker() throws Exception
	{
		String bucket = bucket("search", true);
		put(bucket, "key-longer");
		CSearchObject search = new CSearchObject(bucket, config(bucket), false);
		// "key" is only a prefix of the stored "key-longer", so it does not match; whole keys are
		// compared.
		assertFalse(search.IsObjectExist("key"));
		assertTrue(search.IsObjectExist("key-longer"));

		put(bucket, "hidden");
		http("DELETE", "/" + bucket + "/hidden", null);
		assertFalse(exists("/" + bucket + "/hidden"));
		// The lookup finds the version under the delete marker and restores it, so a plain V2
		// listing shows the key again.
		assertTrue(search.IsObjectExist("hidden"));
		assertTrue(http("GET", "/" + bucket + "?list-type=2", null).contains("<Key>hidden</Key>"));

		CSearchObject missing = new CSearchObject("missing", config(bucket), false);
		assertEquals(ERRORID.BUCKET_NOT_EXISTED, errorOf(() -> missing.IsObjectExist("key")));
	}

	// A marker that does not advance would list the first page forever.
	@Test(timeout = 60000)
	public void getObjectSubListKeysByRootAcrossPages() throws Exception
	{
		String bucket = bucket("roots", false);
		put(bucket, "a", "x-amz-meta-CA_ROOT", "root-a");
		put(bucket, "b", "x-amz-meta-rootdir", "root-b");
		put(bucket, "c", "x-amz-meta-other", "none");
		put(bucket, "dir/d", "x-amz-meta-ca_root", "below-a-prefix");
		put(bucket, "e", "x-amz-meta-ca_root", "root-e");
		// Two keys per page forces several pages over the five keys; the finally block restores
		// the shared static for other tests.
		CAAmazonUtils.MAX_KEYS_TRANSACTION = 2;
		try
		{
			TreeMap<String, JMetaDataList> roots = new CSearchObject(bucket, config(bucket), false).GetObjectSubList("");
			// Only objects with a ca_root or rootdir entry are listed, keyed by that value in
			// TreeMap order; "c" has neither, and "dir/d" lies below a "/" prefix, so both are
			// left out.
			assertEquals(Arrays.asList("root-a", "root-b", "root-e"), Arrays.asList(roots.keySet().toArray()));
			assertEquals("root-b", roots.get("root-b").metaDataList.get("rootdir"));
		}
		finally
		{
			CAAmazonUtils.MAX_KEYS_TRANSACTION = 1000;
		}
	}

	@Test
	public void getObjectSubListWithCriteriaKeysEachObjectByItsName() throws Exception
	{
		String bucket = bucket("named", false);
		put(bucket, "a", "x-amz-meta-ca_root", "root-a");
		put(bucket, "b", "x-amz-meta-ca_root", "root-b");
		// With a criteria string and two nulls, the map is keyed by object name instead of by root
		// value.
		TreeMap<String, JMetaDataList> list = new CSearchObject(bucket, config(bucket), false).GetObjectSubList("name", null, null);
		assertEquals(Arrays.asList("a", "b"), Arrays.asList(list.keySet().toArray()));
		assertEquals("root-a", list.get("a").metaDataList.get("ca_root"));
	}
}
