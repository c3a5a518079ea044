/*
 * Retrofit interface for account and user calls. These cover device init, mobile registration and
 * password reset, sign-in and third-party sign-up, sign-out, profile and password updates, and
 * radio listings. The registration and reset flows each pair a send-code call with a verify call
 * that takes the same mobile field. Calls that create or recover a session take no token header,
 * while most calls on an existing account do. Every method returns void and delivers its parsed
 * result to the trailing Callback.
 */
package com.priritix.deepspace.services;

import com.priritix.deepspace.models.Device;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.Sign;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.http;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface UserService {
    /**
     * Device.Wrap is written into the request body by Retrofit's configured converter, and the
     * reply is parsed as User.Init.
     */
    @POST("/v1/init")
    void init(
            @Header("X-Yufm-Authentication-Token") String token,
            @Body Device.Wrap dw, Callback<User.Init> response
    );

    /**
     * No token header is sent; the mobile number goes as the single form field.
     */
    @FormUrlEncoded
    @POST("/v1/users/send_register_verification_code")
    void SendRegisterVerificationCode(@Field("mobile") String mobile,
                                      Callback<Notice> response
    );

    /**
     * Sends the mobile number again together with the code under the verification_code field name.
     */
    @FormUrlEncoded
    @POST("/v1/users/verify_verification_code")
    void VerifyRegisterCode(@Field("mobile") String mobile,
                            @Field("verification_code") String verificationCode,
                            Callback<Notice> response
    );

    /**
     * Sends no token header, since the Sign.Up body object carries everything this call sends.
     */
    @POST("/v1/users/sign_up")
    void SignUp(@Body Sign.Up signup,
                Callback<User.WrapUser> response
    );

    /**
     * Same shape as SignUp, but posts a Sign.WB body to the weibo third-party path.
     */
    @POST("/v1/third_parties/weibo")
    void SignUpThroughWB(@Body Sign.WB signup,
                Callback<User.WrapUser> response
    );

    /**
     * Same shape as SignUp, but posts a Sign.WX body to the weixin third-party path.
     */
    @POST("/v1/third_parties/weixin")
    void SignUpThroughWX(@Body Sign.WX signup,
                Callback<User.WrapUser> response
    );

    /**
     * Reset counterpart of SendRegisterVerificationCode: the same single mobile field on a
     * different path.
     */
    @FormUrlEncoded
    @POST("/v1/users/send_reset_password_verification_code")
    void SendVerificationCode(@Field("mobile") String mobile,
                              Callback<Notice> response
    );

    /**
     * Pairs with SendVerificationCode, sending the mobile and the code under the same field names
     * as VerifyRegisterCode.
     */
    @FormUrlEncoded
    @POST("/v1/users/verify_reset_password_verification_code")
    void VerifyVerificationCode(@Field("mobile") String mobile,
                                @Field("verification_code") String verificationCode,
                                Callback<Notice> response
    );

    /**
     * Sign.ResetPassword travels as the body, with no token header.
     */
    @POST("/v1/users/reset_password_through_mobile")
    void ResetPasswordThroughMobile(@Body Sign.ResetPassword reset,
                                    Callback<Notice> response
    );

    /**
     * Like SignUp, the result is a User.WrapUser, but the body is a Sign.In object.
     */
    @POST("/v1/users/sign_in")
    void SignIn(@Body Sign.In signin,
                Callback<User.WrapUser> response
    );

    /**
     * Posts a Sign.Custom body and, like sign-in, gets back a User.WrapUser.
     */
    @POST("/v1/users/anonymize")
    void Anonymize(@Body Sign.Custom custom,
                Callback<User.WrapUser> response
    );

    /**
     * Uses the project's own BODY_DELETE annotation from http instead of Retrofit's DELETE, so
     * that the udid form field can be sent along with it.
     */
    @http.BODY_DELETE("/v1/users/sign_out")
    @FormUrlEncoded
    void SignOut(@Header("X-Yufm-Authentication-Token") String token,
                 @Field("udid") String udid,
                 Callback<Notice> response
    );


    /**
     * Sends the whole User.WrapUser body but receives only a Notice, unlike UpdateProfile, which
     * returns the user.
     */
    @PUT("/v1/users/update_password")
    void UpdatePassword(@Header("X-Yufm-Authentication-Token") String token,
                        @Body User.WrapUser user,
                        Callback<Notice> response
    );

    @PUT("/v1/users")
    void UpdateProfile(@Header("X-Yufm-Authentication-Token") String token,
                       @Body User.WrapUser user,
                       Callback<User.WrapUser> response
    );

    /**
     * uid fills the path, while count and start become query parameters; count 20 with start "a1"
     * gives /v1/users/{uid}/radios?per_page=20&start=a1.
     */
    @GET("/v1/users/{id}/radios")
    void GetRadios(@Header("X-Yufm-Authentication-Token") String token,
                   @Path("id") String uid,
                   @Query("per_page") int count,
                   @Query("start") String start,
                   Callback<Radio.Collection> response
    );

    /**
     * No id is passed, so the user is picked out only by the token header.
     */
    @GET("/v1/users/show")
    void GetUser(@Header("X-Yufm-Authentication-Token") String token,
                 Callback<User.WrapUser> response
    );

    /**
     * Callback<Object> means the reply is not mapped onto any model class.
     */
    @GET("/v1/genius/jinglogin")
    void JingLogin(@Header("X-Yufm-Authentication-Token") String token,
                   @Query("uid") String uid,
                   Callback<Object> response
        );

    /**
     * Same shape as JingLogin, on the dblogin path.
     */
    @GET("/v1/genius/dblogin")
    void DoubanLogin(@Header("X-Yufm-Authentication-Token") String token,
                   @Query("uid") String uid,
                   Callback<Object> response
    );


    /**
     * Sends no token header, and all six fields, latitude and longitude included, are strings, so
     * callers must format numbers themselves.
     */
    @FormUrlEncoded
    @POST("/v1/genius/now")
    void GetPresentRadios(@Field("uid") String uid,
                          @Field("dt") String dt,
                          @Field("city") String city,
                          @Field("location") String location,
                          @Field("latitude") String latitude,
                          @Field("longitude") String longitude,
                          Callback<Radio.PresentCollection> response
    );

}
