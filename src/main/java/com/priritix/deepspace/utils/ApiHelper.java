package com.priritix.deepspace.utils;

import retrofit.RestAdapter;

public class ApiHelper
{
    /**
     * Builds an adapter whose relative service paths resolve against HOST.
     */
    public static RestAdapter build(String HOST) {
        return new RestAdapter.Builder()
                .setEndpoint(HOST)
                .build();
    }
}
