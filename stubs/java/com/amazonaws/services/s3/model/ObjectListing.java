// Stand-in for the AWS S3 SDK's ObjectListing, with the shrunken field names the app uses.
package com.amazonaws.services.s3.model;

import java.util.ArrayList;
import java.util.List;

public class ObjectListing {
    /** Object summaries of this page. */
    public List<S3ObjectSummary> a = new ArrayList<>();
    /** Marker for the next page, or null. */
    public String d;
    /** True when more entries follow this page. */
    public boolean e;
}
