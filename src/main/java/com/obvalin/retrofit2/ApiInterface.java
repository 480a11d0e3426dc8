/*
 * Declares the calls that Retrofit turns into HTTP requests. Each method returns an unexecuted
 * Call whose body parses into CommonResponse, and the caller chooses whether to execute or enqueue
 * it. Every method except uploadProfilePic sends its map as URL-encoded form fields, and each
 * relative path resolves against the base URL that the Retrofit instance was built with.
 */
package com.obvalin.retrofit2;

import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;

/**
 * The fleet server's endpoints: each a POST of form fields to /&lt;method name&gt;.
 */
public interface ApiInterface {

    /**
     * Retrofit rejects a null map, or a null key or value in it, with IllegalArgumentException
     * when it builds the request, so callers must drop or replace nulls first.
     */
    @FormUrlEncoded
    @POST("fleetAccessTokenLogin")
    Call<CommonResponse> fleetAccessTokenLogin(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleetLogin")
    Call<CommonResponse> fleetLogin(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleetLogout")
    Call<CommonResponse> fleetLogout(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("getTranslations")
    Call<CommonResponse> getTranslations(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleetForgotPassword")
    Call<CommonResponse> fleetForgotPassword(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("editProfile")
    Call<CommonResponse> editProfile(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("submitFleetRight")
    Call<CommonResponse> submitFleetRight(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("getAllLanguages")
    Call<CommonResponse> getAllLanguages(@FieldMap Map<String, String> map);

    /**
     * Multipart: each map key becomes a part name and each RequestBody supplies that part's
     * content and media type, so a file and plain text fields go in one request.
     */
    @Multipart
    @POST("uploadProfilePic")
    Call<CommonResponse> uploadProfilePic(@PartMap Map<String, RequestBody> map);

    @FormUrlEncoded
    @POST("viewSignupFleet")
    Call<CommonResponse> viewSignupFleet(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("getTeamTagsOnSignup")
    Call<CommonResponse> getTeamTagsOnSignup(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("getWeekAvailability")
    Call<CommonResponse> getWeekAvailability(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("createTask")
    Call<CommonResponse> createTask(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("getTemplates")
    Call<CommonResponse> getTemplates(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("fleetSignup")
    Call<CommonResponse> fleetSignup(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("saveSignupFleet")
    Call<CommonResponse> saveSignupFleet(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("updateDayAvailability")
    Call<CommonResponse> updateDayAvailability(@FieldMap Map<String, String> map);
}
