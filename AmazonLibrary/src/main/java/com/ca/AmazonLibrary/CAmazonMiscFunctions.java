/*
 * Creates, lists, validates and probes S3 buckets through the S3 client set up from a
 * CAmazonS3PlugInConfig, and applies object-lock retention when a bucket is created. The
 * constructor copies the bucket, region, vendor id and retention settings from the config into
 * fields, and the methods read those fields. Each method wraps its S3 calls in the same catch
 * ladder. Service, client and runtime failures become a CCloudException carrying an ERRORID and
 * the original message. A failed call therefore never returns an error code; the ERRORID results
 * are always NOERROR.
 */
package com.ca.AmazonLibrary;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.CreateBucketRequest;
import com.amazonaws.services.s3.model.DefaultRetention;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.amazonaws.services.s3.model.ObjectLockConfiguration;
import com.amazonaws.services.s3.model.ObjectLockRetentionMode;
import com.amazonaws.services.s3.model.ObjectLockRule;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.SetObjectLockConfigurationRequest;
import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CAmazonMiscFunctions extends CCloudObject   
{
    /**
     * Written as a raw mode string through DefaultRetention.withMode(String) when vendor id is
     * "102" and retention mode is "2"; no ObjectLockRetentionMode constant is used for it.
     */
    public static final String NTNXWORM = "NTNXWORM";

	private Logger amzonLogger = null;
	public CAmazonMiscFunctions(CAmazonS3PlugInConfig config,boolean bUsingWalrus) 
	{
		this.bWalrusS3 = bUsingWalrus;
		Init(config);
		
		this.m_szBucketName = config.getBucket();
		this.m_Region = config.getRegion();
		this.m_vendorId = config.getVendorId();
		// Every method below calls through m_s3Client, so this step must finish before any of them
		// runs.
		this.SetS3Client(config);
		this.m_objLock = config.isObjLock();
		// The retention fields stay null unless the config supplies them. The period arrives as
		// text: "30" becomes 30, and a non-numeric value throws NumberFormatException out of the
		// constructor.
		if(config.getRetMode()!=null)
		m_retMode =  config.getRetMode();
		if(config.getRetPeriod()!=null)
		m_retPeriod =  Integer.valueOf(config.getRetPeriod());
		if(config.getRetUnit()!=null)
		m_retUnit = config.getRetUnit();
		amzonLogger = Logger.getLogger(CAmazonMiscFunctions.class);
	}
	 
	 private String m_Region;
	 private String m_vendorId;
     private boolean m_objLock;
	 
	/**
	 * The codes used in CreateBucket are: mode "0" GOVERNANCE, "1" COMPLIANCE, "2" NTNXWORM
	 * (vendor "102" only); unit "0" days, "1" years.
	 */
	private String m_retMode;
	private Integer m_retPeriod;
	private String m_retUnit;

	
    /**
     * Creates m_szBucketName and, when m_objLock is set, adds a default retention rule after the
     * bucket exists. Returns NOERROR on success or on any 409 response, and throws CCloudException
     * otherwise.
     */
    public ERRORID CreateBucket() throws CCloudException 
	 {
		 ERRORID resultOp =ERRORID.NOERROR;
		 
		 try
		 {

			 CreateBucketRequest obj = null;
			 
			 // For vendor "102" the bucket is always created with object lock off. Lock is turned
			 // on only by the later configuration call.
			 if(m_vendorId.equalsIgnoreCase("102"))
			 {
				 obj = new CreateBucketRequest(this.m_szBucketName).withObjectLockEnabledForBucket(false);
			 }
			 else
			 {
				 obj = new CreateBucketRequest(this.m_szBucketName).withObjectLockEnabledForBucket(m_objLock);
			 }
			 // The region is left unset only for us-east-1, compared case-insensitively, so
			 // "US-EAST-1" also skips it.
			 if(!m_Region.equalsIgnoreCase("us-east-1")) 
			 {
				 obj.setRegion(m_Region);
			 }
			 
			 this.m_s3Client.createBucket(obj);
			 if(m_objLock)
			 {
			 DefaultRetention dR = null;
			 String nm_retMode = null;
			 if(m_vendorId.equalsIgnoreCase("102"))
			 {
				 // Versioning is enabled before the lock configuration call, and only on this
				 // vendor "102" COMPLIANCE path. Mode "2" makes no versioning call.
				 if(m_retMode.equals("1"))
					{
					 nm_retMode = ObjectLockRetentionMode.COMPLIANCE.name();
				 	 BucketVersioningConfiguration config = new BucketVersioningConfiguration("Enabled");
				 
					 SetBucketVersioningConfigurationRequest versioning = new SetBucketVersioningConfigurationRequest(m_szBucketName, config);
					 	m_s3Client.setBucketVersioningConfiguration(versioning);

					 dR = new DefaultRetention().withMode(ObjectLockRetentionMode.COMPLIANCE);
					}
				 else if (m_retMode.equals("2"))
				 {
					 nm_retMode = NTNXWORM;
					 dR = new DefaultRetention().withMode(nm_retMode);
				 }
			 }
			 else
			 {
				 ObjectLockRetentionMode retMode =null;
				 // For other vendors, "0" maps to GOVERNANCE and "1" to COMPLIANCE.
				 if(m_retMode.equals("0"))
					 retMode = ObjectLockRetentionMode.GOVERNANCE;
				 else if(m_retMode.equals("1"))
					 retMode = ObjectLockRetentionMode.COMPLIANCE;
				 
				 dR = new DefaultRetention().withMode(retMode);
				 nm_retMode = retMode.name();
			 }
			  
			 // Unit "0" sets days and "1" sets years; for example, unit "1" with period 7 gives a
			 // seven-year default retention. Any other unit sets neither.
			 if(m_retUnit.equals("0"))
				 dR.setDays(m_retPeriod);
			 else if (m_retUnit.equals("1"))
				 dR.setYears(m_retPeriod);
			 // A single request enables object lock and attaches the default retention rule to the
			 // bucket.
			 SetObjectLockConfigurationRequest req = new SetObjectLockConfigurationRequest()
					    .withObjectLockConfiguration(
					        new ObjectLockConfiguration()
					            .withObjectLockEnabled("Enabled")
					            .withRule(new ObjectLockRule().withDefaultRetention(dR)))
					    .withBucketName(this.m_szBucketName);
			 
			m_s3Client.setObjectLockConfiguration(req);
			 // The log prints "Years" for any unit other than "0", even when neither days nor
			 // years were set.
			 logger.debug(String.format("Object Lock is enabled with Retention Mode : %s, Retention Unit : %s, Retention Period : %s", nm_retMode, m_retUnit.equals("0")?"Days" : "Years", m_retPeriod));
			 }
			 amzonLogger.debug("Bucket Created successfully"+m_szBucketName);
		 }
		 catch(AmazonS3Exception ex)
		 {
			 // This catch covers the whole try, including the versioning and lock calls. A 409
			 // from any of them is logged and reported as NOERROR, and the remaining steps are
			 // skipped.
			 if(ex.getStatusCode() == 409)
			 {
				 logger.debug(ex.getErrorMessage());
				 return ERRORID.NOERROR;
			 }
			 // Other S3 errors are mapped from the S3 error code by GetPlugInError, and the S3
			 // message is copied onto the thrown exception.
			 CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error("Error Code"+ex.getErrorCode()+"Error Message :-"+ex.getMessage());
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		 }
		 catch(AmazonServiceException ex)
		 {
			 // The catches run from subclass to superclass (AmazonS3Exception,
			 // AmazonServiceException, AmazonClientException, RuntimeException); Java rejects a
			 // subclass catch placed after its superclass.
			 CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error("Error Code"+ex.getErrorCode()+"Error Message :-"+ex.getMessage());
				 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
			 throw oException;
		 }
		 catch(AmazonClientException ex)
		 {
			 // Client-side failures with no service response are reported here as HTTPERROR.
			 CCloudException oException = new CCloudException(ex, ERRORID.HTTPERROR);
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error(ex.getMessage());
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		 }
		 catch(RuntimeException ex)
		 {
			 // Any other runtime failure becomes UNKNOWN_ERROR and is logged only at debug level.
			 CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.debug(oException.ErrorValue.ErrorMsg);

			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
			 throw oException;

		 }
		 
		 return resultOp;
	 }
	 	
	/**
	 * Fills listBucket.argvalue with one CAS3Bucket per owned bucket whose name passes
	 * validateBucketName. Returns NOERROR or throws CCloudException.
	 */
	public ERRORID ListBuckets(CARefObject<CAS3Bucket[]> listBucket) throws CCloudException 
	{
		ERRORID returnValue = ERRORID.NOERROR;

		try
		{
			// S3 ListBuckets returns the buckets owned by the authenticated account; names that
			// fail validation are dropped, not reported.
			List<Bucket> listRes= m_s3Client.listBuckets();
			  int validBucketSize=0;
			   List<String> szBuketList = new ArrayList<String>();
			  for (int i=0; i< listRes.size();i++)
			  {
				  if(this.validateBucketName(listRes.get(i).getName()))
				  {
					  szBuketList .add(listRes.get(i).getName());
				  }
			  }
			 
				// The array is sized to the filtered count, so an account with no valid names gets
				// a zero-length array, not null.
				listBucket.argvalue = new CAS3Bucket[szBuketList.size()];
				for (int j=0; j< szBuketList.size();j++)
				{
					listBucket.argvalue[j] = new CAS3Bucket();
					listBucket.argvalue[j].bucketName = szBuketList.get(j);  
					amzonLogger.debug("Valid Bucket Name"+listBucket.argvalue[j].bucketName);
				}
		}
		catch(AmazonS3Exception ex)
		{
			 CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error("Error Code"+ex.getErrorCode()+"Error Message :-"+ex.getMessage());
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		}
		catch(AmazonServiceException ex)
		{
			 CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error("Error Code"+ex.getErrorCode()+"Error Message :-"+ex.getMessage());
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		}
		catch(AmazonClientException ex)
		{
			 // Unlike CreateBucket, client failures here are classified by the
			 // GetPlugInError(exception) overload instead of a fixed HTTPERROR.
			 CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex));
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error(ex.getMessage());
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		}
		catch(RuntimeException ex)
		{
			 CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.debug(oException.ErrorValue.ErrorMsg);
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		}
		return returnValue;
	}
	
	/**
	 * Applies the rules in order, and the first rule that fails logs its reason and returns false.
	 * For example, "My_b" fails on uppercase, "ab" fails on length, and "a.-b" fails on the
	 * dash-period rule. Null returns false without logging.
	 */
	public boolean validateBucketName(String bucketName) {
        if (bucketName == null) {
            return false;
        }

        // Can't contain uppercase characters
        if (!bucketName.toLowerCase().equals(bucketName)) {
        	amzonLogger.error("Bucket name should not contain uppercase characters");
        	return false;
        }

        // Can't contain underscores
        if (bucketName.contains("_")) {
        	amzonLogger.error("Bucket name should not contain '_'");
            return false;
        }

        // Must be between 3 and 63 characters long
        if ((bucketName.length() < 3 || bucketName.length() > 63)) {
        	amzonLogger.error("Bucket name should be between 3 and 63 characters long");
            return false;
        }

        // Must not end with a dash
        if (bucketName.endsWith("-")) {
        	amzonLogger.error("Bucket name should not end with '-'");
        	return false;
        }
        
        // Cannot contain two, adjacent periods
        if (bucketName.contains("..")) {
        	amzonLogger.error("Bucket name should not contain two adjacent periods");
            return false;
        }

        // Cannot contain dashes next to periods
        if (bucketName.contains("-.") || bucketName.contains(".-")) {
        	amzonLogger.error("Bucket name should not contain dashes next to periods");
            return false;
        }

        return true;
} 
	 /**
	  * Returns true only when the account-owner call returns a non-null owner. A null owner yields
	  * false with no exception, and failures throw CCloudException.
	  */
	 public Boolean CheckConnectivity() throws CCloudException
	 {
		 Boolean resultOp = false;
		 try 
		 {
			 Owner own = this.m_s3Client.getS3AccountOwner();
			 if(own!=null)
			 {
			 amzonLogger.info("Account Owner"+ own.getDisplayName()); 
			 resultOp = true;
			 }
		 }
		 catch(AmazonS3Exception ex)
		 {
			 CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error("Error Code"+ex.getErrorCode()+"Error Message :-"+ex.getMessage());
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		 }
		 catch(AmazonServiceException ex)
		 {
			 CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error("Error Code"+ex.getErrorCode()+"Error Message :-"+ex.getMessage());
				 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
			 throw oException;
		 }
		 catch(AmazonClientException ex)
		 {
			 CCloudException oException = new CCloudException(ex, ERRORID.HTTPERROR);
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error(ex.getMessage());
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		 }
		 catch(RuntimeException ex)
		 {
			 CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.debug(oException.ErrorValue.ErrorMsg);

			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
			 throw oException;

		 }
		 return resultOp;
	 }
	/**
	 * Returns true when the bucket's object lock configuration reports "Enabled", in any case. A
	 * lookup that S3 rejects, for example a bucket with no lock configuration, is thrown as
	 * CCloudException.
	 */
	public boolean checkObjectLock(String bucketName) throws CCloudException 
	{
		Boolean isObjectLock =false;

		try
		{
			  GetObjectLockConfigurationRequest objectLockConfigRequest = new GetObjectLockConfigurationRequest().withBucketName(bucketName); 
			  GetObjectLockConfigurationResult objectLockConfigResult = m_s3Client.getObjectLockConfiguration(objectLockConfigRequest); 
			  // If the result carries no configuration or no enabled value, the resulting
			  // NullPointerException reaches the RuntimeException catch and is thrown as
			  // UNKNOWN_ERROR.
			  if (objectLockConfigResult.getObjectLockConfiguration().getObjectLockEnabled().equalsIgnoreCase("Enabled")) 
			  { 
				  isObjectLock = true; 
			  }
		}
		catch(AmazonS3Exception ex)
		{
			 CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error("Error Code"+ex.getErrorCode()+"Error Message :-"+ex.getMessage());
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		}
		catch(AmazonServiceException ex)
		{
			 CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error("Error Code"+ex.getErrorCode()+"Error Message :-"+ex.getMessage());
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		}
		catch(AmazonClientException ex)
		{
			 CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex));
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.error(ex.getMessage());
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		}
		catch(RuntimeException ex)
		{
			 CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
			 oException.ErrorValue.ErrorMsg = ex.getMessage();
			 amzonLogger.debug(oException.ErrorValue.ErrorMsg);
			 amzonLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));

			 throw oException;
		}
		// Reached only without an exception; false means the enabled value was present but not
		// "Enabled".
		return isObjectLock;
	}
}
