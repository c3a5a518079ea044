/*
 * Retrofit interface for radio calls: fetching track lists, loading one radio, and toggling,
 * remixing or deleting it. Every method takes the X-Yufm-Authentication-Token header value as its
 * first argument. Each returns void and takes a Callback last, so Retrofit runs the request
 * asynchronously and hands the parsed Track.Collection, Radio.WrapRadio or Notice to that
 * callback.
 */
package com.priritix.deepspace.services;

import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.Track;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;

public interface RadioService {
    @FormUrlEncoded
    @POST("/v1/genius/play")
    void getTracks(@Header("X-Yufm-Authentication-Token") String token,
                   @Field("uid") String uid,
                   @Field("radioid") String radioid,
                   @Field("bitrate") String bitrate,
                   Callback<Track.Collection> response);

    /**
     * Same form fields and result type as getTracks; only the endpoint path differs.
     */
    @FormUrlEncoded
    @POST("/v1/genius/favorite")
    void getFavoriteTracks(@Header("X-Yufm-Authentication-Token") String token,
                   @Field("uid") String uid,
                   @Field("radioid") String radioid,
                   @Field("bitrate") String bitrate,
                   Callback<Track.Collection> response);

    /**
     * Unlike the two calls above, no radioid field is sent, only uid and bitrate.
     */
    @FormUrlEncoded
    @POST("/v1/genius/radio/personal")
    void getPrivateTracks(@Header("X-Yufm-Authentication-Token") String token,
                          @Field("uid") String uid,
                          @Field("bitrate") String bitrate,
                          Callback<Track.Collection> response);

    /**
     * The id argument replaces {id} in the path, so for id "42" the request goes to /v1/radios/42.
     */
    @GET("/v1/radios/{id}")
    void getRadio(@Header("X-Yufm-Authentication-Token") String token,
                  @Path("id") String id,
                  Callback<Radio.WrapRadio> response);

    /**
     * No form or body fields are sent; the radio is named only by the path id.
     */
    @POST("/v1/radios/{id}/toggle_like")
    void likeToggle(@Header("X-Yufm-Authentication-Token") String token,
                  @Path("id") String id,
                  Callback<Notice> response);

    /**
     * Same shape as likeToggle: the token header, the path id and a Notice result.
     */
    @POST("/v1/radios/{id}/tmp_remix")
    void tmpRemix(@Header("X-Yufm-Authentication-Token") String token,
                    @Path("id") String id,
                    Callback<Notice> response);

    /**
     * Sends an HTTP DELETE to the same path that getRadio reads from.
     */
    @DELETE("/v1/radios/{id}")
    void delete(@Header("X-Yufm-Authentication-Token") String token,
                  @Path("id") String id,
                  Callback<Notice> response);


}
