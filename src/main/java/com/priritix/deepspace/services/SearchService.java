/*
 * Declares one Retrofit call that posts a search keyword and uid as form fields, with the token
 * header, and passes the parsed Tag.Search to the callback.
 */
package com.priritix.deepspace.services;

import com.priritix.deepspace.models.Tag;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public interface SearchService {

    @FormUrlEncoded
    @POST("/v1/genius/prefix")
    void SearchResult(@Header("X-Yufm-Authentication-Token") String token, @Field("keyword") String keyword,@Field("uid") String uid,Callback<Tag.Search> response);

}
