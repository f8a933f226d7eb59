/*
 * Declares the business-server endpoints for Retrofit. Each call sends the login token as the
 * token header and returns an Observable that makes the request when subscribed. newFile, preview
 * and upload yield raw JsonObject answers for callers to pick apart, while getNewFile and both
 * template calls are parsed into WpsResponse<WpsCommon>. POST bodies built from @Field need
 * @FormUrlEncoded; upload instead sends a caller-built RequestBody as is. Query and form names
 * such as _w_appid and file_id are the server's wire names and stay fixed when the Java parameters
 * are renamed.
 */
package com.dradara.excel_lib_rary.data.net;

import com.dradara.excel_lib_rary.data.entity.WpsCommon;
import com.dradara.excel_lib_rary.data.entity.WpsResponse;
import com.google.gson.JsonObject;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 业务服务端接口
 */
public interface WpsService {
    /**
     * 新建空白文件，返回 {code, data:{id, redirect_url}}
     */
    @FormUrlEncoded
    @POST("wps/file/new")
    Observable<JsonObject> newFile(@Header("token") String token,
                                   @Field("_w_appid") String appid,
                                   @Field("_w_env") String w_env,
                                   @Field("file_type") String fileType,
                                   @Field("_w_platform") String w_platform,
                                   @Field("name") String filename);

    /**
     * 编辑服务端文件，返回 {data:{id, preview_url}}
     */
    @GET("wps/file/preview")
    Observable<JsonObject> preview(@Header("token") String token,
                                   @Query("file_id") String fileId,
                                   @Query("_w_appid") String appid,
                                   @Query("_w_env") String w_env,
                                   @Query("file_type") String fileType,
                                   @Query("_w_platform") String w_platform);

    /**
     * 登记已上传到 oss 的文件，返回 {data:{id, preview_url}}
     */
    @POST("wps/file/upload")
    Observable<JsonObject> upload(@Header("token") String token, @Body RequestBody body);

    /**
     * 文件的名称和下载链接
     */
    @GET("wps/file/download")
    Observable<WpsResponse<WpsCommon>> getNewFile(@Header("token") String token,
                                                  @Query("file_id") String fileId,
                                                  @Query("_w_appid") String appid,
                                                  @Query("_w_env") String w_env,
                                                  @Query("_w_platform") String w_platform);

    /**
     * Opens a public template for viewing by template_id, while editPublicTemplate below posts the
     * same fields as a form with file_id and makes the user's own copy. In the tests, viewing
     * template 1 loads /office/1, and copying it yields a new, non-template file with the same
     * bytes.
     */
    @GET("wps/template/preview")
    Observable<WpsResponse<WpsCommon>> previewTemplate(@Header("token") String token,
                                                       @Query("template_id") String templateId,
                                                       @Query("_w_appid") String appid,
                                                       @Query("_w_env") String w_env,
                                                       @Query("file_type") String fileType,
                                                       @Query("_w_platform") String w_platform);

    /**
     * 复制公共模板为自己的文件
     */
    @FormUrlEncoded
    @POST("wps/template/copy")
    Observable<WpsResponse<WpsCommon>> editPublicTemplate(@Header("token") String token,
                                                          @Field("file_id") String fileId,
                                                          @Field("_w_appid") String appid,
                                                          @Field("_w_env") String w_env,
                                                          @Field("file_type") String fileType,
                                                          @Field("_w_platform") String w_platform);
}
