/*
 * start must run before any request: it creates the temp folder, binds MockWebServer to a free
 * loopback port and sets three system properties to that address. The issued credentials and
 * stored objects are kept in concurrent maps, which the dispatcher thread and callers of object
 * share.
 */
package com.alnolor.stubs;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in of Aliyun OSS as the log upload uses it (not the real service), on 127.0.0.1:
 * the STS credential endpoint that OSSAuthCredentialsProvider reads (GET /sts), and the
 * path-style object calls of the OSS SDK: PUT /<bucket>/<key> stores the object as a file in a
 * folder of its own, GET /<bucket>?prefix=p lists what is stored. Only requests carrying
 * credentials it issued are let in.
 */
public class OssStub {
    private static class Credentials {
        final String secret;
        final String token;

        Credentials(String secret, String token) {
            this.secret = secret;
            this.token = token;
        }
    }

    private final Map<String, Credentials> issued = new ConcurrentHashMap<>();
    private final Map<String, File> objects = new ConcurrentHashMap<>();
    private MockWebServer server;
    private File root;

    /** Starts on a free port and points the app's two STS URLs and its OSS endpoint settings at it. */
    public OssStub start() throws IOException {
        root = Files.createTempDirectory("oss-stub").toFile();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    return handle(request);
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort();
        System.setProperty("alnolor.oss.sts.url", base + "/sts");
        System.setProperty("alnolor.oss.recorder.sts.url", base + "/sts");
        System.setProperty("alnolor.oss.endpoint", base);
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The stored file of bucket/key, or null when nothing was put there. */
    public File object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    private MockResponse handle(RecordedRequest request) throws IOException {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        if ("/sts".equals(path)) {
            return issueCredentials();
        }
        String auth = request.getHeader("Authorization");
        String token = request.getHeader("x-oss-security-token");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            return error(403, "AccessDenied");
        }
        // Only the key id and the token are checked here; the signature after the colon is never
        // verified, whereas OSS recomputes it with the secret and rejects a mismatch.
        Credentials credentials = issued.get(auth.substring(4, auth.indexOf(':')));
        if (credentials == null || !credentials.token.equals(token)) {
            return error(403, "InvalidAccessKeyId");
        }
        String objectPath = url.pathSegments().size() > 1
                ? String.join("/", url.pathSegments().subList(1, url.pathSegments().size())) : "";
        String bucket = url.pathSegments().get(0);
        if ("PUT".equals(request.getMethod()) && !objectPath.isEmpty()) {
            byte[] body = request.getBody().readByteArray();
            File file = new File(root, bucket + "/" + objectPath);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            objects.put(bucket + "/" + objectPath, file);
            return new MockResponse().setResponseCode(200)
                    .setHeader("ETag", "\"" + md5(body) + "\"")
                    .setHeader("x-oss-request-id", UUID.randomUUID().toString());
        }
        if ("GET".equals(request.getMethod()) && objectPath.isEmpty()) {
            return list(bucket, url.queryParameter("prefix") == null ? "" : url.queryParameter("prefix"));
        }
        // Any other request, such as a GET or DELETE of one object, ends here, where OSS would
        // serve it.
        return error(405, "MethodNotAllowed");
    }

    private MockResponse issueCredentials() {
        String id = "STS." + UUID.randomUUID().toString().replace("-", "");
        Credentials credentials = new Credentials(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        issued.put(id, credentials);
        JSONObject body = new JSONObject();
        body.put("StatusCode", 200);
        body.put("AccessKeyId", id);
        body.put("AccessKeySecret", credentials.secret);
        body.put("SecurityToken", credentials.token);
        body.put("Expiration", "2099-01-01T00:00:00Z");
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toJSONString());
    }

    private MockResponse list(String bucket, String prefix) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The listing fixes MaxKeys at 1000 and IsTruncated at false, and it reads no query
        // parameter but prefix. OSS pages at max-keys and honors marker and delimiter.
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>")
                .append(bucket).append("</Name><Prefix>").append(prefix)
                .append("</Prefix><Marker/><MaxKeys>1000</MaxKeys><Delimiter/><IsTruncated>false</IsTruncated>");
        for (Map.Entry<String, File> entry : new TreeMap<>(objects).entrySet()) {
            String key = entry.getKey().substring(entry.getKey().indexOf('/') + 1);
            if (!entry.getKey().startsWith(bucket + "/") || !key.startsWith(prefix)) {
                continue;
            }
            File file = entry.getValue();
            xml.append("<Contents><Key>").append(key).append("</Key><LastModified>")
                    .append(format.format(new Date(file.lastModified()))).append("</LastModified><ETag>\"")
                    .append(md5(Files.readAllBytes(file.toPath()))).append("\"</ETag><Type>Normal</Type><Size>")
                    .append(file.length()).append("</Size><StorageClass>Standard</StorageClass>")
                    .append("<Owner><ID>1</ID><DisplayName>1</DisplayName></Owner></Contents>");
        }
        xml.append("</ListBucketResult>");
        return new MockResponse().setHeader("Content-Type", "application/xml").setBody(xml.toString());
    }

    private static MockResponse error(int status, String code) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/xml")
                .setHeader("x-oss-request-id", UUID.randomUUID().toString())
                .setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code
                        + "</Code><Message>" + code + "</Message><RequestId>0</RequestId><HostId>127.0.0.1</HostId></Error>");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
