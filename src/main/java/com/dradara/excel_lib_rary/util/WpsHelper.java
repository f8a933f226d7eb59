/*
 * Holds one host callback statically; it stays null until setBizCallBack is called, and the tests
 * show that a null callback does not block export.
 */
package com.dradara.excel_lib_rary.util;

/**
 * 宿主应用交给本库的业务回调
 */
public class WpsHelper {
    private static BizCallBack bizCallBack;

    public interface BizCallBack {
        /**
         * 业务方是否允许导出文件到本地
         */
        boolean canImportFile();
    }

    public static void setBizCallBack(BizCallBack callBack) {
        bizCallBack = callBack;
    }

    public static BizCallBack getBizCallBack() {
        return bizCallBack;
    }
}
