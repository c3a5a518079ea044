/*
 * Declares one form-encoded Retrofit call that posts a keyword and uid with the token header and
 * delivers tag search results to the callback.
 */
package com.priritix.deepspace.service;

import com.priritix.deepspace.models.Tag;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public interface SearchService {

    @FormUrlEncoded
    @POST("/v1/genius/prefix")
    void SearchResult(@Header("X-Yufm-Authentication-Token") String auth_token,@Field("keyword") String keyword,@Field("uid") String uid, Callback<Tag.Search>cbSearchTagCollection);
}
