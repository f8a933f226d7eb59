/*
 * Gson fills these private fields from the data object of a business-server answer; the field
 * names match the JSON keys, including preview_url and download_url.
 */
package com.dradara.excel_lib_rary.data.entity;

/**
 * 服务端文件：id、名称、预览（编辑）地址和下载地址
 */
public class WpsCommon {
    private String id;
    private String name;
    private String preview_url;
    private String download_url;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPreview_url() {
        return preview_url;
    }

    public String getDownload_url() {
        return download_url;
    }
}
