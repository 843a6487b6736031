/*
 * Bucket-level queries against an S3-compatible store: checking whether a key exists, listing a
 * bucket's top-level objects with their properties, and checking a bucket while optionally
 * applying an object lock retention rule. Each instance is bound to one bucket and to the client,
 * configuration and Walrus flag set in its constructor, and every method works through the shared
 * m_s3Client. Listing builds a CReadObject per key and calls its GetObjectProperties to gather
 * metadata into a TreeMap. SDK failures become CCloudException with an ERRORID, except that
 * IsBucketExist returns service errors as ERRORID values; only IsObjectExist retries before giving
 * up.
 */
package com.ca.AmazonLibrary;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.DefaultRetention;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectLockConfiguration;
import com.amazonaws.services.s3.model.ObjectLockRetentionMode;
import com.amazonaws.services.s3.model.ObjectLockRule;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.SetObjectLockConfigurationRequest;
import com.amazonaws.services.s3.model.VersionListing;
import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.JMetaDataList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Works on the bucket held in m_szBucketName, using the client, bucket name and Walrus flag fields
 * it inherits from CCloudObject.
 */
public class CSearchObject extends CCloudObject {
    /**
     * Kept so listings can pass it to each CReadObject and so IsBucketExist can read the object
     * lock, vendor and retention settings.
     */
    private CAmazonS3PlugInConfig m_Config;
    Logger searchLogger;
    /**
     * Sent as a raw retention mode string when the vendor id is "102" and the retention mode is
     * "2", since that mode has no ObjectLockRetentionMode value.
     */
    public static final String NTNXWORM = "NTNXWORM";

    /// <summary>
    /// Initializes CAmazon Search Object
    /// </summary>
    /// <param name="bucketName">Bucket Name</param>
    /// <param name="Config">PlugIn Configuration Object</param>
    public CSearchObject(String bucketName, CAmazonS3PlugInConfig Config, boolean bUsingWalrus) {
        // The inherited fields are set before the inherited Init and SetS3Client calls run, and
        // m_Config and the logger only afterwards.
        bWalrusS3 = bUsingWalrus;
        m_szBucketName = bucketName;

        Init(Config);
        SetS3Client(Config);
        m_Config = Config;
        searchLogger = Logger.getLogger(CSearchObject.class);

    }

    /// <summary>
    /// To check Object is exist or not on in Cloud
    /// </summary>
    /// <param name="objHandle">Object Handle</param>
    @Override
    public Boolean IsObjectExist(String objHandle) throws CCloudException {
        // Counts failed attempts only; each successful pass returns from inside the loop, so the
        // loop ends by a return or by throwing once retries run out.
        long retryCount = 0;
        while (true) {
            try {
                searchLogger.debug(objHandle);
                searchLogger.debug(m_szBucketName);
                // The key is passed as a prefix, so the listing can also hold longer keys that
                // start with it; the loop below keeps only an exact match.
                ListObjectsV2Result result = m_s3Client.listObjectsV2(m_szBucketName, objHandle);
                searchLogger.debug(objHandle);
                List<S3ObjectSummary> V2list = result.getObjectSummaries();
                for (int i = 0; i <V2list.size(); i++) {
                    searchLogger.debug(V2list.get(i).getKey());
                    // Keys are compared ignoring case, so a listed key differing from objHandle
                    // only in case also counts as existing.
                    if (objHandle.equalsIgnoreCase(V2list.get(i).getKey())) {
                        return true;
                    }
                }

                //List All Versions
                BucketVersioningConfiguration bucketConfig = m_s3Client.getBucketVersioningConfiguration(new GetBucketVersioningConfigurationRequest(m_szBucketName));
                searchLogger.debug("Is Object Lock enabled for bucket: " + bucketConfig.getStatus());
                // Only the "Enabled" versioning status takes this path; a suspended or
                // never-versioned bucket falls through to return false.
                if (bucketConfig.getStatus().equalsIgnoreCase("Enabled")) {
                    // Lists versions under the same prefix, so summaries for other keys sharing
                    // the prefix are returned too and filtered out below.
                    VersionListing versionListing = m_s3Client.listVersions(new ListVersionsRequest().withBucketName(m_szBucketName).withPrefix(objHandle));
                    if (versionListing.getVersionSummaries().size() > 0) {
                        searchLogger.debug("Available object versions count: " + versionListing.getVersionSummaries().size());

                        // Collect all keys for delete
                        List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<DeleteObjectsRequest.KeyVersion>();
                        for (S3VersionSummary each : versionListing.getVersionSummaries()) {
                            searchLogger.debug("Is delete marker: " + each.isDeleteMarker());
                            // Delete marker found for this key
                            if (each.getKey().equalsIgnoreCase(objHandle) && each.isDeleteMarker()) {
                                keys.add(new DeleteObjectsRequest.KeyVersion(each.getKey(), each.getVersionId()));
                            }
                        }

                        // Finally do batch delete
                        if (!keys.isEmpty()) {
                            DeleteObjectsRequest ReqDeleteObj = new DeleteObjectsRequest(m_szBucketName).withKeys(keys).withQuiet(false);
                            DeleteObjectsResult delObjRes = m_s3Client.deleteObjects(ReqDeleteObj);
                            int successfulDeletes = delObjRes.getDeletedObjects().size();
                            searchLogger.debug(successfulDeletes + " delete marker successfully deleted");
                            // Returns true once the batch request completes, whatever count
                            // getDeletedObjects reports; that count is only logged.
                            return true;
                        }
                    }
                }
                // Reached when no current key matches and versioning is off, or no delete marker
                // for the key exists.
                return false;
            } catch (Exception ex) {
                retryCount = retryCount + 1;
                searchLogger.debug("Exception in IsObjectExist checking retry condition for IsObjectExist with current retryCount " + retryCount + " to the default retry limit " + CAS3Constants.RETRY_COUNT_VALUE);
                // Attempts beyond the first are retried while the count stays within
                // RETRY_COUNT_VALUE; with a limit of 3, failures one to three each call
                // CheckRetryCondition and loop, and the fourth failure throws.
                if (retryCount <= CAS3Constants.RETRY_COUNT_VALUE) {

                    searchLogger.debug("Calling retry condition for IsObjectExist with retryCount " + retryCount);
                    CheckRetryCondition(retryCount);

                } else {
                    searchLogger.debug("Exception in IsObjectExist and skipping retry condition since retryCount is " + retryCount + " exceed the retry limit " + CAS3Constants.RETRY_COUNT_VALUE);
                    // The checks run from most to least specific because AmazonS3Exception extends
                    // AmazonServiceException, which extends AmazonClientException; reordering
                    // would send S3 errors to a broader branch.
                    if (ex instanceof AmazonS3Exception) {
                        AmazonS3Exception ase = (AmazonS3Exception) ex;

                        CCloudException oException = new CCloudException(ase, CAAmazonUtils.GetPlugInError(ase.getErrorCode()));
                        oException.ErrorValue.ErrorMsg = ase.getMessage();
                        searchLogger.error("Error Code" + ase.getErrorCode() + "Error Message :-" + ase.getMessage());
                        searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ase));
                        throw oException;
                    } else if (ex instanceof AmazonServiceException) {
                        AmazonServiceException ase = (AmazonServiceException) ex;

                        CCloudException oException = new CCloudException(ase, CAAmazonUtils.GetPlugInError(ase.getErrorCode()));
                        oException.ErrorValue.ErrorMsg = ase.getMessage();
                        searchLogger.error("Error Code" + ase.getErrorCode() + "Error Message :-" + ase.getMessage());
                        searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ase));
                        throw oException;
                    } else if (ex instanceof AmazonClientException) {
                        // Client-side failures carry no service error code, so they are reported
                        // as HTTPERROR.
                        CCloudException oException = new CCloudException(ex, ERRORID.HTTPERROR);
                        oException.ErrorValue.ErrorMsg = ex.getMessage();
                        searchLogger.error(ex.getMessage());
                        searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
                        throw oException;
                    } else if (ex instanceof RuntimeException) {
                        CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
                        oException.ErrorValue.ErrorMsg = ex.getMessage();
                        searchLogger.debug(oException.ErrorValue.ErrorMsg);
                        searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
                        throw oException;
                    } else {
                        CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
                        oException.ErrorValue.ErrorMsg = ex.getMessage();
                        searchLogger.debug(oException.ErrorValue.ErrorMsg);
                        searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
                        throw oException;
                    }
                }
            }
        }

    }

    /**
     * Returns the bucket's top-level objects keyed by the value of their CA_ROOT or rootdir
     * property, paging through the listing and reading each object's properties with a
     * CReadObject.
     */
    @Override
    public TreeMap<String, JMetaDataList> GetObjectSubList(String objName) throws CCloudException {

        // A TreeMap keeps the returned keys sorted, so callers see entries in natural string
        // order.
        TreeMap<String, JMetaDataList> objDictionary = new TreeMap<String, JMetaDataList>();


        ObjectListing resList;
        ListObjectsRequest reqList = new ListObjectsRequest();


        try {
            // Each pass lists one page of up to MAX_KEYS_TRANSACTION keys; the loop repeats while
            // S3 marks the listing as truncated.
            do {
                reqList.withBucketName(m_szBucketName);
                reqList.setMaxKeys(CAAmazonUtils.MAX_KEYS_TRANSACTION);
                // With a delimiter set, keys that contain it are grouped into common prefixes
                // rather than object summaries, so only top-level objects are processed here.
                reqList.setDelimiter(CAAmazonUtils.SZ_DELIMETER);

                resList = m_s3Client.listObjects(reqList);

                if (resList != null) {
                    // The next page starts after NextMarker; a null or empty marker leaves the
                    // previous marker in place.
                    if (resList.getNextMarker() != null) {
                        if (resList.getNextMarker().length() > 0) {
                            reqList.setMarker(resList.getNextMarker());
                        }
                    }
                }

                List<S3ObjectSummary> s3ObjectList = resList.getObjectSummaries();

                for (int i = 0; i < s3ObjectList.size(); i++) {
                    // Each object's properties are read by a separate CReadObject sharing this
                    // bucket, configuration and Walrus flag, so a listing costs one extra request
                    // per key.
                    CCloudObject cloudObj = new CReadObject(s3ObjectList.get(i).getKey(), m_szBucketName, m_Config, bWalrusS3);
                    JMetaDataList objMetaDataList = new JMetaDataList();
                    cloudObj.GetObjectProperties(objMetaDataList);
                    if (objMetaDataList != null) {
                        if (!objDictionary.containsKey(s3ObjectList.get(i).getKey())) {
                            for (Map.Entry<String, Object> kvp : objMetaDataList.metaDataList.entrySet()) {
                                // The first CA_ROOT or rootdir entry, matched ignoring case,
                                // supplies the map key; an object with neither property is not
                                // added.
                                if ("CA_ROOT".equalsIgnoreCase(kvp.getKey()) || "rootdir".equalsIgnoreCase(kvp.getKey())) {
                                    // Two objects with the same root value share one map key, and
                                    // the later one processed replaces the earlier.
                                    objDictionary.put(kvp.getValue().toString(), objMetaDataList);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Falls back to the S3 key with an empty metadata list when no property
                        // list is available.
                        if (!objDictionary.containsKey(s3ObjectList.get(i).getKey())) {
                            objDictionary.put(s3ObjectList.get(i).getKey(), new JMetaDataList());
                        }

                    }
                }
            } while (resList.isTruncated());
            searchLogger.debug(objDictionary.size());
            return objDictionary;

        } catch (AmazonS3Exception ex) {
            // Service error codes are mapped to plug-in errors through GetPlugInError, and the SDK
            // message is copied into the exception.
            CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            searchLogger.error("Error Code" + ex.getErrorCode() + "Error Message :-" + ex.getMessage());
            searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonServiceException ex) {
            CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            searchLogger.error("Error Code" + ex.getErrorCode() + "Error Message :-" + ex.getMessage());
            searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonClientException ex) {
            CCloudException oException = new CCloudException(ex, ERRORID.HTTPERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            searchLogger.error(ex.getMessage());
            searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (RuntimeException ex) {
            CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            searchLogger.debug(oException.ErrorValue.ErrorMsg);
            searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        }
    }

    /**
     * Each listed object's properties are stored under its S3 key.
     */
    public final TreeMap<String, JMetaDataList> GetObjectSubList(String objName, String[] metaData, JMetaDataList searchCriteria) throws CCloudException {
        // Unlike the overload above, every listed top-level object gets an entry, keyed by its S3
        // key rather than by a root property.
        TreeMap<String, JMetaDataList> objDictionary = new TreeMap<String, JMetaDataList>();


        ObjectListing resList;
        ListObjectsRequest reqList = new ListObjectsRequest();


        try {

            do {
                reqList.withBucketName(m_szBucketName);
                reqList.setMaxKeys(CAAmazonUtils.MAX_KEYS_TRANSACTION);
                reqList.setDelimiter(CAAmazonUtils.SZ_DELIMETER);
                // The list call locks on the shared client, so it cannot run at the same time as
                // other code that synchronizes on the same client object.
                synchronized (m_s3Client) {
                    resList = m_s3Client.listObjects(reqList);
                }

                if (resList != null) {
                    if (resList.getNextMarker() != null) {
                        if (resList.getNextMarker().length() > 0) {
                            reqList.setMarker(resList.getNextMarker());
                        }
                    }
                }

                List<S3ObjectSummary> s3ObjectList = resList.getObjectSummaries();

                for (int i = 0; i < s3ObjectList.size(); i++) {
                    CCloudObject cloudObj = new CReadObject(s3ObjectList.get(i).getKey(), m_szBucketName, m_Config, bWalrusS3);
                    JMetaDataList objMetaDataList = new JMetaDataList();
                    cloudObj.GetObjectProperties(objMetaDataList);
                    // Keys within a listing are unique, so each put adds a new entry.
                    objDictionary.put(s3ObjectList.get(i).getKey(), objMetaDataList);
                }
            } while (resList.isTruncated());

            return objDictionary;

        } catch (AmazonS3Exception ex) {
            CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            searchLogger.error("Error Code" + ex.getErrorCode() + "Error Message :-" + ex.getMessage());
            searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonServiceException ex) {
            CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            searchLogger.error("Error Code" + ex.getErrorCode() + "Error Message :-" + ex.getMessage());
            searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonClientException ex) {
            CCloudException oException = new CCloudException(ex, ERRORID.HTTPERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            searchLogger.error(ex.getMessage());
            searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (RuntimeException ex) {
            CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            searchLogger.debug(oException.ErrorValue.ErrorMsg);
            searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        }
    }


    /// <summary>
    /// To check bucket is exist or not on in Cloud
    /// </summary>
    public ERRORID IsBucketExist() throws CCloudException {
        // NOERROR stays in place until headBucket succeeds; the 403 handler relies on this to tell
        // a failed head request from a later failure.
        ERRORID returnValue = ERRORID.NOERROR;
        try {
            // A null bucket name fails before any request is sent.
            if (m_szBucketName == null) {
                throw new CCloudException(ERRORID.INITALIZATION_ERROR);
            }
            // A successful head request means the bucket exists and is reachable with these
            // credentials; failures arrive as service exceptions handled below.
            m_s3Client.headBucket(new HeadBucketRequest(m_szBucketName));
            returnValue = ERRORID.BUCKET_EXISTED;
            // When object lock is configured, the check also sets the bucket's default retention,
            // so calling this method can change the bucket.
            if (m_Config.isObjLock()) {
                DefaultRetention dR = null;
                String nm_retMode = null;
                // Vendor id "102" supports two retention modes, "1" and "2"; any other vendor uses
                // the standard modes "0" and "1".
                if (m_Config.getVendorId().equalsIgnoreCase("102")) {
                    if (m_Config.getRetMode().equals("1")) {
                        nm_retMode = ObjectLockRetentionMode.COMPLIANCE.name();
                        // For mode "1" on this vendor, versioning is enabled on the bucket before
                        // the lock configuration is sent.
                        BucketVersioningConfiguration config = new BucketVersioningConfiguration("Enabled");
                        SetBucketVersioningConfigurationRequest versioning = new SetBucketVersioningConfigurationRequest(m_szBucketName, config);
                        m_s3Client.setBucketVersioningConfiguration(versioning);
                        dR = new DefaultRetention().withMode(ObjectLockRetentionMode.COMPLIANCE);
                    } else if (m_Config.getRetMode().equals("2")) {
                        // Mode "2" sends the NTNXWORM string as the mode and makes no versioning
                        // call.
                        nm_retMode = NTNXWORM;
                        dR = new DefaultRetention().withMode(nm_retMode);
                    }
                } else {
                    ObjectLockRetentionMode retMode = null;
                    // "0" selects GOVERNANCE and "1" selects COMPLIANCE.
                    if (m_Config.getRetMode().equals("0")) {
                        retMode = ObjectLockRetentionMode.GOVERNANCE;
                    } else if (m_Config.getRetMode().equals("1")) {
                        retMode = ObjectLockRetentionMode.COMPLIANCE;
                    }
                    dR = new DefaultRetention().withMode(retMode);
                    nm_retMode = retMode.name();
                }

                // Unit "0" sets the retention in days and "1" in years, for example unit "1" with
                // period "7" gives a seven-year default retention; a period that is not an integer
                // throws NumberFormatException, which ends up as UNKNOWN_ERROR.
                if (m_Config.getRetUnit().equals("0")) {
                    dR.setDays(Integer.valueOf(m_Config.getRetPeriod()));
                } else if (m_Config.getRetUnit().equals("1")) {
                    dR.setYears(Integer.valueOf(m_Config.getRetPeriod()));
                }
                // This label is used only in the log line; any unit other than "0" is logged as
                // "Years".
                String retUnit = m_Config.getRetUnit().equals("0") ? "Days" : "Years";
                SetObjectLockConfigurationRequest req = new SetObjectLockConfigurationRequest().withObjectLockConfiguration(
                                new ObjectLockConfiguration().withObjectLockEnabled("Enabled")
                                .withRule(new ObjectLockRule().withDefaultRetention(dR)))
                        .withBucketName(m_szBucketName);
                // Sends the lock configuration with object lock enabled and the chosen default
                // retention rule.
                m_s3Client.setObjectLockConfiguration(req);
                logger.debug(String.format("Retention Mode : %s, Retention Unit : %s, Retention Period : %s", nm_retMode,
                        retUnit, m_Config.getRetPeriod()));
            }
        } catch (AmazonServiceException ex) {
            // Service errors from the versioning and lock calls also arrive here. Their status
            // code then replaces the BUCKET_EXISTED already set.
            switch (ex.getStatusCode()) {
                // A 404 means no bucket with this name exists, and is returned rather than thrown.
                case 404:
                    searchLogger.error("Error Code" + ex.getErrorCode() + "Error Message :-" + ex.getMessage());
                    searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
                    returnValue = ERRORID.BUCKET_NOT_EXISTED;
                    break;
                case 403:
                    searchLogger.error("Error Code" + ex.getErrorCode() + "Error Message :-" + ex.getMessage());
                    searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
                    // A 403 on headBucket, which has no body and so no error code, is taken to mean
                    // the bucket belongs to another account. A 403 on a later call, on a bucket the
                    // head request reached, is mapped through GetPlugInError.
                    if (returnValue == ERRORID.NOERROR) {
                        returnValue = ERRORID.BUCKET_EXISTED_ANOTHER_ACCOUNT;
                    } else {
                        returnValue = CAAmazonUtils.GetPlugInError(ex.getErrorCode());
                    }
                    break;
                // S3 answers 301 when the bucket lives in a region other than the client's
                // endpoint, so it is returned as a bucket in another region.
                case 301:
                    searchLogger.error("Error Code:- " + ex.getErrorCode() + "Error Message :-" + ex.getMessage());
                    searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
                    returnValue = ERRORID.BUCKET_EXISTED_ANOTHER_REGION;
                    break;
                // Any other status is mapped from the service error code by GetPlugInError and
                // returned, not thrown.
                default:
                    searchLogger.error("Error Code" + ex.getErrorCode() + "Error Message :-" + ex.getMessage());
                    searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
                    returnValue = CAAmazonUtils.GetPlugInError(ex.getErrorCode());
            }
        } catch (AmazonClientException ex) {
            // Client-side failures, such as a request that never reached the service, are thrown,
            // with the ERRORID derived from the exception itself.
            CCloudException oException = new CCloudException(ex, CAAmazonUtils.GetPlugInError(ex));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            searchLogger.error(ex.getMessage());
            searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (RuntimeException ex) {
            CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            searchLogger.debug(oException.ErrorValue.ErrorMsg);
            searchLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        }
        logger.debug("IsBucketExist errorcode: "+returnValue);
        // Returns BUCKET_EXISTED on success, or the ERRORID chosen by the service error handler.
        return returnValue;
    }
}
