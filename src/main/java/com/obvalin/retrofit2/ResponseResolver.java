package com.obvalin.retrofit2;

import android.app.Activity;
import android.app.ProgressDialog;

import com.google.gson.stream.MalformedJsonException;
import com.obvalin.R;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns an answer into success(body) for SUCCESS and AVAIBALITY_STATUS_CHANGED, and into
 * failure(APIError) for any other status, an HTTP error, an unreadable answer or no answer
 * (NETWORK_ERROR). Both are always called, with a non-null argument; dialogs are shown only while
 * the activity is alive. The loader shows from construction, which is when the request is queued.
 */
public abstract class ResponseResolver<T> implements Callback<T> {

    private final Activity activity;
    private final boolean showErrorDialog;
    private ProgressDialog progressDialog;

    /**
     * With a loader and without an error dialog: the caller handles failures itself.
     */
    public ResponseResolver(Activity activity) {
        this(activity, true, false);
    }

    public ResponseResolver(Activity activity, Boolean showLoader, Boolean showErrorDialog) {
        this.activity = activity;
        this.showErrorDialog = Boolean.TRUE.equals(showErrorDialog);
        if (Boolean.TRUE.equals(showLoader) && isActivityAlive()) {
            progressDialog = ProgressDialog.show(activity, null,
                    Restring.getString(activity, R.string.please_wait_text), true, false);
        }
    }

    public abstract void success(T response);

    public abstract void failure(APIError<?> error);

    public Activity getActivity() {
        return activity;
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        dismissLoader();
        T body = response.body();
        if (body == null) {
            int code = response.isSuccessful() ? Codes.StatusCode.ERROR_IN_EXECUTION.getCode() : response.code();
            failure(new APIError<>(code, errorText()));
        } else if (body instanceof CommonResponse) {
            CommonResponse commonResponse = (CommonResponse) body;
            int status = commonResponse.getStatus();
            if (status == Codes.StatusCode.SUCCESS.getCode()
                    || status == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED.getCode()) {
                success(body);
            } else {
                String message = commonResponse.getMessage() == null ? errorText() : commonResponse.getMessage();
                if (showErrorDialog && isActivityAlive()) {
                    new AlertDialog.Builder(activity).message(message).build().show();
                }
                failure(new APIError<>(status, message));
            }
        } else {
            success(body);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        dismissLoader();
        t.printStackTrace();
        boolean noAnswer = t instanceof IOException && !(t instanceof MalformedJsonException);
        Codes.StatusCode code = noAnswer ? Codes.StatusCode.NETWORK_ERROR : Codes.StatusCode.ERROR_IN_EXECUTION;
        failure(new APIError<>(code.getCode(), errorText()));
    }

    private boolean isActivityAlive() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void dismissLoader() {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isDestroyed()) {
            progressDialog.dismiss();
        }
    }

    private String errorText() {
        return activity == null ? "" : Restring.getString(activity, R.string.some_error_occurred);
    }
}
