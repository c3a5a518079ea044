/*
 * Declares the asynchronous Retrofit endpoints under /v1/genius. Each void method ends in a
 * Callback, so Retrofit runs the request off the caller's thread and hands the parsed reply or the
 * failure to that callback. Every call except getGeneTracks is a form-encoded POST whose @Field
 * values form the body. Only nextTrack, matchState and likeTrackToggle send the
 * X-Yufm-Authentication-Token header.
 */
package com.priritix.deepspace.apis;

import com.priritix.deepspace.models.Explore;
import com.priritix.deepspace.models.GeneTrack;
import com.priritix.deepspace.models.Migration;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.OfflineTrack;
import com.priritix.deepspace.models.Radio;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

public interface GeniusApi {

    /**
     * Replies with an Explore.Collection, which holds channels and labels lists of the same model;
     * labels below uses the same response type.
     */
    @FormUrlEncoded
    @POST("/v1/genius/explore")
    void explore(
            @Field("uid") String uid,
            Callback<Explore.Collection> callback
    );

    /**
     * The only GET here, so uid goes in the query string rather than a form body.
     */
    @GET("/v1/genius/music/subjects")
    void getGeneTracks(
            @Query("uid") String uid,
            Callback<GeneTrack.Collection> callback
    );

    @FormUrlEncoded
    @POST("/v1/genius/label")
    void labels(
            @Field("uid") String uid,
            @Field("channelid") String channelId,
            Callback<Explore.Collection> callback
    );

    /**
     * update is a boxed Boolean, so passing null leaves it out of the form, while true or false is
     * sent as text; bitrate also travels as a string.
     */
    @FormUrlEncoded
    @POST("/v1/genius/offline")
    void getOfflineTracks(
            @Field("uid") String uid,
            @Field("radioid") String radioId,
            @Field("bitrate") String bitrate,
            @Field("update") Boolean update,
            Callback<OfflineTrack.Collection> callback
    );

    /**
     * auto is a boxed Integer, so null omits it. With Callback<Object> the reply is not mapped
     * onto a model class.
     */
    @FormUrlEncoded
    @POST("/v1/genius/next")
    void nextTrack(
            @Header("X-Yufm-Authentication-Token") String authToken,
            @Field("uid") String uid,
            @Field("radioid") String radioId,
            @Field("trackid") String trackId,
            @Field("percentage") String percentage,
            @Field("auto") Integer auto,
            Callback<Object> callback
    );

    /**
     * choice is a primitive int, so it is always sent, even when it is 0.
     */
    @FormUrlEncoded
    @POST("/v1/genius/music/save")
    void saveGeneResult(
            @Field("uid") String uid,
            @Field("trackid") String trackId,
            @Field("choise") int choice,
            @Field("finish") String finish,
            Callback<Object> callback
    );

    /**
     * type is a primitive int and is therefore always sent; the reply maps onto Migration's two
     * counts.
     */
    @FormUrlEncoded
    @POST("/v1/genius/match")
    void matchState(
            @Header("X-Yufm-Authentication-Token") String authToken,
            @Field("uid") String uid,
            @Field("type") int type,
            Callback<Migration> callback
    );

    /**
     * One endpoint serves both like and unlike, and the unlike string tells the server which one;
     * the outcome comes back as a Notice.
     */
    @FormUrlEncoded
    @POST("/v1/genius/like")
    void likeTrackToggle(
            @Header("X-Yufm-Authentication-Token") String authToken,
            @Field("trackid") String trackId,
            @Field("uid") String uid,
            @Field("radioid") String radioId,
            @Field("unlike") String unlike,
            Callback<Notice> callback
    );

    /**
     * Replies with a paged Radio.PresentCollection for the given label.
     */
    @FormUrlEncoded
    @POST("/v1/genius/label/radios")
    void radios(
            @Field("uid") String uid,
            @Field("labelid") String labelId,
            Callback<Radio.PresentCollection> callback
    );
}
