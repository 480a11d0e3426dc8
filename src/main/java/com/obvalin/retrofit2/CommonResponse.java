package com.obvalin.retrofit2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

/**
 * The answer of every endpoint: {"status": int, "message": text, "data": object, array or null}.
 */
public class CommonResponse {

    private int status;
    private String message;
    private JsonElement data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The data turned into the given model (an object or an array type); null when there is none.
     */
    public <T> T toResponseModel(Class<T> clazz) {
        return new Gson().fromJson(data, clazz);
    }
}
