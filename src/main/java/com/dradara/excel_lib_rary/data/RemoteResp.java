/*
 * Sends the two template requests to the business server through WpsClient's Retrofit service,
 * filling token, appid, _w_env and _w_platform from the current Config. Both go through request,
 * which reports onStart at once on the caller's thread, runs the call on the IO scheduler and
 * delivers onSuccess or onError on the main thread.
 */
package com.dradara.excel_lib_rary.data;

import com.dradara.excel_lib_rary.config.Config;
import com.dradara.excel_lib_rary.data.entity.WpsCommon;
import com.dradara.excel_lib_rary.data.entity.WpsResponse;
import com.dradara.excel_lib_rary.data.net.WpsClient;
import com.dradara.excel_lib_rary.listener.LoadDataListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * 模板相关请求，结果在主线程回调，返回的Disposable可取消请求
 */
public class RemoteResp {

    /**
     * 预览公共模板
     */
    public static Disposable previewTemplate(String templateId, String fileType, LoadDataListener<WpsCommon> listener) {
        // Read per call, so a token set on the Config after startup is used by the next request;
        // setAppConfig must have run first.
        Config config = WpsClient.getAppConfig();
        return request(WpsClient.getInstance().wpsService().previewTemplate(
                config.getToken(),
                templateId,
                config.getAppid(),
                config.get_w_env(),
                fileType,
                config.get_w_platform()), listener);
    }

    /**
     * 复制公共模板，生成自己的可编辑文件
     */
    public static Disposable editPublicTemplate(String fileId, String fileType, LoadDataListener<WpsCommon> listener) {
        Config config = WpsClient.getAppConfig();
        return request(WpsClient.getInstance().wpsService().editPublicTemplate(
                config.getToken(),
                fileId,
                config.getAppid(),
                config.get_w_env(),
                fileType,
                config.get_w_platform()), listener);
    }

    private static Disposable request(Observable<WpsResponse<WpsCommon>> observable, LoadDataListener<WpsCommon> listener) {
        // Called synchronously before subscribing, so it comes before the result callbacks.
        listener.onStart();
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<WpsResponse<WpsCommon>>() {
                    @Override
                    public void onNext(WpsResponse<WpsCommon> response) {
                        // Success needs both code 0 and a data object; for example
                        // {code:0,data:null} goes to onError with the server's msg, which may be
                        // null.
                        if (response.getCode() == 0 && response.getData() != null) {
                            listener.onSuccess(response.getData());
                        } else {
                            listener.onError(response.getMsg());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network, HTTP-status and parse failures from Retrofit arrive here;
                        // disposing the returned Disposable stops both paths.
                        listener.onError(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
