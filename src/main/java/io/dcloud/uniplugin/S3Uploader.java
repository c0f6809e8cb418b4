/*
 * Exposes S3 multipart upload to uni-app JavaScript. upload reads connection and file fields from
 * a JSON object, starts a new FileUploader, and turns each listener event into a JSON message with
 * a code: 2 with the upload ID at start, 1 with progress, then -1 with an error text or 0 with the
 * object URL.
 */
package io.dcloud.uniplugin;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class S3Uploader extends UniModule{

    /**
     * Runs on the UI thread but returns at once, because FileUploader does its work on its own
     * threads.
     */
    @UniJSMethod(uiThread = true)
    public void upload(JSONObject data,final UniJSCallback callback){

        // the request carries credentials, so only the object key is logged
        Log.d("S3Uploader", "upload--"+data.getString("objectKey"));


        // A missing key gives null, which FileUploader treats as a new upload; any other value is
        // resumed as an existing upload ID.
        String uploadId = data.getString("uploadId");
        String endPoint = data.getString("endPoint");
        String accessKey = data.getString("accessKey");
        String secretKey = data.getString("secretKey");
        String sessionToken = data.getString("sessionToken");
        String bucket = data.getString("bucket");
        String objectKey = data.getString("objectKey");
        String filePath = data.getString("filePath");


        // A new FileUploader per call, so separate uploads keep separate part lists, counters and
        // IDs.
        FileUploader fileUploader = new FileUploader(uploadId);

        fileUploader.upload(endPoint, accessKey, secretKey, sessionToken, bucket, objectKey, filePath, new FileUploader.OnUploadListener() {
            @Override
            public void onUploadStart(String uploadId) {
                if (callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", 2);
                    ret.put("data", uploadId);
                    // invokeAndKeepAlive leaves the callback usable, so later progress and the
                    // final result reach the same JS function.
                    callback.invokeAndKeepAlive(ret);
                }
            }

            @Override
            public void onUploadProgressChanged(long transferredBytes, long totalBytes, double percent) {
                if (callback != null) {
                    JSONObject ret = new JSONObject();
                    JSONObject per = new JSONObject();
                    per.put("transferredBytes", transferredBytes);
                    per.put("totalBytes", totalBytes);
                    per.put("percent", percent);

                    ret.put("code", 1);
                    ret.put("data", per);
                    callback.invokeAndKeepAlive(ret);
                }
            }

            @Override
            public void onUploadError(String errMsg) {
                if (callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", -1);
                    ret.put("msg", errMsg);
                    // invoke is used only for the two final results, ending the callback after
                    // error or success.
                    callback.invoke(ret);
                }
            }

            @Override
            public void onUploadSuccess(String url) {
                if (callback != null) {
                    JSONObject ret = new JSONObject();
                    ret.put("code", 0);
                    ret.put("data", url);
                    callback.invoke(ret);
                }
            }
        });
    }





}
