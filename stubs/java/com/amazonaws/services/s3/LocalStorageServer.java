// Stand-in for the Amazon S3 service: a small HTTP server on the loopback address that serves a
// folder whose sub-folders are buckets, answering the requests AmazonS3Client makes.
package com.amazonaws.services.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalStorageServer {
    private final File root;
    private final HttpServer server;
    private final ExecutorService executor;

    private LocalStorageServer(File root, HttpServer server, ExecutorService executor) {
        this.root = root;
        this.server = server;
        this.executor = executor;
    }

    /** Serves the buckets under root on the loopback address; port 0 picks a free port. */
    public static LocalStorageServer start(File root, int port) throws IOException {
        if (!root.isDirectory()) {
            throw new IOException("Storage root is not a folder: " + root);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "local-storage-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        LocalStorageServer storage = new LocalStorageServer(root.getCanonicalFile(), server, executor);
        server.createContext("/", storage::handle);
        server.start();
        return storage;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // Only GET and HEAD are served; S3 also accepts PUT, POST and DELETE.
            if (!head && !exchange.getRequestMethod().equals("GET")) {
                error(exchange, 405, "MethodNotAllowed", "Only GET and HEAD are supported", head);
                return;
            }
            // Path: /{region}/{bucket}/{key}; segments are percent-decoded ('+' stays '+')
            String[] parts = exchange.getRequestURI().getRawPath().substring(1).split("/", 3);
            if (parts.length < 2 || parts[1].isEmpty()) {
                // Root or region only: a quick answer used to time regions
                send(exchange, 200, "application/xml", "<ListAllMyBucketsResult/>".getBytes(StandardCharsets.UTF_8), head);
                return;
            }
            String region = decode(parts[0]);
            String bucket = decode(parts[1]);
            String key = parts.length == 3 ? decode(parts[2]) : "";
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

            File bucketDir = new File(root, bucket);
            if (bucket.startsWith(".") || bucket.contains("/") || bucket.contains("\\") || !bucketDir.isDirectory()) {
                error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist", head);
                return;
            }
            String path = "/" + region + "/" + bucket + (key.isEmpty() ? "" : "/" + key);
            if (!checkSignature(exchange, path, query, head)) {
                return;
            }
            if (key.isEmpty()) {
                list(exchange, bucket, bucketDir, query, head);
            } else {
                object(exchange, bucketDir, key, head);
            }
        } catch (Exception e) {
            try {
                error(exchange, 500, "InternalError", String.valueOf(e), false);
            } catch (IOException ignored) {
                // The answer had already started
            }
        } finally {
            exchange.close();
        }
    }

    /** Answers 403 and returns false unless the request carries a valid, unexpired signature. */
    private boolean checkSignature(HttpExchange exchange, String path, Map<String, String> query, boolean head)
            throws IOException {
        String expiresText = query.get("X-Expires");
        String signature = query.get("X-Signature");
        long expires;
        try {
            expires = Long.parseLong(expiresText);
        } catch (NumberFormatException e) {
            error(exchange, 403, "AccessDenied", "Access Denied", head);
            return false;
        }
        if (signature == null) {
            error(exchange, 403, "AccessDenied", "Access Denied", head);
            return false;
        }
        if (expires < AmazonS3Client.nowSeconds()) {
            error(exchange, 403, "AccessDenied", "Request has expired", head);
            return false;
        }
        byte[] expected = AmazonS3Client.sign("GET", path, expires).getBytes(StandardCharsets.UTF_8);
        if (!MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.UTF_8))) {
            error(exchange, 403, "SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided", head);
            return false;
        }
        return true;
    }

    private void list(HttpExchange exchange, String bucket, File bucketDir, Map<String, String> query, boolean head)
            throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.get("delimiter");
        if (delimiter != null && delimiter.isEmpty()) {
            delimiter = null;
        }
        String marker = query.get("marker");
        int maxKeys = AmazonS3Client.maxKeys();
        try {
            maxKeys = Math.max(1, Math.min(maxKeys, Integer.parseInt(query.getOrDefault("max-keys", "1000"))));
        } catch (NumberFormatException ignored) {
            // Keep the default page size
        }

        TreeMap<String, File> objects = new TreeMap<>();
        collect(bucketDir, "", objects);
        Map<String, File> candidates = marker == null || marker.isEmpty() ? objects : objects.tailMap(marker, false);

        StringBuilder contents = new StringBuilder();
        StringBuilder commonPrefixes = new StringBuilder();
        int count = 0;
        boolean truncated = false;
        String last = null;
        String lastPrefix = null;
        for (Map.Entry<String, File> entry : candidates.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            String common = null;
            if (delimiter != null) {
                int at = key.indexOf(delimiter, prefix.length());
                if (at >= 0) {
                    common = key.substring(0, at + delimiter.length());
                    // Already returned on this page or an earlier one
                    if (common.equals(lastPrefix) || (marker != null && common.compareTo(marker) <= 0)) {
                        continue;
                    }
                }
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            if (common != null) {
                lastPrefix = common;
                last = common;
                commonPrefixes.append("<CommonPrefixes><Prefix>").append(xml(common)).append("</Prefix></CommonPrefixes>");
            } else {
                File file = entry.getValue();
                last = key;
                // Each entry has only Key, LastModified and Size; S3 also sends ETag, StorageClass
                // and, on request, Owner.
                contents.append("<Contents><Key>").append(xml(key))
                        .append("</Key><LastModified>").append(Instant.ofEpochMilli(file.lastModified()))
                        .append("</LastModified><Size>").append(file.isFile() ? file.length() : 0)
                        .append("</Size></Contents>");
            }
        }

        // The root element has no S3 namespace attribute, which S3 puts on ListBucketResult.
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
        body.append("<Name>").append(xml(bucket)).append("</Name><Prefix>").append(xml(prefix)).append("</Prefix>")
                .append("<Marker>").append(xml(marker == null ? "" : marker)).append("</Marker>")
                .append("<MaxKeys>").append(maxKeys).append("</MaxKeys>");
        if (delimiter != null) {
            body.append("<Delimiter>").append(xml(delimiter)).append("</Delimiter>");
        }
        body.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) {
            body.append("<NextMarker>").append(xml(last)).append("</NextMarker>");
        }
        body.append(contents).append(commonPrefixes).append("</ListBucketResult>");
        send(exchange, 200, "application/xml", body.toString().getBytes(StandardCharsets.UTF_8), head);
    }

    /** Files are keys by relative path; each folder is also a key "dir/" (S3 console style). */
    private static void collect(File dir, String keyPrefix, TreeMap<String, File> objects) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                String key = keyPrefix + child.getName() + "/";
                objects.put(key, child);
                collect(child, key, objects);
            } else if (child.isFile()) {
                objects.put(keyPrefix + child.getName(), child);
            }
        }
    }

    private void object(HttpExchange exchange, File bucketDir, String key, boolean head) throws IOException {
        File file = new File(bucketDir, key).getCanonicalFile();
        boolean inside = file.getPath().startsWith(bucketDir.getCanonicalPath() + File.separator);
        // A folder answers any "dir/" key as an empty object. In S3 such a key exists only if an
        // object of that exact name was stored.
        if (inside && key.endsWith("/") && file.isDirectory()) {
            send(exchange, 200, "application/x-directory", new byte[0], head);
        } else if (inside && !key.endsWith("/") && file.isFile()) {
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if (head) {
                // HEAD answers send no Content-Length, whereas S3 reports the object's length on
                // HEAD.
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
        } else {
            error(exchange, 404, "NoSuchKey", "The specified key does not exist.", head);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        } else if (lower.endsWith(".json")) {
            return "application/json";
        }
        return "application/octet-stream";
    }

    private static void error(HttpExchange exchange, int status, String code, String message, boolean head)
            throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + xml(message) + "</Message></Error>";
        send(exchange, status, "application/xml", body.getBytes(StandardCharsets.UTF_8), head);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, boolean head)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.put(name, value);
            }
        }
        return query;
    }

    /** Percent-decodes a path segment; unlike form decoding, '+' stays '+'. */
    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
