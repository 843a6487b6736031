/*
 * Checks that a CCloudObject built from a key and a config has an S3 client after Init and then
 * SetS3Client.
 */
package com.ca.AmazonLibrary;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class CCloudObjectTest extends StubTestBase
{
	@Test
	public void anObjectMadeFromANameAndConfigSetsUpItsClient() throws Exception
	{
		CAmazonS3PlugInConfig config = config("any");
		CCloudObject object = new CCloudObject("key", config);
		object.Init(config);
		object.SetS3Client(config);
		assertNotNull(object.m_s3Client);
	}
}
