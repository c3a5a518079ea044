/*
 * Declares the Retrofit interface for radio endpoints; Retrofit builds the implementation from the
 * annotations, and each void method sends its request asynchronously and delivers the parsed body
 * or the error to its Callback. Every call sends the authentication token as a header and fills
 * path segments from @Path arguments.
 */
package com.priritix.deepspace.service;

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
    @GET("/v1/radios/{id}")
    public void getRadio(@Header("X-Yufm-Authentication-Token") String auth_token, @Path("id") String id, Callback<Radio.WrapRadio> cbRadio);

    @FormUrlEncoded
    @POST("/v1/genius/play2")
    public void getTracks(@Header("X-Yufm-Authentication-Token") String auth_token, @Field("uid") String uid, @Field("radioid") String radioid, @Field("bitrate") String bitrate,
                          Callback<Track.Collection> cbTrackCollection);

    @FormUrlEncoded
    @POST("/v1/genius/radio/personal2")
    public void getPrivateTracks(@Header("X-Yufm-Authentication-Token") String auth_token, @Field("uid") String uid, @Field("bitrate") String bitrate,
                                 Callback<Track.Collection> cbTrackCollection);

    @FormUrlEncoded
    @POST("/v1/genius/favorite")
    public void getFavoriteTracks(@Header("X-Yufm-Authentication-Token") String auth_token, @Field("uid") String uid, @Field("radioid") String radioid, @Field("bitrate") String bitrate,
                                  Callback<Track.Collection> cbTrackCollection);

    @DELETE("/v1/radios/{id}")
    public void delete(@Header("X-Yufm-Authentication-Token") String auth_token, @Path("id") String id, Callback<Notice> cb);

    /**
     * No body is sent; the radio id in the path is the only input besides the token.
     */
    @POST("/v1/radios/{id}/toggle_like")
    void likeToggle(@Header("X-Yufm-Authentication-Token") String auth_token, @Path("id") String id, Callback<Notice> cbNotice);

    @POST("/v1/radios/{id}/tmp_remix")
    void tmpRemix(@Header("X-Yufm-Authentication-Token") String auth_token, @Path("id") String id, Callback<Notice> cbNotice);
}
