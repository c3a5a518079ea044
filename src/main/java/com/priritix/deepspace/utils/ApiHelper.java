package com.priritix.deepspace.utils;

import retrofit.RestAdapter;

public class ApiHelper
{
    /**
     * Builds an adapter whose relative service paths resolve against host.
     */
    public static RestAdapter build(String host) {
        return new RestAdapter.Builder()
                .setEndpoint(host)
                .build();
    }
}
