/*
 * Holds a server reply's numeric code and message, with a readable toString.
 */
package com.ixteto.cloud.module.network;

public class ApiResult {
    public int code;
    public String message;
    @Override
    public String toString() {
        return "ApiResult{" + "code=" + code + ", message='" + message + '\'' + '}';
    }
}
