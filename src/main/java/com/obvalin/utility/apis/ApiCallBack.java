package com.obvalin.utility.apis;

/**
 * Result of an asynchronous lookup: the data, or a failure message.
 */
public abstract class ApiCallBack<T> {

    public abstract void onDataObtained(T data);

    public abstract void onFailure(String message);
}
