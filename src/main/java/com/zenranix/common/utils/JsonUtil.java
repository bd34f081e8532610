/*
 * Wraps fastjson serialization and parsing so that any exception is printed and swallowed. Callers
 * get null instead, so a null return must be treated as a possible failure.
 */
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
        String json = null;
        try {
            json = JSON.toJSONString(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static <T> T toObject(String json, Class<T> clz) {
        T object = null;
        try {
            object = JSON.parseObject(json, clz);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }


    /**
     * A Type, unlike a Class, can describe generic targets such as a list of a given element
     * class, so this overload parses those.
     */
    public static <T> T toObject(String json, Type t) {
        T object = null;
        try {
            object = JSON.parseObject(json, t);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

}
