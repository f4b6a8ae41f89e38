// Stand-in for the AWS S3 SDK's ListObjectsRequest, with the shrunken field names the app uses.
package com.amazonaws.services.s3.model;

public class ListObjectsRequest {
    /** Bucket name. */
    public String e;
    /** Key prefix. */
    public String f;
    /** Marker: list keys strictly after it. */
    public String g;
    /** Delimiter. */
    public String h;

    public ListObjectsRequest() {
    }
}
