/*
 * OssManager's upload reports progress as a whole percent, then success with the OSS request and
 * result, or failure without detail.
 */
package com.dradara.excel_lib_rary.oss;

import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.util.List;

/**
 * oss 上传回调，在 oss 的线程中调用
 */
public interface OssUploadListener {
    void progress(int progress);

    void success(PutObjectRequest request, PutObjectResult result);

    void success(List<String> pathList);

    void failure();
}
