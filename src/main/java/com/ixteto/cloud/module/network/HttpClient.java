/*
 * Builds a new OkHttpClient on each call, with a 15-second connect timeout and 60-second read and
 * write timeouts.
 */
package com.ixteto.cloud.module.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClient {
    /**
     * 默认的网络连接对象
     */
    public static OkHttpClient getDefaultHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 设置超时
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);

        return builder.build();
    }
}
