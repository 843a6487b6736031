/*
 * Deletes buckets and objects in an S3-compatible store through the client that the base class
 * builds. Each constructor that takes a config calls Init and then SetS3Client in that order.
 * Single-object deletes come in three forms: one retried with linear backoff for the configured
 * names, one that, on a versioned bucket, removes only object versions whose retention has passed,
 * and one batch delete by key. Every method turns SDK errors into CCloudException: service errors
 * get an id mapped from their error code, client-side errors get HTTPERROR and other runtime
 * errors get UNKNOWN_ERROR, with the SDK message copied into ErrorMsg.
 */
package com.ca.AmazonLibrary;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.DeleteBucketRequest;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectRetentionRequest;
import com.amazonaws.services.s3.model.GetObjectRetentionResult;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.VersionListing;
import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class CDeleteObject extends CCloudObject {
    /**
     * Kept apart from the base logger so that log lines carry this class's name.
     */
    Logger deleteLogger = Logger.getLogger(CDeleteObject.class);

    /**
     * Builds no client, so the delete methods can't be used on this instance until Init and
     * SetS3Client have been called.
     */
    public CDeleteObject() {
        m_szObjName = "";
        m_szBucketName = "";
    }

    /**
     * Leaves the bucket and object names empty; the batch delete then rejects the call with
     * INVALID_BUKET_NAME, and DeleteObject(String) sends its bucket requests with an empty name.
     */
    public CDeleteObject(CAmazonS3PlugInConfig Config, boolean bUsingWalrus) {
        bWalrusS3 = bUsingWalrus;
        Init(Config);
        SetS3Client(Config);

    }

    /**
     * Sets both names before the client is built; the no-argument DeleteObject acts on exactly
     * this pair.
     */
    public CDeleteObject(String objName, String bucketName, CAmazonS3PlugInConfig Config,
            boolean bUsingWalrus) {
        bWalrusS3 = bUsingWalrus;
        m_szObjName = objName;
        m_szBucketName = bucketName;
        Init(Config);
        SetS3Client(Config);
    }

    /**
     * Sets only the bucket, for the batch and per-version deletes, which take object names as
     * arguments.
     */
    public CDeleteObject(String bucketName, CAmazonS3PlugInConfig Config,
            boolean bUsingWalrus) {
        bWalrusS3 = bUsingWalrus;
        m_szObjName = "";
        m_szBucketName = bucketName;
        Init(Config);
        SetS3Client(Config);
    }

    /**
     * Deletes the named bucket, not m_szBucketName, in one attempt without retries.
     */
    public void DeleteBucket(String szBucketName) throws CCloudException {
        try {
            DeleteBucketRequest req = new DeleteBucketRequest(
                    szBucketName);
            m_s3Client.deleteBucket(req);
        } catch (AmazonS3Exception ex) {
            CCloudException oException = new CCloudException(ex,
                    CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.error("Error Code" + ex.getErrorCode()
                    + "Error Message :-" + ex.getMessage());
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonServiceException ex) {
            CCloudException oException = new CCloudException(ex,
                    CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.error("Error Code" + ex.getErrorCode()
                    + "Error Message :-" + ex.getMessage());
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonClientException ex) {
            CCloudException oException = new CCloudException(ex,
                    ERRORID.HTTPERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.error(ex.getMessage());
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (RuntimeException ex) {
            CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.debug(oException.ErrorValue.ErrorMsg);
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        }
    }

    /**
     * Deletes m_szObjName from m_szBucketName, retrying on any exception. Each failure raises
     * retryCount and sleeps retryCount * RETRY_SLEEP_TIME, so with a limit of 3 the call is tried
     * 4 times, with sleeps of 1, 2 and 3 steps, before the last exception is mapped and thrown.
     */
    public void DeleteObject() throws CCloudException {
        long retryCount=0;
        while(true)
        {
        try {
            DeleteObjectRequest ReqDeleteObj = new DeleteObjectRequest(
                    m_szBucketName, m_szObjName);
            m_s3Client.deleteObject(ReqDeleteObj);
            // Leaves the loop only after a successful call; the catch is the only other way out.
            break;
        } 
        catch (Exception ex) 
        {
        	retryCount++;
        	deleteLogger.debug("Exception in DeleteObject checking retry condition for DeleteObject with current retryCount "+ retryCount +" to the default retry limit "+ CAS3Constants.RETRY_COUNT_VALUE);
        	// Because the test is "<=", the last retry happens at retryCount equal to the limit; a
        	// limit of 0 throws on the first failure.
        	if ( retryCount <= CAS3Constants.RETRY_COUNT_VALUE )
        	{
        		deleteLogger.debug("Calling retry condition for DeleteObject with retryCount "+retryCount);
        		// The loop continues after the sleep whether CheckRetryCondition returns true or
        		// false.
        		CheckRetryCondition(retryCount);
        		continue;
        	}
        	else 
        	{
        		deleteLogger.debug("Exception in DeleteObject and skipping retry condition since retryCount is "+ retryCount +" exceed the retry limit "+ CAS3Constants.RETRY_COUNT_VALUE);
        		// Only the exception from the last attempt is mapped, with the same error ids as
        		// DeleteBucket; a checked exception that is not a RuntimeException reaches the
        		// final branch as UNKNOWN_ERROR.
        		if ( ex instanceof AmazonS3Exception )
        		{
        			AmazonS3Exception ase = (AmazonS3Exception)ex;
        			CCloudException oException = new CCloudException(ase, CAAmazonUtils.GetPlugInError(ase.getErrorCode()));
        			oException.ErrorValue.ErrorMsg = ase.getMessage();
        			deleteLogger.error("Error Code" + ase.getErrorCode() + "Error Message :-" + ase.getMessage());
        			deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ase));
        			throw oException;
        		}
        		else if ( ex instanceof AmazonServiceException )
        		{
        			AmazonServiceException ase = (AmazonServiceException)ex;
        			CCloudException oException = new CCloudException(ase, CAAmazonUtils.GetPlugInError(ase.getErrorCode()));
        			oException.ErrorValue.ErrorMsg = ase.getMessage();
        			deleteLogger.error("Error Code" + ase.getErrorCode() + "Error Message :-" + ase.getMessage());
        			deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ase));
        			throw oException;
        		}
        		else if ( ex instanceof AmazonClientException )
        		{
        			CCloudException oException = new CCloudException(ex, ERRORID.HTTPERROR);
        			oException.ErrorValue.ErrorMsg = ex.getMessage();
        			deleteLogger.error( ex.getMessage());
        			deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
        			throw oException;
        		}
        		else if ( ex instanceof RuntimeException )
        		{
        			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
        			oException.ErrorValue.ErrorMsg = ex.getMessage();
        			deleteLogger.debug(oException.ErrorValue.ErrorMsg);
        			deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
        			throw oException;
        		}
        		else
        		{
        			CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
        			oException.ErrorValue.ErrorMsg = ex.getMessage();
        			deleteLogger.debug(oException.ErrorValue.ErrorMsg);
        			deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
        			throw oException;
        		}
        	}
        }		
        }
    }

    @Override
    public Boolean DeleteObject(String objName) throws CCloudException {
        try {
            deleteLogger.debug("Delete Object: " + objName);
            BucketVersioningConfiguration bucketConfig = m_s3Client.getBucketVersioningConfiguration(new GetBucketVersioningConfigurationRequest(m_szBucketName));
            deleteLogger.debug("Is Object Lock enabled for bucket: " + bucketConfig.getStatus());
            // Only the status "Enabled" takes the versioned path; a bucket whose versioning is
            // suspended or was never turned on gets a single delete without a version id.
            if(!bucketConfig.getStatus().equalsIgnoreCase("Enabled")) {
                DeleteObjectRequest ReqDeleteObj = new DeleteObjectRequest(m_szBucketName, objName);
                m_s3Client.deleteObject(ReqDeleteObj);
                return true;
            } else {
                // The listing is by prefix, so for "a/b" it also returns versions of "a/b2"; the
                // exact key check below filters those out.
                VersionListing versionListing = m_s3Client.listVersions(new ListVersionsRequest()
                        .withBucketName(m_szBucketName)
                        .withPrefix(objName)
                );
                deleteLogger.debug("Available object versions count: " + versionListing.getVersionSummaries().size());
                if(versionListing.getVersionSummaries().size() > 0) {
                    ArrayList<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<>();
                    // A listing holds one page; the further pages are listed too.
                    List<S3VersionSummary> versionSummaries = new ArrayList<>(versionListing.getVersionSummaries());
                    // Pages are fetched until the listing is no longer truncated, so every version
                    // under the prefix is examined, not only the first page.
                    while(versionListing.isTruncated()) {
                        versionListing = m_s3Client.listNextBatchOfVersions(versionListing);
                        versionSummaries.addAll(versionListing.getVersionSummaries());
                    }
                    // A versioned bucket without object lock has no lock configuration, and none of
                    // its versions is retained.
                    boolean objectLock = true;
                    // The lock configuration is only probed: a success leaves objectLock true, and
                    // an error that maps to PROPERTY_NOT_FOUND means that no lock is configured.
                    try {
                        m_s3Client.getObjectLockConfiguration(new GetObjectLockConfigurationRequest().withBucketName(m_szBucketName));
                    } catch (AmazonS3Exception ex) {
                        // Any other error is rethrown and reaches the outer catch, which maps it
                        // to a CCloudException.
                        if(CAAmazonUtils.GetPlugInError(ex.getErrorCode()) != ERRORID.PROPERTY_NOT_FOUND) {
                            throw ex;
                        }
                        objectLock = false;
                    }
                    for(S3VersionSummary each : versionSummaries) {
                        // Only versions of this object whose retention period has passed are
                        // deleted; a delete marker is no such version and stays.
                        if(each.getKey().equalsIgnoreCase(objName) && !each.isDeleteMarker()) {
                            // A version of a bucket without object lock, or one stored without
                            // retention, has no retain-until date, so its retention counts as passed.
                            Date retainUntilDate = new Date(0);
                            // Without object lock no retention request is sent, so the epoch date
                            // stands and the version is deleted.
                            if(objectLock) {
                                try {
                                    // Retention is requested for the version of this summary.
                                    GetObjectRetentionResult objectRetention = m_s3Client.getObjectRetention(new GetObjectRetentionRequest()
                                            .withBucketName(m_szBucketName)
                                            .withKey(each.getKey())
                                            .withVersionId(each.getVersionId()));
                                    // A version stored without retention raises an error that maps
                                    // to PROPERTY_NOT_FOUND, which keeps the epoch date; any other
                                    // error is rethrown.
                                    retainUntilDate = objectRetention.getRetention().getRetainUntilDate();
                                } catch (AmazonS3Exception ex) {
                                    if(CAAmazonUtils.GetPlugInError(ex.getErrorCode()) != ERRORID.PROPERTY_NOT_FOUND) {
                                        throw ex;
                                    }
                                }
                            }
                            Date currentDate = new Date();
                            deleteLogger.debug("Retain Until Date for object: " + retainUntilDate);
                            deleteLogger.debug("Current Date: " + currentDate);
                            // The comparison is strict: a version whose retain-until date is 10:00
                            // stays until the current time is past 10:00, and an equal time also
                            // keeps it.
                            if (retainUntilDate.compareTo(currentDate) < 0) {
                                deleteLogger.debug("Object is eligible to be deleted");
                                keys.add(new DeleteObjectsRequest.KeyVersion(each.getKey(), each.getVersionId()));
                            }
                        }
                    }
                    // If every version is still retained, no request is sent and the method falls
                    // through to return false.
                    if(!keys.isEmpty()) {
                        DeleteObjectsRequest ReqDeleteObj = new DeleteObjectsRequest(m_szBucketName)
                                .withKeys(keys)
                                .withQuiet(false);
                        DeleteObjectsResult delObjRes = m_s3Client.deleteObjects(ReqDeleteObj);
                        int successfulDeletes = delObjRes.getDeletedObjects().size();
                        deleteLogger.debug(successfulDeletes + " object successfully deleted");
                        return true;
                    }
                }
            }
        } catch (AmazonS3Exception ex) {
            CCloudException oException = new CCloudException(ex,
                    CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.error("Error Code" + ex.getErrorCode()
                    + "Error Message :-" + ex.getMessage());
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonServiceException ex) {
            CCloudException oException = new CCloudException(ex,
                    CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.error("Error Code" + ex.getErrorCode()
                    + "Error Message :-" + ex.getMessage());
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonClientException ex) {
            CCloudException oException = new CCloudException(ex,
                    ERRORID.HTTPERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.error(ex.getMessage());
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (RuntimeException ex) {
            CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.debug(oException.ErrorValue.ErrorMsg);
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        }
        // Reached only on a versioned bucket with no listed versions or none eligible.
        return false;
    }

    @Override
    public void DeleteObject(String[] listObjectNames) throws CCloudException {
        try {
            // An empty bucket name is rejected before any request is made.
            if (m_szBucketName.length() > 0) {

                // Multi-object delete by specifying only keys (no version Id).
                DeleteObjectsRequest multiObjectDeleteRequest = new DeleteObjectsRequest(
                        m_szBucketName);

                List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<DeleteObjectsRequest.KeyVersion>();

                for (int i = 0; i < listObjectNames.length; i++) {
                    keys.add(new DeleteObjectsRequest.KeyVersion(
                            listObjectNames[i]));
                }
                multiObjectDeleteRequest.setKeys(keys);
                m_s3Client.deleteObjects(multiObjectDeleteRequest);
                deleteLogger.debug("Successfully deleted objects");
            } else {
                throw new CCloudException(ERRORID.INVALID_BUKET_NAME);
            }
        }catch(CCloudException ex){
            throw ex;
        } catch (AmazonS3Exception ex) {
            CCloudException oException = new CCloudException(ex,
                    CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.error("Error Code" + ex.getErrorCode()
                    + "Error Message :-" + ex.getMessage());
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonServiceException ex) {
            CCloudException oException = new CCloudException(ex,
                    CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.error("Error Code" + ex.getErrorCode()
                    + "Error Message :-" + ex.getMessage());
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonClientException ex) {
            CCloudException oException = new CCloudException(ex,
                    ERRORID.HTTPERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.error(ex.getMessage());
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (RuntimeException ex) {
            CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            deleteLogger.debug(oException.ErrorValue.ErrorMsg);
            deleteLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        }
    }
}
