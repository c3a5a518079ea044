/*
 * Declares one Retrofit endpoint that posts an email, subject and message as a form to
 * /v1/feedbacks and passes the server's Notice reply to the callback.
 */
package com.priritix.deepspace.apis;

import com.priritix.deepspace.models.Notice;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ThirdPartyApi {

    @FormUrlEncoded
    @POST("/v1/feedbacks")
    void sendFeedback(
            @Field("email") String email,
            @Field("subject") String subject,
            @Field("message") String message,
            Callback<Notice> callback
    );
}
