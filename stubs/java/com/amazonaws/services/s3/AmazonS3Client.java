// Stand-in for the AWS S3 SDK's AmazonS3Client, with the shrunken member names the app uses.
// It talks to a storage server found through the system property "storage.endpoint".
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public class AmazonS3Client {
    private static final String DEFAULT_SECRET = "stand-in-storage-secret";
    private static final int MAX_KEYS = 1000;
    /** Lifetime of the signature on the client's own listing requests. */
    private static final long LISTING_SIGNATURE_SECONDS = 900;

    private final String region;

    public AmazonS3Client(String region) {
        this.region = region;
    }

    /** Lists one page of a bucket. */
    public ObjectListing a(ListObjectsRequest request) {
        if (request.e == null) {
            throw new IllegalArgumentException("bucket name is not set");
        }
        // Requests go to /region/bucket/key and carry X-Expires and X-Signature (an HMAC of a
        // shared secret). S3 itself addresses /bucket/key and signs with AWS credentials.
        String path = "/" + region + "/" + request.e;
        long expires = nowSeconds() + LISTING_SIGNATURE_SECONDS;
        StringBuilder query = new StringBuilder();
        addParam(query, "prefix", request.f);
        addParam(query, "delimiter", request.h);
        addParam(query, "marker", request.g);
        addParam(query, "max-keys", String.valueOf(maxKeys()));
        addParam(query, "X-Expires", String.valueOf(expires));
        addParam(query, "X-Signature", sign("GET", path, expires));
        URL url = toUrl(endpoint() + encode(path, true) + "?" + query);

        HttpURLConnection connection;
        int status;
        try {
            // One attempt only; the SDK client retries failed requests by default.
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            status = connection.getResponseCode();
        } catch (IOException e) {
            throw new AmazonClientException("Unable to reach the storage server at " + url + ": " + e, e);
        }
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (status >= 300) {
                String code = "Unknown";
                String message = "Request failed";
                if (in != null) {
                    try {
                        Element error = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                        code = text(error, "Code", code);
                        message = text(error, "Message", message);
                    } catch (Exception ignored) {
                        // No readable error body: keep the generic message
                    }
                }
                throw new AmazonServiceException(message + " (Service: Amazon S3; Status Code: " + status
                        + "; Error Code: " + code + ")");
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            Element root = doc.getDocumentElement();
            ObjectListing listing = new ObjectListing();
            NodeList contents = root.getElementsByTagName("Contents");
            for (int i = 0; i < contents.getLength(); i++) {
                Element item = (Element) contents.item(i);
                listing.a.add(new S3ObjectSummary(text(item, "Key", ""),
                        Long.parseLong(text(item, "Size", "0")),
                        Date.from(Instant.parse(text(item, "LastModified", "1970-01-01T00:00:00Z")))));
            }
            listing.e = Boolean.parseBoolean(text(root, "IsTruncated", "false"));
            listing.d = text(root, "NextMarker", null);
            return listing;
        } catch (AmazonServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new AmazonClientException("Unable to read the listing from " + url + ": " + e, e);
        }
    }

    /** The plain, unsigned URL of an object. */
    public URL getUrl(String bucket, String key) {
        return toUrl(endpoint() + encode("/" + region + "/" + bucket + "/" + key, true));
    }

    /** A GET URL of an object signed until the given time. */
    public URL generatePresignedUrl(String bucket, String key, Date expiration) {
        String path = "/" + region + "/" + bucket + "/" + key;
        long expires = expiration.getTime() / 1000;
        return toUrl(endpoint() + encode(path, true)
                + "?X-Expires=" + expires + "&X-Signature=" + sign("GET", path, expires));
    }

    /** Current wall-clock time in seconds (Instant.now, not the emulated clock behind System.currentTimeMillis under Robolectric). */
    static long nowSeconds() {
        return Instant.now().getEpochSecond();
    }

    /** Page size: 1000, lowered by the system property storage.maxKeys. */
    static int maxKeys() {
        String value = System.getProperty("storage.maxKeys");
        int max = MAX_KEYS;
        if (value != null) {
            try {
                max = Math.min(max, Math.max(1, Integer.parseInt(value.trim())));
            } catch (NumberFormatException ignored) {
                // Keep the default
            }
        }
        return max;
    }

    /** Lowercase hex HMAC-SHA256 of method, decoded path and expiry with the shared secret. */
    static String sign(String method, String path, long expires) {
        String secret = System.getProperty("storage.secret", DEFAULT_SECRET);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((method + "\n" + path + "\n" + expires).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    /** Percent-encodes UTF-8 text, keeping unreserved characters (and '/' when keepSlash). */
    static String encode(String text, boolean keepSlash) {
        StringBuilder out = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~' || (keepSlash && c == '/')) {
                out.append(c);
            } else {
                out.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return out.toString();
    }

    private static String endpoint() {
        String endpoint = System.getProperty("storage.endpoint");
        if (endpoint == null || endpoint.trim().isEmpty()) {
            throw new AmazonClientException("No storage endpoint: system property storage.endpoint is not set");
        }
        endpoint = endpoint.trim();
        return endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
    }

    private static URL toUrl(String spec) {
        try {
            return new URL(spec);
        } catch (IOException e) {
            throw new AmazonClientException("Bad storage URL " + spec, e);
        }
    }

    private static void addParam(StringBuilder query, String name, String value) {
        if (value == null) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        query.append(name).append('=').append(encode(value, false));
    }

    private static String text(Element parent, String tag, String fallback) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : fallback;
    }
}
