package com.zenranix.common.utils;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Type;

/**
 * json工具类
 */
public class JsonUtil {

    /**
     * 把对象转为json字符串
     * @param object
     * @return
     */
    public static String toJson(Object object) {
        // Returns null when serialisation throws; the error is only printed.
        String userInfoJson = null;
        try {
            userInfoJson = JSON.toJSONString(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfoJson;
    }

    /**
     * Returns null for unparsable input, so callers must null-check.
     */
    public static <T> T toObject(String userInfoJson, Class<T> clz) {
        T userInfo = null;
        try {
            userInfo = JSON.parseObject(userInfoJson, clz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo;
    }


    /**
     * For generic targets; T is unchecked, so a wrong type fails at the caller's assignment.
     */
    public static <T> T toObject(String userInfoJson, Type t) {
        T userInfo = null;
        try {
            userInfo = JSON.parseObject(userInfoJson, t);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userInfo;
    }

}
