/*
 * Builds Retrofit RestAdapters for the main and search APIs, reading the Global host fields on
 * every call, so each call gets a new adapter.
 */
package com.priritix.deepspace.providers;

import retrofit.RestAdapter;

public class Route {

    public static RestAdapter getRestAdapter(){
        return new RestAdapter.Builder()
                .setEndpoint(Global.HOST)
                .build();
    }

    public static RestAdapter getSearchRestAdapter(){
        return new RestAdapter.Builder()
                .setEndpoint(Global.SEARCH_HOST)
                .build();
    }
}
