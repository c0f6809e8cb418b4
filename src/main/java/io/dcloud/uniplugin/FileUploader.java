/*
 * Uploads one local file to an S3-compatible endpoint as a multipart upload, and can resume an
 * upload begun earlier when given its upload ID. upload starts a background thread that checks the
 * file and builds the client. It then either starts a new multipart upload or lists the parts
 * already stored and counts them as done. It splits the file with calculateMultipartSize and
 * queues each missing part on a thread pool. A timer polls until the pool has ended, then
 * completes the upload, reruns once, or reports an error, with all run state kept in fields these
 * threads share.
 */
package io.dcloud.uniplugin;

import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Each instance keeps one upload ID; calling upload again on the same instance resets the part
 * list and counters but keeps that ID, so it continues the same multipart upload.
 */
public class FileUploader {

    //分片大小:5MB
    private final int MULTIPART_SIZE = 5120 * 1024;
    //最大分片数量
    private final int MAX_MULTIPART_COUNT = 1000;
    //最大文件大小
    private final long MAX_OBJECT_SIZE = (long) 5120 * 1024 * 1024;//5GB

    /**
     * Recreated by every run; the timer task reads it to learn when all part tasks have ended.
     */
    private ThreadPoolExecutor executorService;
    private Timer timer;

    // Part threads add to it concurrently.
    private List<PartETag> partETags = Collections.synchronizedList(new ArrayList<>());

    /**
     * When resuming it starts at the byte count of parts already on the server, then grows with
     * each progress event from any part thread.
     */
    private final AtomicLong totalTransferredBytes = new AtomicLong();//已上传的总文件大小
    private int partCount;//分片数量
    /**
     * Once true, a run whose part count falls short reports an error instead of running again.
     */
    private boolean retried;//是否已重试

    /**
     * Empty or null means a new multipart upload; after a run starts it holds the server's ID,
     * which a rerun then resumes.
     */
    private String uploadId;

    /**
     * @param uploadId 断点续传用,新上传时可传空字符
     */
    public FileUploader(String uploadId) {
        this.uploadId = uploadId;
    }

    private AmazonS3 s3;

    /**
     * Callbacks arrive on the upload thread, the pool threads or the timer thread, not on the
     * caller's thread.
     */
    public interface OnUploadListener {
        void onUploadStart(String uploadId);

        /**
         * percent is already scaled to 0–100 and rounded to two decimals.
         */
        void onUploadProgressChanged(long transferredBytes, long totalBytes, double percent);

        void onUploadError(String errMsg);

        void onUploadSuccess(String url);
    }

    /**
     * 上传文件
     *
     * @param endPoint   域名
     * @param accKey     accessKey
     * @param secKey     secretKey
     * @param sessToken  会话token
     * @param bucket     桶
     * @param objectKey  资源定位符
     * @param filePath   文件路径
     * @param listener   监听器
     */
    public void upload(String endPoint, String accKey, String secKey, String sessToken,
                       String bucket, String objectKey, String filePath, OnUploadListener listener) {
        // All work happens on a new thread, so upload returns at once and failures surface only
        // through onUploadError.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // With an unbounded queue a ThreadPoolExecutor never grows past its core size,
                    // so at most three parts upload at once and the maximum of five is never used.
                    executorService = new ThreadPoolExecutor(
                            3,
                            5,
                            5000,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>());
                    timer = new Timer();
                    // Cleared so a rerun starts from what the server lists rather than from ETags
                    // left by the earlier run.
                    partETags.clear();
                    totalTransferredBytes.set(0);
                    partCount = 0;


                    File file = new File(filePath);
                    long totalSize = file.length();
                    // File.length returns 0 for a missing file, so the length check alone rejects
                    // missing and empty files alike.
                    if (!file.exists() || file.length() == 0) {
                        throw new Exception("文件不存在或文件大小为0.文件路径:" + file.getPath());
                    } else if (file.length() > MAX_OBJECT_SIZE) {
                        throw new Exception("文件大小已超过最大值:5TB,文件大小:" + totalSize);
                    }

                    s3 = new AmazonS3Client(new BasicSessionCredentials(accKey, secKey, sessToken),
                            Region.getRegion(Regions.DEFAULT_REGION),
                            new ClientConfiguration());
                    // Path-style access puts the bucket in the URL path instead of the host name,
                    // so requests go to the endpoint host exactly as given.
                    s3.setS3ClientOptions(S3ClientOptions.builder().skipContentMd5Check(true).setPathStyleAccess(true).build());

                    s3.setEndpoint(endPoint);
                    ObjectMetadata objectMetadata = new ObjectMetadata();
                    // Encryption and the public-read ACL travel only with the initiate request, so
                    // they are set only on uploads begun here, not on resumed ones.
                    objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);

                    InitiateMultipartUploadRequest request =
                            new InitiateMultipartUploadRequest(bucket, objectKey).withCannedACL(CannedAccessControlList.PublicRead).withObjectMetadata(objectMetadata);

                    if (TextUtils.isEmpty(uploadId)) {
                        InitiateMultipartUploadResult result = s3.initiateMultipartUpload(request);
                        uploadId = result.getUploadId();
                        Log.d("TAG", "重新生成一个uploadId:" + uploadId);
                    } else {
                        Log.d("TAG", "使用参数传递的uploadId:" + uploadId);

                        // One page of up to 1000 parts is enough, because calculateMultipartSize
                        // never yields more than 1000 parts.
                        PartListing list = s3.listParts(new ListPartsRequest(bucket, objectKey, uploadId)
                                .withMaxParts(MAX_MULTIPART_COUNT).withPartNumberMarker(0));

                        List<PartSummary> partSummaries = list.getParts();

                        for (int i = 0; i < partSummaries.size(); i++) {
                            PartSummary partSummary = partSummaries.get(i);
                            partETags.add(new PartETag(partSummary.getPartNumber(), partSummary.getETag()));
                            // Counting stored parts here makes progress resume where it stopped,
                            // e.g. two stored 5 MB parts of a 12 MB file start the count at
                            // 10485760 bytes.
                            totalTransferredBytes.addAndGet(partSummary.getSize());
                        }
                    }
                    if (listener != null) {
                        // The ID is reported for new uploads too, so the caller can pass it back
                        // later to resume.
                        listener.onUploadStart(uploadId);
                    }

                    Log.d("TAG", "总上传字节数:" + totalSize + ",已上传字节数:" + totalTransferredBytes);

                    int[] partCountAndSize = calculateMultipartSize(totalSize);
                    partCount = partCountAndSize[0];

                    int lastPartSize = partCountAndSize[1];
                    int multipartSize = partCountAndSize[2];

                    Log.d("TAG", "本地计算结果:partCount" + partCount + ",partSize:" + multipartSize + ",lastPartSize:" + lastPartSize + "," + partETags.size());

                    // Part numbers start at 1 and part i starts at byte (i - 1) * multipartSize;
                    // in the 12 MB example part 3 starts at 10485760 and is 2097152 bytes long.
                    for (int i = 1; i <= partCount; i++) {
                        if (!findPartNumber(partETags, i)) { //已上传分片丢弃
                            long partSize = i == partCount ? lastPartSize : multipartSize;
                            long filePosition = (long) (i - 1) * multipartSize;

                            // Copied into a final local so the anonymous task can capture it.
                            final int partNumber = i;

                            executorService.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        UploadPartResult partResult = s3.uploadPart(((UploadPartRequest) new UploadPartRequest()
                                                .withGeneralProgressListener(new ProgressListener() {
                                                    @Override
                                                    public void progressChanged(ProgressEvent progressEvent) {
                                                        // Events carrying no bytes are skipped so they fire
                                                        // no callback without change.
                                                        if (progressEvent.getBytesTransferred() != 0) {
                                                            Log.d("TAG", "progressChanged:" + progressEvent.getBytesTransferred());
                                                            long transferredBytes = totalTransferredBytes.addAndGet(progressEvent.getBytesTransferred());
                                                            // E.g. 2621440 of 12582912 bytes gives about 0.2083,
                                                            // formatted below as 20.83.
                                                            double percent = transferredBytes * 1.0f / totalSize;
                                                            // Locale.ROOT fixes the decimal point as '.', so
                                                            // Double.parseDouble can read the text on devices
                                                            // whose locale uses a comma.
                                                            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                                                            String format = df.format(percent * 100.0);
                                                            if (listener != null) {
                                                                listener.onUploadProgressChanged(transferredBytes, totalSize, Double.parseDouble(format));
                                                            }
                                                        }
                                                    }
                                                }))
                                                .withBucketName(bucket).withFile(file)
                                                .withKey(objectKey).withFileOffset(filePosition)
                                                .withPartNumber(partNumber).withPartSize(partSize)
                                                .withUploadId(uploadId));
                                        Log.d("TAG", "线程:" + Thread.currentThread().getName() + "上传分片完成: partNumber:" + partNumber + ",partSize:" + partSize + ",filePosition:" + filePosition);
                                        PartETag partETag = partResult.getPartETag();
                                        // A part adds its ETag only on success; a failed part is
                                        // just logged, leaves the count short and sends the timer
                                        // into the rerun or error branch.
                                        partETags.add(partETag);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Log.e("TAG", "异常1:" + e.getMessage());
                                    }
                                }
                            });
                        }
                    }
                    // Queued parts still run; the pool terminates once they all have finished.
                    executorService.shutdown();

                    // Polls every 3000 ms, starting at once, until every part has finished. Then
                    // it completes the upload, starts one more run, or reports the parts missing.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Ticks before the pool ends do nothing; isTerminated turns true only
                            // after shutdown and the last part task has returned.
                            if (executorService.isTerminated()) {
                                Log.d("TAG", "线程池是空闲状态,开始判断是否需要合并文件:" + partETags.size() + "," + partCount);
                                // Equal counts mean every part number has an ETag, either from the
                                // listing or from this run.
                                if (partETags.size() == partCount) {
                                    try {
                                        Log.d("TAG", "关闭定时器.");
                                        // This stops the polling task and the timer's thread.
                                        timer.cancel();

                                        Log.d("TAG", "关闭线程池.");
                                        if (executorService != null) {
                                            executorService.shutdown();
                                        }
                                        Log.d("TAG", "分片已全部上传,发送合并请求.");
                                        CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest(bucket, objectKey, uploadId, partETags);
                                        s3.completeMultipartUpload(completeRequest);
                                        // The returned URL is signed with the session credentials
                                        // and is what onUploadSuccess receives.
                                        URL url = s3.generatePresignedUrl(new GeneratePresignedUrlRequest(bucket, objectKey));
                                        // the presigned URL carries credentials, so only the object key is logged
                                        Log.d("TAG", "上传文件成功:" + objectKey);
                                        if (listener != null) {
                                            listener.onUploadSuccess(url.toString());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        error(listener, e.getMessage());
                                    }
                                } else if (retried) {
                                    error(listener, "分片上传失败,已上传分片数量:" + partETags.size() + "/" + partCount);
                                } else {
                                    Log.d("TAG", "线程池已空闲但数量不对.重试一次");
                                    // Stopped before rerunning because the rerun stores a new pool
                                    // and timer in these same fields.
                                    timer.cancel();

                                    if (executorService != null) {
                                        executorService.shutdown();
                                    }

                                    retried = true;
                                    // The rerun keeps uploadId, so it lists the parts the server
                                    // already holds and uploads only the missing ones.
                                    upload(endPoint, accKey, secKey, sessToken, bucket, objectKey, filePath, listener);
                                }
                            }
                        }
                    }, 0, 3000);
                } catch (Exception e) {
                    // Catches failures before polling starts, such as a bad file, client setup, or
                    // the initiate or listing request.
                    e.printStackTrace();
                    Log.e("TAG", "异常:" + e.getMessage());
                    error(listener, e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Shared by the failure paths: stops the pool and the polling timer before telling the
     * listener, so no later tick reports again.
     */
    private void error(OnUploadListener listener, String msg) {
        if (executorService != null) {
            executorService.shutdown();
        }
        if (timer != null) {
            timer.cancel();
        }
        if (listener != null) {
            listener.onUploadError(msg);
        }
    }

    /**
     * Linear scan; true if any ETag, listed or uploaded, carries that part number.
     */
    private boolean findPartNumber(List<PartETag> partETags, int partNumber) {
        for (PartETag partETag : partETags) {
            if (partETag.getPartNumber() == partNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {partCount, lastPartSize, partSize}. The part size is the file size divided by 1000,
     * rounded up to a whole multiple of 5 MB. Example for 12 MB (12582912 bytes): 12583 rounds up to
     * 5242880. That gives ceil(2.4) = 3 parts, and the last part is 5242880 - (15728640 -
     * 12582912) = 2097152 bytes. For 5 GB the parts are 10 MB and there are 512 of them.
     */
    private int[] calculateMultipartSize(long totalSize) {
        // Giving each part at least totalSize/1000 bytes keeps the part count at or below 1000.
        double partSize = Math.ceil((double) totalSize / (double) MAX_MULTIPART_COUNT);
        partSize = Math.ceil(partSize / (double) MULTIPART_SIZE) * MULTIPART_SIZE;

        double partCount = Math.ceil((double) totalSize / (double) partSize);

        // For an exact multiple, e.g. 10485760 bytes with 5242880-byte parts, this is 0 and the
        // next line yields a full last part of 5242880.
        double lastPartSize = (partSize * partCount) - totalSize;
        lastPartSize = partSize - lastPartSize;
        // The values fit in int because the largest allowed file gives 10485760-byte parts.
        return new int[]{(int) partCount, (int) (lastPartSize == 0 ? partSize : lastPartSize), (int) partSize};
    }
}
