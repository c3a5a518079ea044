/*
 * Defines a Retrofit method annotation that sends a DELETE request with a request body; value
 * carries the relative path, as it does for Retrofit's own method annotations.
 */
package com.priritix.deepspace.providers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import retrofit.http.RestMethod;

/**
 * Creates a custom http Methods.
 */

public class http {

    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @RestMethod(value="DELETE", hasBody=true)
    public @interface BODY_DELETE {
        String value();
    }
}
