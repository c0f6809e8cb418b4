/*
 * Runs S3Uploader end to end against a local S3-compatible server and checks both its callbacks
 * and the stored bytes. upload builds the request the app would send and queues every callback. It
 * returns once a callback arrives without keepAlive, which is the final one. A separate
 * AmazonS3Client reads objects back and prepares a partial multipart upload. The callback codes
 * the tests rely on are 2 for the start with the upload ID, 1 for progress, 0 for the presigned
 * URL and -1 for failure.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** Runs against the S3-compatible server that stubs/with-s3mock.sh starts on this machine. */
@RunWith(RobolectricTestRunner.class)
public class S3UploaderTest {
    private static final String END_POINT = "http://127.0.0.1:9090";
    private static final String BUCKET = "uploads";
    /**
     * The tests assume the uploader cuts parts at 5 MiB. Part 2, prepared by hand (bytes 5 MiB up
     * to 10 MiB), must then match the part the uploader would send.
     */
    private static final int PART = 5 * 1024 * 1024;

    /**
     * A thread-safe queue, so callbacks from any thread reach the test thread.
     */
    private final BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
    private AmazonS3Client s3;
    private File file;
    private byte[] content;

    @Before
    public void writeFile() throws Exception {
        s3 = new AmazonS3Client(new BasicSessionCredentials("key", "secret", "token"));
        // Path-style access keeps the bucket in the URL path, which a server reached by IP address
        // needs; the presigned URL check also expects endpoint/bucket/key.
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        s3.setEndpoint(END_POINT);
        // 12 MiB spans three parts, so both the part count and resuming can be checked.
        content = new byte[12 * 1024 * 1024];
        new Random(3).nextBytes(content);
        file = File.createTempFile("upload", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), content);
    }

    /** Calls the module as the app does and returns every callback up to the final one. */
    private List<JSONObject> upload(String objectKey, String filePath, String uploadId) throws Exception {
        JSONObject data = new JSONObject();
        data.put("endPoint", END_POINT);
        data.put("accessKey", "key");
        data.put("secretKey", "secret");
        data.put("sessionToken", "token");
        data.put("bucket", BUCKET);
        data.put("objectKey", objectKey);
        data.put("filePath", filePath);
        // null starts a new multipart upload; an existing ID resumes that upload.
        data.put("uploadId", uploadId);
        new S3Uploader().upload(data, new UniJSCallback() {
            @Override
            public void invoke(Object result) {
                events.add((JSONObject) result);
            }

            @Override
            public void invokeAndKeepAlive(Object result) {
                // Marks intermediate events; the loop below stops at the first event without this
                // flag.
                events.add(((JSONObject) result).fluentPut("keepAlive", true));
            }
        });
        List<JSONObject> received = new ArrayList<>();
        // One deadline covers the whole upload, so each poll waits only for the time left. A poll
        // that times out returns null and fails the assertion.
        long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(2);
        do {
            JSONObject event = events.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            assertTrue("no final callback", event != null);
            received.add(event);
        } while (received.get(received.size() - 1).getBooleanValue("keepAlive"));
        return received;
    }

    private byte[] stored(String objectKey) throws Exception {
        try (InputStream in = s3.getObject(BUCKET, objectKey).getObjectContent()) {
            return in.readAllBytes();
        }
    }

    /** The callbacks after the start: progress up to the whole file, then the final URL. */
    private void assertProgressThenUrl(List<JSONObject> received, String objectKey) {
        JSONObject last = received.get(received.size() - 1);
        assertEquals(0, last.getIntValue("code"));
        // The final URL is endpoint/bucket/key followed by a query string, which carries the
        // presigning parameters.
        assertTrue(last.getString("data").startsWith(END_POINT + "/" + BUCKET + "/" + objectKey + "?"));
        // The event just before the final one is the last progress report, and it must show the
        // whole file at 100 percent.
        JSONObject progress = received.get(received.size() - 2).getJSONObject("data");
        assertEquals(content.length, progress.getLongValue("transferredBytes"));
        assertEquals(100.0, progress.getDoubleValue("percent"), 0);
        // Everything between the start event at index 0 and the final event must be progress
        // carrying the file's total size.
        for (JSONObject event : received.subList(1, received.size() - 1)) {
            assertEquals(1, event.getIntValue("code"));
            assertEquals(content.length, event.getJSONObject("data").getLongValue("totalBytes"));
        }
    }

    @Test
    @Config(qualifiers = "de-rDE") // a locale that writes decimals with a comma
    public void uploadsANewFileInPartsAndReturnsAPresignedUrl() throws Exception {
        // A percent written with the locale's comma would not read back as 100.0 in
        // assertProgressThenUrl; running under this locale catches that.
        List<JSONObject> received = upload("new/file.bin", file.getPath(), null);
        // The start event carries the newly created upload ID, which must not be empty.
        assertEquals(2, received.get(0).getIntValue("code"));
        assertFalse(received.get(0).getString("data").isEmpty());
        assertProgressThenUrl(received, "new/file.bin");
        assertArrayEquals(content, stored("new/file.bin"));
        // 12 MB makes three parts: two of 5 MB and a last one of 2 MB, or the object would differ.
        assertTrue(s3.getObjectMetadata(BUCKET, "new/file.bin").getETag().endsWith("-3"));
    }

    @Test
    public void resumingSendsOnlyThePartsTheServerLacks() throws Exception {
        // Starts an upload and stores only part 2, from offset 5 MiB for 5 MiB, leaving parts 1
        // and 3 for the uploader.
        String uploadId = s3.initiateMultipartUpload(
                new InitiateMultipartUploadRequest(BUCKET, "resumed.bin")).getUploadId();
        s3.uploadPart(new UploadPartRequest().withBucketName(BUCKET).withKey("resumed.bin").withUploadId(uploadId)
                .withPartNumber(2).withFile(file).withFileOffset(PART).withPartSize(PART));
        List<JSONObject> received = upload("resumed.bin", file.getPath(), uploadId);
        assertEquals(2, received.get(0).getIntValue("code"));
        assertEquals(uploadId, received.get(0).getString("data"));
        // Progress starts from the part already there and ends at the file's size, not beyond.
        assertTrue(received.get(1).getJSONObject("data").getLongValue("transferredBytes") > PART);
        assertProgressThenUrl(received, "resumed.bin");
        // Equal bytes show that part 2 was kept as stored and that parts 1 and 3 landed at their
        // offsets.
        assertArrayEquals(content, stored("resumed.bin"));
    }

    @Test
    public void aMissingOrEmptyFileIsReportedWithCodeMinusOne() throws Exception {
        File empty = File.createTempFile("empty", ".bin");
        empty.deleteOnExit();
        // An empty file and a path that doesn't exist both give one single failure event, with no
        // start event before it.
        for (String path : new String[]{empty.getPath(), empty.getPath() + ".missing"}) {
            List<JSONObject> received = upload("bad.bin", path, null);
            assertEquals(1, received.size());
            assertEquals(-1, received.get(0).getIntValue("code"));
            assertEquals("文件不存在或文件大小为0.文件路径:" + path, received.get(0).getString("msg"));
        }
    }

    @Test
    public void aPartThatFailsAgainAfterOneRetryIsReported() throws Exception {
        // A folder has a size but can't be read, so its one part fails in both runs.
        List<JSONObject> received = upload("folder.bin", file.getParent(), null);
        // The message gives uploaded parts over total: 0/1, because the directory's length fits in
        // one part and that part failed.
        JSONObject last = received.get(received.size() - 1);
        assertEquals(-1, last.getIntValue("code"));
        assertEquals("分片上传失败,已上传分片数量:0/1", last.getString("msg"));
    }
}
