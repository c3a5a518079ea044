/*
 * Declares the Retrofit interface for account, profile, offline radio and verification-code
 * endpoints. Each void method runs asynchronously and reports the parsed response or failure to
 * its Callback. Calls with @Body send a converted object as the request body, calls marked
 * FormUrlEncoded send their @Field arguments as form fields, and only some methods carry the token
 * header.
 */
package com.priritix.deepspace.service;

import com.priritix.deepspace.models.Device;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.Sign;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.http;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface UserService {
    @POST("/v1/users/sign_in")
    void SignIn(@Body Sign.In signIn, Callback<User.WrapUser> cbWrap);

    @POST("/v1/users/sign_up")
    void SignUp(@Body Sign.Up sign, Callback<User.WrapUser> cbWrap);

    /**
     * Form-encoded, so the device udid goes in the body as a field next to the token header.
     */
    @FormUrlEncoded
    @http.BODY_DELETE("/v1/users/sign_out")
    void SignOut(@Header("X-Yufm-Authentication-Token") String auth_token, @Field("udid") String udid, Callback<Notice> cb);

    @POST("/v1/third_parties/weixin")
    void SignUpThroughWX(@Body Sign.WX wx, Callback<User.WrapUser> cbWrap);

    @POST("/v1/third_parties/weibo")
    void SignUpThroughWB(@Body Sign.WB wb, Callback<User.WrapUser> cbWrap);

    @GET("/v1/users/show")
    void GetUser(@Header("X-Yufm-Authentication-Token") String auth_token,Callback<User.WrapUser> cbWrap);

    /**
     * Profile and password updates both send a wrapped user object, but the password update gets
     * back only a notice.
     */
    @PUT("/v1/users")
    void UpdateProfile(@Header("X-Yufm-Authentication-Token") String auth_token,@Body User.WrapUser wrapUser, Callback<User.WrapUser> cbWrap);

    @PUT("/v1/users/update_password")
    void UpdatePassword(@Header("X-Yufm-Authentication-Token") String auth_token,@Body User.WrapUser wrapUser,Callback<Notice> cbNotice);

    /**
     * per_page and start are appended to the URL as query parameters, with the user id filling the
     * path.
     */
    @GET("/v1/users/{id}/radios")
    void GetRadios(@Header("X-Yufm-Authentication-Token") String auth_token, @Path("id") String id, @Query("per_page") int per_page, @Query("start") String start,  Callback<Radio.Collection> cbRadio);

    /**
     * Only start is sent as a query parameter here; no page size is passed.
     */
    @GET("/v1/users/{id}/offline_radios")
    void getOfflineRadios(@Header("X-Yufm-Authentication-Token") String auth_token, @Path("id") String id, @Query("start") String start, Callback<Radio.OfflineCollection> cbRadio);

    @POST("/v1/users/diff_offline_radios")
    void getDiffOfflineRadios(@Header("X-Yufm-Authentication-Token") String auth_token, @Body String body, Callback<Radio.DiffOfflineRadios> cb);

    @POST("/v1/radios/{id}/offline")
    void sendOfflineReq(@Header("X-Yufm-Authentication-Token") String auth_token, @Path("id") String id, Callback<Notice> cb);

    @DELETE("/v1/radios/{id}/radio_offlines")
    void deleteOfflineRadio(@Header("X-Yufm-Authentication-Token") String auth_token, @Path("id") String id, Callback<Notice> cb);

    /**
     * Sent without the token header; date, city, location and coordinates all go as string form
     * fields.
     */
    @FormUrlEncoded
    @POST("/v1/genius/now")
    void GetPresentRadios(@Field("uid") String uid,@Field("dt") String dt, @Field("city") String city, @Field("location") String location,
                          @Field("latitude") String latitude, @Field("longitude") String longitude, Callback<Radio.PresentCollection> cb);

    @POST("/v1/init")
    void init(@Header("X-Yufm-Authentication-Token") String auth_token, @Body Device.Wrap body, Callback<User.Init> initInfo);

    /**
     * This call and those below send no token header; the inputs are the body object or form
     * fields only.
     */
    @POST("/v1/users/anonymize")
    void Anonymize(@Body Sign.Custom custom,Callback<User.WrapUser> cbWrap);

    @POST("/v1/users/reset_password_through_mobile")
    public void ResetPasswordThroughMobile(@Body Sign.ResetPassword reset,Callback<Notice> cbNotice);

    @FormUrlEncoded
    @POST("/v1/users/send_reset_password_verification_code")
    public void SendVerificationCode(@Field("mobile") String phone,Callback<Notice> cbNotice);

    @FormUrlEncoded
    @POST("/v1/users/send_register_verification_code")
    public void SendRegisterVerificationCode(@Field("mobile") String phone,Callback<Notice> cbNotice);


    /**
     * The register and reset flows use separate send and verify endpoints, each taking the mobile
     * number and the code as form fields.
     */
    @FormUrlEncoded
    @POST("/v1/users/verify_verification_code")
    public void VerifyRegisterCode(@Field("mobile") String phone,@Field("verification_code") String verification_code,Callback<Notice> cbNotice);

    @FormUrlEncoded
    @POST("/v1/users/verify_reset_password_verification_code")
    public void VerifyVerificationCode(@Field("mobile") String phone,@Field("verification_code") String verification_code,Callback<Notice> cbNotice);

    @FormUrlEncoded
    @POST("/v1/users/send_email_reset_password_token")
    public void SendResetPasswordReq(@Field("email") String email,Callback<Notice> cbNotice);

}
