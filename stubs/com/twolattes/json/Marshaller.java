package com.twolattes.json;

import com.google.gson.Gson;
import org.json.JSONObject;

/**
 * Stand-in for the com.twolattes.json marshaller, which no registry serves: it fills a class's
 * fields from a JSON object, nested objects and arrays included, by handing the work to Gson.
 */
public class Marshaller<T> {

    private final Class<T> type;

    private Marshaller(Class<T> type) {
        this.type = type;
    }

    public static <T> Marshaller<T> create(Class<T> type) {
        return new Marshaller<T>(type);
    }

    public T unmarshall(JSONObject object) {
        return new Gson().fromJson(object.toString(), type);
    }
}
