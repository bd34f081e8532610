/*
 * Declares a Retrofit multipart POST that sends one part to the log-accepting endpoint.
 */
package com.ixteto.cloud.module.network.api;

import com.ixteto.cloud.module.network.ApiResult;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UploadApi {
    /**
     * The leading slash resolves against the base URL's host root.
     */
    @Multipart
    @POST("/api/log-service/frontLog/acceptFrontLog")
    Call<ApiResult> upload(@Part MultipartBody.Part requestBody);

}
