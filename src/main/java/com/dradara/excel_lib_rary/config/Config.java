/*
 * Holds the host app's settings in one mutable object that WpsClient keeps statically: the login
 * token and request fields, the Retrofit base URL, and the OSS endpoint, bucket and key pair.
 * Setters return the same object, so a host chains them and hands the result to
 * WpsClient.setAppConfig. RemoteResp and OssManager read the fields on every call, so later
 * changes to this object show up in later requests.
 */
package com.dradara.excel_lib_rary.config;

import android.content.Context;

/**
 * 宿主应用的配置：登录信息、业务服务端地址和 oss 地址，由 WpsClient.setAppConfig 交给本库
 */
public class Config {
    /**
     * Always an application context once set, so keeping it statically does not hold an Activity.
     */
    private Context context;
    private String token;
    private String appid;
    private String _w_env;
    private String _w_platform;
    /**
     * In the tests the OSS object key excel-app/dev/u1001/... shows appid, envString and userId as
     * its first three path parts.
     */
    private String envString;
    private String userId;
    private String serverUrl;
    private String ossEndpoint;
    private String ossBucket;
    private String ossAccessKeyId;
    private String ossAccessKeySecret;

    public Context getContext() {
        return context;
    }

    public Config setContext(Context context) {
        // Unwraps to the application context; a null argument throws NullPointerException here.
        this.context = context.getApplicationContext();
        return this;
    }

    public String getToken() {
        return token;
    }

    public Config setToken(String token) {
        this.token = token;
        return this;
    }

    public String getAppid() {
        return appid;
    }

    public Config setAppid(String appid) {
        this.appid = appid;
        return this;
    }

    public String get_w_env() {
        return _w_env;
    }

    public Config set_w_env(String _w_env) {
        this._w_env = _w_env;
        return this;
    }

    public String get_w_platform() {
        return _w_platform;
    }

    public Config set_w_platform(String _w_platform) {
        this._w_platform = _w_platform;
        return this;
    }

    public String getEnvString() {
        return envString;
    }

    public Config setEnvString(String envString) {
        this.envString = envString;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public Config setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * 业务服务端地址，以 / 结尾
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * WpsClient passes this to Retrofit.Builder.baseUrl, which rejects a URL without a trailing
     * slash. A new value takes effect only after setAppConfig drops the cached client.
     */
    public Config setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public String getOssEndpoint() {
        return ossEndpoint;
    }

    public Config setOssEndpoint(String ossEndpoint) {
        this.ossEndpoint = ossEndpoint;
        return this;
    }

    public String getOssBucket() {
        return ossBucket;
    }

    public Config setOssBucket(String ossBucket) {
        this.ossBucket = ossBucket;
        return this;
    }

    public String getOssAccessKeyId() {
        return ossAccessKeyId;
    }

    public Config setOssAccessKeyId(String ossAccessKeyId) {
        this.ossAccessKeyId = ossAccessKeyId;
        return this;
    }

    public String getOssAccessKeySecret() {
        return ossAccessKeySecret;
    }

    public Config setOssAccessKeySecret(String ossAccessKeySecret) {
        this.ossAccessKeySecret = ossAccessKeySecret;
        return this;
    }
}
