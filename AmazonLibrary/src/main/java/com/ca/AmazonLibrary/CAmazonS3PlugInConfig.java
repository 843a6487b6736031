/*
 * Holds the connection, proxy, credential, storage and object-lock retention settings that
 * CAmazonMiscFunctions reads in its constructor. Every accessor is synchronized on the instance,
 * so a value set on one thread is seen by a getter on another. The class and its accessors are
 * package-private, so only code in com.ca.AmazonLibrary can use them.
 */
package com.ca.AmazonLibrary;

import com.amazonaws.Protocol;
import com.amazonaws.services.s3.model.StorageClass;

public class CAmazonS3PlugInConfig 
{
	 String sz_BuckteName;
	 String sz_VendorURL;
	 String sz_ProxyDomain;
	 String sz_ProxyUsername;
	 String sz_ProxyPassword;
	 String sz_ProxyHost;
	 int ProxyPort;
	 String sz_UserName;
	 String sz_Password;
	 int MaxErrorRetry;
	 String amzRegion;
	 StorageClass stgClass;
	 Protocol protocol;
	 boolean bDontCreateBucket=false;
	 boolean bDontSearchBucket=false;
	 /**
	  * objLock defaults to false. The retention fields and vendorId stay null until set, and
	  * CAmazonMiscFunctions copies the retention values only when they are non-null.
	  */
	 boolean objLock =false;
	 String retMode;
	 /**
	  * Kept as text and parsed to an Integer by CAmazonMiscFunctions; "0" or "1" in retUnit
	  * selects days or years.
	  */
	 String retPeriod;
	 String retUnit;
	 String vendorId;
	 
	public CAmazonS3PlugInConfig() 
	{
		sz_BuckteName="";
		sz_VendorURL="";
		sz_ProxyDomain="";
		sz_ProxyUsername="";
		sz_ProxyPassword="";
		sz_ProxyHost="";
		ProxyPort=0;
		sz_UserName="";
		sz_Password="";
		MaxErrorRetry = 0;
		// These defaults apply until a setter runs: empty strings, zero port and retries,
		// us-east-1, Standard storage and HTTP.
		this.amzRegion ="us-east-1";
		this.stgClass = StorageClass.Standard;
		this.protocol = Protocol.HTTP;
	}
	synchronized boolean isObjLock() {
		return objLock;
	}
	synchronized void setObjLock(boolean objLock) {
		this.objLock = objLock;
	}
	
	synchronized String getRetMode() {
		return retMode;
	}
	synchronized void setRetMode(String retMode) {
		this.retMode = retMode;
	}
	synchronized String getRetPeriod() {
		return retPeriod;
	}
	synchronized void setRetPeriod(String retPeriod) {
		this.retPeriod = retPeriod;
	}
	synchronized String getRetUnit() {
		return retUnit;
	}
	synchronized void setRetUnit(String retUnit) {
		this.retUnit = retUnit;
	}
	synchronized int getMaxErrorRetry() {
		return MaxErrorRetry;
	}
	synchronized void setMaxErrorRetry(int Maxtry) {
		MaxErrorRetry = Maxtry;
	}
	synchronized String getRegion() 
	{
		return amzRegion;
	}
	synchronized void setRegion(String region) 
	{
		amzRegion = region;
	}
		//storageClass
	synchronized StorageClass getRRS() 
	{
		return stgClass;
	}
	synchronized void setRRS(StorageClass storageClass) 
	{
		stgClass = storageClass;
	}
	
	synchronized String getBucket() 
	{
		return sz_BuckteName;
	}
	synchronized void setBucket(String BuckteName) 
	{
		// Setters that copy through new String throw NullPointerException on a null argument, so
		// callers must pass non-null values.
		sz_BuckteName = new String(BuckteName);
	}
	
	synchronized String getProxyHost() 
	{
		return sz_ProxyHost;
	}
	synchronized void setProxyHost(String ProxyHost) 
	{
		sz_ProxyHost = new String(ProxyHost);
	}
	
	synchronized String getVendorURL() 
	{
		return sz_VendorURL;
	}
	synchronized void setVendorURL(String VendorURL) 
	{
		sz_VendorURL = new String(VendorURL);
	}
	
	synchronized void setProxyDomain(String ProxyDomain) 
	{
		sz_ProxyDomain = new String(ProxyDomain);
	}
	synchronized void  setProxyUsername(String ProxyUsername) 
	{
		sz_ProxyUsername = new String(ProxyUsername);
	}
	synchronized void  setProxyPassword(String ProxyPassword) 
	{
		sz_ProxyPassword = new String(ProxyPassword);
	}
	synchronized void setProxyPort(int ProxyPrt) 
	{
		ProxyPort = ProxyPrt;
	}
	synchronized void setUserName(String UserName) 
	{
		sz_UserName = new String(UserName);
	}
	synchronized void SetPassword(String szPassword) 
	{
		// Unlike the other string setters, this keeps the given reference without copying it and
		// accepts null.
		sz_Password = szPassword;
	}
	synchronized String getProxyDomain() 
	{
		return sz_ProxyDomain;
	}
	
	synchronized String getProxyUsername() 
	{
		return sz_ProxyUsername;
	}
	
	synchronized String getProxyPassword() 
	{
		return sz_ProxyPassword;
	}
	
	synchronized int getProxyPort() 
	{
		return ProxyPort;
	}
	
	synchronized String getUserName() 
	{
		return sz_UserName;
	}
	
	synchronized String getPassword() 
	{
		return sz_Password;
	}
	synchronized String getVendorId() {
		return vendorId;
	}
	synchronized void setVendorId(String vendorId) {
		// Must be set before CreateBucket runs, because CreateBucket compares vendorId without a
		// null check.
		this.vendorId = new String(vendorId);
	}
	
}
