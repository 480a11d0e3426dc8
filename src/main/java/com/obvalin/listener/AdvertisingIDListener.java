package com.obvalin.listener;

import com.obvalin.retrofit2.CommonParams;

/**
 * Called once the advertising id (when it could be had) has been added to the request params.
 */
public interface AdvertisingIDListener {

    void onSuccess(CommonParams.Builder builder);
}
