// Stand-in for the AWS SDK's AmazonServiceException: the storage server answered with an error.
package com.amazonaws;

/**
 * Holds only a message; the SDK class also holds the status code and error code as fields.
 */
public class AmazonServiceException extends AmazonClientException {
    public AmazonServiceException(String message) {
        super(message);
    }
}
