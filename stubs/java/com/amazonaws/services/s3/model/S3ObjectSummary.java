// Stand-in for the AWS S3 SDK's S3ObjectSummary, with the shrunken member names the app uses.
package com.amazonaws.services.s3.model;

import java.util.Date;

public class S3ObjectSummary {
    private final String key;
    private final long size;
    private final Date lastModified;

    public S3ObjectSummary(String key, long size, Date lastModified) {
        this.key = key;
        this.size = size;
        this.lastModified = lastModified;
    }

    /** Key. */
    public String a() {
        return key;
    }

    /** Size in bytes. */
    public long b() {
        return size;
    }

    /** Last modified. */
    public Date c() {
        return lastModified;
    }
}
