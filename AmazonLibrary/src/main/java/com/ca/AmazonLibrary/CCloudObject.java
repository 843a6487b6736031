/*
 * Base class for objects stored in an S3-compatible cloud bucket: it holds the object and bucket
 * names, a ClientConfiguration and the AmazonS3 client that subclasses use for their requests.
 * Init must run before SetS3Client, because Init fills amz_Config (proxy, protocol, timeouts,
 * retries, signer, user agent) and may clear the shared path-style flag that SetS3Client reads
 * when it builds the client. CheckRetryCondition gives subclasses a linear sleep between their own
 * retries. The object operations here only throw NOT_IMPLEMENTED, so each subclass overrides the
 * ones it supports.
 */
package com.ca.AmazonLibrary;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.StorageClass;
import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.JMetaDataList;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.util.TreeMap;
import java.util.jar.JarInputStream;

import org.apache.log4j.Logger;

public class CCloudObject
{
	protected Logger logger;
	
	public void SetLogger()
	{	
	}
	protected  String m_szObjName;
	protected  String m_szBucketName;
	/**
	 * Copied from config.getRRS() by Init and by the name-and-config constructor; it stays null
	 * after the other constructors until Init runs.
	 */
	StorageClass m_StorageClss;
	/**
	 * Each instance gets its own ClientConfiguration; Init fills it and SetS3Client hands it to
	 * the client builder, so changes made after SetS3Client have no effect on the built client.
	 */
	protected ClientConfiguration amz_Config = new ClientConfiguration();		
	/**
	 * Stays null until SetS3Client runs; any request made before that fails with a
	 * NullPointerException.
	 */
	protected AmazonS3 m_s3Client = null;
	protected boolean bWalrusS3;
	S3ClientOptions s3ClientOptions;
	
	/**
	 * The constant is in minutes and is converted to milliseconds, so a value of 2 gives 2*60*1000
	 * = 120000 ms per retry step.
	 */
	final long RETRY_SLEEP_TIME =  (CAS3Constants.RETRY_SLEEP_TIME_VALUE)*60*1000;
	protected boolean isMultiPartSupported;

	public CCloudObject() {
		this(false);
	}	
	
	/**
	 * Sets only names and flags; no client exists until Init and SetS3Client are called.
	 */
	public CCloudObject(boolean isMultiPartSupported) {
		bWalrusS3 = false;
		m_szObjName = "";
		m_szBucketName = "";
		m_s3Client = null;
		this.isMultiPartSupported = isMultiPartSupported;
		logger = Logger.getLogger(CCloudObject.class);
	}
	
	/**
	 * Builds the client from the user name and password as static credentials, the vendor URL and
	 * amzRegion as the endpoint, and amz_Config. Call it after Init, since Init may turn
	 * path-style access off for amazonaws.com endpoints.
	 */
	protected void SetS3Client(CAmazonS3PlugInConfig Config )
	{
		logger.info(" Is path style enabled : "+ CAS3Constants.SET_PATH_STYLE_VALUE);
		 BasicAWSCredentials awsCreds = new BasicAWSCredentials(Config.getUserName(), Config.getPassword());


		   m_s3Client= AmazonS3ClientBuilder.standard()
												.withCredentials(new AWSStaticCredentialsProvider(awsCreds))
												.withClientConfiguration(amz_Config)
												.withPathStyleAccessEnabled(CAS3Constants.SET_PATH_STYLE_VALUE)
												.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(Config.getVendorURL(), Config.amzRegion))
												.build(); 
	}
	

	/**
	 * Unlike the other constructors this one does not chain to this(false), so
	 * isMultiPartSupported and bWalrusS3 keep their Java default of false, and no client is built.
	 */
	public CCloudObject(String objName, CAmazonS3PlugInConfig config )
	{
		m_szObjName = objName;
		logger = Logger.getLogger(CCloudObject.class);
        m_szBucketName = new String(config.getBucket());
        m_StorageClss = config.getRRS();
	}
		
	/**
	 * Each proxy string is copied only when it is not null, so ClientConfiguration keeps its own
	 * defaults for unset fields. The proxy port, protocol, socket timeout and SDK retry count are
	 * always set.
	 */
	public void Init(CAmazonS3PlugInConfig Config)
	{
		if(Config.getProxyDomain() != null)
			amz_Config.setProxyDomain(new String(Config.getProxyDomain()));
		if(Config.getProxyHost()  != null)
			amz_Config.setProxyHost(new String(Config.getProxyHost()));
		if(Config.getProxyPassword()  != null)
			amz_Config.setProxyPassword(new String(Config.getProxyPassword()));
		amz_Config.setProxyPort(Config.getProxyPort());
		if(Config.getProxyUsername() != null)
			amz_Config.setProxyUsername( new String(Config.getProxyUsername()));
		// The user agent prefix comes from the jar manifest, or from CAS3Constants.APN_VALUE when
		// that can't be read.
		amz_Config.setUserAgentPrefix(readAPN());
		amz_Config.setProxyWorkstation("");
		m_StorageClss = Config.getRRS();
		amz_Config.setProtocol(Config.protocol);

		logger.debug("Socket Timeout value : "+CAS3Constants.SOCKET_TIMEOUT_VALUE);
		amz_Config.setSocketTimeout(CAS3Constants.SOCKET_TIMEOUT_VALUE);

		logger.debug("Max retry count : "+CAS3Constants.RETRY_COUNT_VALUE);
		// This retry count governs the SDK's own retries inside each request; subclasses may also
		// loop on CAS3Constants.RETRY_COUNT_VALUE, so the two layers multiply.
		amz_Config.setMaxErrorRetry(CAS3Constants.RETRY_COUNT_VALUE);
		String vendorURL = Config.getVendorURL();
		// The signer override is used only for endpoints whose URL doesn't contain
		// "amazonaws.com", that is, for other S3-compatible services.
		if ( CAS3Constants.SIGNER_OVERRIDE && vendorURL.toLowerCase().indexOf("amazonaws.com") < 0 )
		{
			amz_Config.setSignerOverride(CAS3Constants.SIGNERTYE_OVERRIDE_VALUE);
			logger.debug("Adding S3SignerType to ClientConfiguration");
		}
		if ( CAS3Constants.SET_PATH_STYLE_VALUE && vendorURL.toLowerCase().indexOf("amazonaws.com") > 0 )
		{
			// This assigns a static constant, so every client built later in the same process,
			// whatever its endpoint, also sees path-style turned off.
			CAS3Constants.SET_PATH_STYLE_VALUE = false;
			logger.debug("Using Virtual hostedstyle for Amazon S3 cloud");
		}
	}
	/**
	 * The backoff is linear: it sleeps retryCount * RETRY_SLEEP_TIME, so with a 1-minute setting
	 * the third retry waits 180000 ms. It returns true, or false when the sleep is interrupted; the
	 * interrupt is then kept for the caller.
	 */
	public boolean CheckRetryCondition(long retryCount)
	{
		try
		{
			logger.debug("In CheckRetryCount retryCount value is "+ retryCount + " moving thread to sleep state for "+ (retryCount)*RETRY_SLEEP_TIME);
			Thread.sleep((retryCount)*RETRY_SLEEP_TIME);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}
	/**
	 * Finds the jar this class was loaded from, reads its manifest attribute "build-number" and
	 * builds a user agent string from it. Any failure (no jar, no attribute, too few parts, a part
	 * that isn't a number) is logged and the fallback constant is returned.
	 */
	private String readAPN()
	{
		JarInputStream jis = null ;
		try
		{
			jis = new JarInputStream(new FileInputStream(URLDecoder.decode(CCloudObject.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8")));
			String buildNumber = jis.getManifest().getMainAttributes().getValue("build-number");
			
			logger.debug("Build Number : "+buildNumber);
			
			String [] versions = buildNumber.split("\\.");
			String majorVersion = versions[0];
			String minorVersion = versions[1];
			// The fourth part is shifted right by 8, which divides it by 256: a build number
			// "7.0.4455.512" gives 512 >> 8 = 2, so the string ends in "/7.0.2". The third part
			// isn't used.
			String updateVersion = String.valueOf((Integer.valueOf(versions[3]) >> 8));
			
			String apnFromBuild = "APN/1.0 Arcserve UDP/"+majorVersion+"."+minorVersion+"."+updateVersion;
			logger.debug("APN from Build : "+apnFromBuild);
			return apnFromBuild;
		}
		catch(Exception e)
		{
			logger.error("Failed to read APN from build : ",e);
			logger.debug("Old APN is : "+CAS3Constants.APN_VALUE);
		}
		finally
		{
			// The jar stream is closed on both paths; a close failure is only logged and does not
			// change the returned value.
			if(jis != null)
			{
				try
				{
					jis.close();
				}
				catch(Exception e)
				{
					logger.error("Failed to close JarInputStream : ",e);
				}
			}
		}
		return CAS3Constants.APN_VALUE;
	}
	/**
	 * These defaults throw NOT_IMPLEMENTED, so a subclass that does not override an operation
	 * reports it to the caller as unsupported.
	 */
	public void SetObjectProperties(String Key , String Value) throws CCloudException
	{
		throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
	}
	
	public void WriteObject(byte[] buffer, long size  ) throws CCloudException
	{
		throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
	}
	
	public Object GetObjectProperty(String key) throws CCloudException
	{
		throw new CCloudException(ERRORID.NOT_IMPLEMENTED);		
	}
	public void ReadObjectContent(byte[] buffer, long offset,CARefObject<Long>size) throws CCloudException
	{
		throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
	}
	
	public void GetObjectProperties(JMetaDataList properties) throws CCloudException
	{
		throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
	}
	
	public Boolean IsObjectExist(String objHandle) throws CCloudException
	{
		throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
	}
	public  TreeMap <String,JMetaDataList>GetObjectSubList(String objName) throws CCloudException 
	{
		throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
	}
	public Boolean DeleteObject(String objName) throws CCloudException 
	{
		throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
	}

	public void DeleteObject(String[] listObjectNames) throws CCloudException {
	    throw new CCloudException(ERRORID.NOT_IMPLEMENTED);
	}
	
	/**
	 * Left empty, so a subclass with nothing to finish on close does not need to override it.
	 */
	public void closeObject(String objHandle, boolean isWriteSuccess)  throws CCloudException {
	}
}
