/*
 * Keeps the current Config and a lazily built Retrofit client for WpsService, both static.
 * setAppConfig replaces the config and drops the client, so the next getInstance rebuilds it
 * against the new serverUrl; both methods lock on the class.
 */
package com.dradara.excel_lib_rary.data.net;

import com.dradara.excel_lib_rary.config.Config;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 业务服务端的请求入口
 */
public class WpsClient {
    private static Config appConfig;
    private static WpsClient instance;
    private final WpsService wpsService;

    private WpsClient(Config config) {
        wpsService = new Retrofit.Builder()
                .baseUrl(config.getServerUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
                .create(WpsService.class);
    }

    /**
     * 宿主应用在打开 EditActivity 之前设置
     */
    public static synchronized void setAppConfig(Config config) {
        appConfig = config;
        instance = null;
    }

    public static Config getAppConfig() {
        return appConfig;
    }

    public static synchronized WpsClient getInstance() {
        if (instance == null) {
            // Builds from whatever config is set now; with none set, getServerUrl on null throws
            // NullPointerException.
            instance = new WpsClient(appConfig);
        }
        return instance;
    }

    public WpsService wpsService() {
        return wpsService;
    }
}
