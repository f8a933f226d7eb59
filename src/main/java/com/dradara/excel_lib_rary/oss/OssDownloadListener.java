/*
 * OssManager.downloadWps calls exactly one: success with the written path, or failure.
 */
package com.dradara.excel_lib_rary.oss;

/**
 * 文件下载回调，在网络线程中调用
 */
public interface OssDownloadListener {
    void success(String path);

    void failure(Exception e);
}
