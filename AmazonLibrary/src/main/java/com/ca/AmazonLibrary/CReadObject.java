/*
 * Reads the user metadata of one object into a caller's JMetaDataList and turns SDK and runtime
 * failures into a CCloudException that carries an ERRORID. The constructor stores the object and
 * bucket names, then runs the inherited Init and SetS3Client, so m_s3Client exists before
 * GetObjectProperties makes its single metadata request. Service errors are mapped through
 * CAAmazonUtils by their S3 code, and each failure is logged with its stack trace at debug level.
 */
package com.ca.AmazonLibrary;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.ca.CACloudPluginInterface.CCloudException;
import com.ca.CACloudPluginInterface.ERRORID;
import com.ca.CACloudPluginInterface.JMetaDataList;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Reads one object of a bucket: here its user metadata.
 */
public class CReadObject extends CCloudObject {
    Logger readLogger = Logger.getLogger(CReadObject.class);

    public CReadObject(String objName, String bucketName, CAmazonS3PlugInConfig config,
            boolean bUsingWalrus) {
        bWalrusS3 = bUsingWalrus;
        m_szObjName = objName;
        m_szBucketName = bucketName;
        // Init takes the config first; SetS3Client then builds m_s3Client, which
        // GetObjectProperties needs.
        Init(config);
        SetS3Client(config);
    }

    /**
     * Puts each user-metadata entry of the object, name to value, into properties.
     */
    @Override
    public void GetObjectProperties(JMetaDataList properties) throws CCloudException {
        try {
            // getObjectMetadata sends a HEAD request, so only the headers are fetched, not the
            // object's data.
            ObjectMetadata metadata = m_s3Client.getObjectMetadata(m_szBucketName, m_szObjName);
            // put overwrites an entry with the same name and keeps the entries the caller already
            // had.
            for (Map.Entry<String, String> kvp : metadata.getUserMetadata().entrySet()) {
                properties.metaDataList.put(kvp.getKey(), kvp.getValue());
            }
        } catch (AmazonS3Exception ex) {
            CCloudException oException = new CCloudException(ex,
                    CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            // Replaces the default message, which is the ERRORID's name, with the SDK's text.
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            readLogger.error("Error Code" + ex.getErrorCode()
                    + "Error Message :-" + ex.getMessage());
            readLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonServiceException ex) {
            CCloudException oException = new CCloudException(ex,
                    CAAmazonUtils.GetPlugInError(ex.getErrorCode()));
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            readLogger.error("Error Code" + ex.getErrorCode()
                    + "Error Message :-" + ex.getMessage());
            readLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (AmazonClientException ex) {
            CCloudException oException = new CCloudException(ex,
                    ERRORID.HTTPERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            readLogger.error(ex.getMessage());
            readLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        } catch (RuntimeException ex) {
            // Any other runtime failure, such as a NullPointerException, becomes UNKNOWN_ERROR,
            // and the original exception is not attached as the cause.
            CCloudException oException = new CCloudException(ERRORID.UNKNOWN_ERROR);
            oException.ErrorValue.ErrorMsg = ex.getMessage();
            readLogger.debug(oException.ErrorValue.ErrorMsg);
            readLogger.debug(CAAmazonUtils.AmazonPrintStacTrace(ex));
            throw oException;
        }
    }
}
