/*
 * One Gson instance is shared by every call. The Type overload reads generic targets such as
 * lists. The Class overload reads plain classes.
 */
package com.galsaza.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * JSON to and from objects (Gson). Text that does not parse gives null.
 */
public class JsonUtils {

    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Type type) {
        try {
            // Only JsonParseException is caught, which covers malformed text and mismatched
            // shapes. Any other runtime error still reaches the caller.
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
