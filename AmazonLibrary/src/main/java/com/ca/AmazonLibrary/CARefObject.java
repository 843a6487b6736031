package com.ca.AmazonLibrary;

/**
 * Holds a value that a method fills in for its caller.
 */
public class CARefObject<T>
{
	public T argvalue;
}
