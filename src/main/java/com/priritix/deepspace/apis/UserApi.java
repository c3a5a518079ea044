/*
 * Declares token-authenticated Retrofit calls that change the current user, each sending a @Body
 * object that the adapter's converter serializes. The Sign.WX and Sign.WB bodies bind an account,
 * and User.Binding updates the user. Every call answers with a User.WrapUser.
 */
package com.priritix.deepspace.apis;

import com.priritix.deepspace.models.Sign;
import com.priritix.deepspace.models.User;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;

public interface UserApi {

    @POST("/v1/users/weixin")
    void bindWX(
            @Header("X-Yufm-Authentication-Token") String authToken,
            @Body Sign.WX wx,
            Callback<User.WrapUser> callback
    );

    /**
     * update is a PUT, not a POST, and wraps the changed user in User.Binding.
     */
    @PUT("/v1/users")
    void update(
            @Header("X-Yufm-Authentication-Token") String authToken,
            @Body User.Binding binding,
            Callback<User.WrapUser> callback
    );

    @POST("/v1/users/weibo")
    void bindWB(
            @Header("X-Yufm-Authentication-Token") String authToken,
            @Body Sign.WB wb,
            Callback<User.WrapUser> callback
    );
}
