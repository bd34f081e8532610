package com.ixteto.cloud.module.log;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixteto.cloud.module.log.util.FileUtil;
import com.ixteto.cloud.module.network.ApiResult;
import com.ixteto.cloud.module.network.HttpClient;
import com.ixteto.cloud.module.network.NetworkInfo;
import com.ixteto.cloud.module.network.api.UploadApi;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Uploads the rolled log files (upload-*.txt, left by FileLogUtil in the log folder and in each tag
 * folder) to the log server, one multipart part "file" per request, at once and then every
 * UPLOAD_PERIOD_MINUTES. A file is deleted when the server answers ApiResult code SUCCESS_CODE.
 * The token and user id go in the "token" and "userId" headers when they are set.
 */
public class ModuleLog {
    private static final String TAG = "ixteto-plugin";
    private static final int SUCCESS_CODE = 200;
    private static final long UPLOAD_PERIOD_MINUTES = 10;
    private static final String UPLOAD_PREFIX = "upload-";

    private static volatile ModuleLog sInstance;

    private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> mTask;
    private volatile UploadApi mUploadApi;

    public static ModuleLog getInstance() {
        if (sInstance == null) {
            synchronized (ModuleLog.class) {
                if (sInstance == null) {
                    sInstance = new ModuleLog();
                }
            }
        }
        return sInstance;
    }

    public void initNetWork(String host, String token, String userId) {
        NetworkInfo.getInstance().setHost(host);
        NetworkInfo.getInstance().setToken(token);
        NetworkInfo.getInstance().setUserId(userId);
        OkHttpClient client = HttpClient.getDefaultHttpClient().newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        String token = NetworkInfo.getInstance().getToken();
                        String userId = NetworkInfo.getInstance().getUserId();
                        if (!TextUtils.isEmpty(token)) {
                            builder.header("token", token);
                        }
                        if (!TextUtils.isEmpty(userId)) {
                            builder.header("userId", userId);
                        }
                        return chain.proceed(builder.build());
                    }
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(host.endsWith("/") ? host : host + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        mUploadApi = retrofit.create(UploadApi.class);
    }

    /**
     * Starts (or restarts) the periodic upload to the host that initNetWork set; a later call replaces
     * the earlier one.
     */
    public synchronized void schedule(Context context, String host) {
        final Context appContext = context.getApplicationContext();
        if (mTask != null) {
            mTask.cancel(false);
        }
        mTask = mExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                upload(appContext);
            }
        }, 0, UPLOAD_PERIOD_MINUTES, TimeUnit.MINUTES);
    }

    private void upload(Context context) {
        for (File file : getUploadFiles(context)) {
            try {
                RequestBody body = RequestBody.create(MediaType.parse("text/plain"), file);
                MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), body);
                retrofit2.Response<ApiResult> response = mUploadApi.upload(part).execute();
                ApiResult result = response.body();
                Log.d(TAG, "upload " + file.getName() + ": " + response.code() + " " + result);
                if (response.isSuccessful() && result != null && result.code == SUCCESS_CODE) {
                    file.delete();
                }
            } catch (Exception e) {
                // The file stays and is tried again on the next run.
                Log.d(TAG, "upload " + file.getName() + " failed: " + e.getMessage());
            }
        }
    }

    /**
     * The rolled files of the log folder and of its tag folders; log.txt itself is still written to.
     */
    private List<File> getUploadFiles(Context context) {
        List<File> files = new ArrayList<>();
        for (File file : FileUtil.getLogFileList(context)) {
            if (file.isDirectory()) {
                for (File child : FileUtil.getLogFileList(context, file.getName())) {
                    if (isRolled(child)) {
                        files.add(child);
                    }
                }
            } else if (isRolled(file)) {
                files.add(file);
            }
        }
        return files;
    }

    private static boolean isRolled(File file) {
        return file.isFile() && file.getName().startsWith(UPLOAD_PREFIX);
    }
}
