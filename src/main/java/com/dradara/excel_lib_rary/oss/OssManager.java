/*
 * Moves file bytes between the device and remote storage. Uploads build a fresh OSSClient from the
 * current Config on each call and report through OssUploadListener on the SDK's threads. Downloads
 * share one OkHttpClient, stream the body into the target file and report through
 * OssDownloadListener on OkHttp's threads. Neither method blocks the caller.
 */
package com.dradara.excel_lib_rary.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.dradara.excel_lib_rary.config.Config;
import com.dradara.excel_lib_rary.data.net.WpsClient;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * 文件上传到 oss，以及从下载链接保存文件到本地
 */
public class OssManager {
    private static OssManager instance;
    /**
     * One client for every download, so connection pools and threads are reused.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();

    public static synchronized OssManager getInstance() {
        if (instance == null) {
            instance = new OssManager();
        }
        return instance;
    }

    /**
     * 上传 wps 文件，对象名为 appid/envString/userId/objectName
     */
    public void updateWpsFileToIjjStatic(String localPath, String objectName, String appid, String envString,
                                         String userId, OssUploadListener listener) {
        Config config = WpsClient.getAppConfig();
        OSSClient oss = new OSSClient(config.getContext(), config.getOssEndpoint(),
                new OSSPlainTextAKSKCredentialProvider(config.getOssAccessKeyId(), config.getOssAccessKeySecret()));
        // Joined with slashes: appid excel-app, envString dev, userId u1001 and objectName f.xlsx
        // give excel-app/dev/u1001/f.xlsx.
        String objectKey = appid + "/" + envString + "/" + userId + "/" + objectName;
        PutObjectRequest request = new PutObjectRequest(config.getOssBucket(), objectKey, localPath);
        // The percent is computed in long before the cast: 512 of 2048 bytes gives 51200 / 2048 =
        // 25.
        request.setProgressCallback((putRequest, currentSize, totalSize) ->
                listener.progress((int) (currentSize * 100 / totalSize)));
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest putRequest, PutObjectResult result) {
                listener.success(putRequest, result);
            }

            @Override
            public void onFailure(PutObjectRequest putRequest, ClientException clientException,
                                  ServiceException serviceException) {
                // The listener gets no exception detail for either client or service errors.
                listener.failure();
            }
        });
    }

    /**
     * 下载文件到 localPath
     */
    public void downloadWps(String localPath, String url, OssDownloadListener listener) {
        okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.failure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response res = response) {
                    // A non-2xx status becomes an IOException so it shares the failure path below;
                    // for example, a 404 reports 下载失败：404.
                    if (!res.isSuccessful()) {
                        throw new IOException("下载失败：" + res.code());
                    }
                    // Okio.sink opens a FileOutputStream, which creates or truncates the file; a
                    // missing parent directory fails here as an IOException.
                    try (BufferedSink sink = Okio.buffer(Okio.sink(new File(localPath)))) {
                        sink.writeAll(res.body().source());
                    }
                } catch (IOException e) {
                    listener.failure(e);
                    // Returning keeps success from firing after a failure; success runs only once
                    // the response and the file are closed.
                    return;
                }
                listener.success(localPath);
            }
        });
    }
}
