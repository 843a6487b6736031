/*
 * Holds one bucket's name; ListBuckets fills an array of them.
 */
package com.ca.AmazonLibrary;

public class CAS3Bucket
{
	public String bucketName;
}
