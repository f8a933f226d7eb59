/*
 * Filled by Gson through Retrofit's converter; T is WpsCommon for every service method that uses
 * this wrapper.
 */
package com.dradara.excel_lib_rary.data.entity;

/**
 * 业务服务端的应答 {code, msg, data}，code 为 0 表示成功
 */
public class WpsResponse<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
