/*
 * Static helpers for file names and locations: extensions by editor type or by file name, the
 * export folder on external storage, and media-scanner notices.
 */
package com.dradara.excel_lib_rary.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class FileUtil {
    public static final String DOWNLOAD_DIR = "excel_download";

    /**
     * 文件类型 s/w/p 对应的扩展名（带点）
     */
    public static String getFileExtName(String fileType) {
        // A null type throws NullPointerException from the String switch; any other letter gives
        // no extension.
        switch (fileType) {
            case "s":
                return ".xlsx";
            case "w":
                return ".docx";
            case "p":
                return ".pptx";
            default:
                return "";
        }
    }

    /**
     * 文件名的扩展名（带点），没有时为空
     */
    public static String getExtName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Takes from the last dot: report.v2.xlsx gives .xlsx, and README gives the empty string.
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /**
     * 导出文件的保存位置：存储根目录下的 excel_download，名称为空时取下载链接的文件名
     */
    public static File creteFilePath(String name, String url) {
        File dir = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_DIR);
        dir.mkdirs();
        // Uri.getLastPathSegment leaves out the query, so an empty name with a link ending in
        // /weekly_report.csv?sig=1 gives weekly_report.csv.
        return new File(dir, TextUtils.isEmpty(name) ? Uri.parse(url).getLastPathSegment() : name);
    }

    /**
     * 通知媒体库扫描文件，让文件管理中能看到
     */
    public static void scan(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
