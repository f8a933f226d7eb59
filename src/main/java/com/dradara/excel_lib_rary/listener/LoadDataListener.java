/*
 * RemoteResp calls onStart first, then onSuccess or onError on the main thread.
 */
package com.dradara.excel_lib_rary.listener;

public interface LoadDataListener<T> {
    void onSuccess(T result);

    void onError(String msg);

    void onStart();
}
