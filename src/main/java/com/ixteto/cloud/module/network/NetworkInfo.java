/*
 * Keeps one process-wide instance holding the token, host and user id that network code sets and
 * reads.
 */
package com.ixteto.cloud.module.network;

import android.util.Log;

public class NetworkInfo {
    private static  volatile NetworkInfo sInstance;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static NetworkInfo getInstance() {
        if (sInstance == null) {
            synchronized (NetworkInfo.class) {
                if (sInstance == null) {
                    sInstance = new NetworkInfo();
                }
            }
        }
        return sInstance;
    }

    private String token;
    private String host;
    private String userId;

    public void setToken(String token) {
        this.token = token;
    }

    public void setHost(String host) {
        Log.d("ixteto-plugin", "setHost: " + host);
        this.host = host;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getHost() {
        return host;
    }

    public String getUserId() {
        return userId;
    }
}
