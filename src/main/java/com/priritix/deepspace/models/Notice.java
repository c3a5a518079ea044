/*
 * Generic reply holding status, error and message strings, any of which may be null.
 */
package com.priritix.deepspace.models;

public class Notice {

    public String status;
    public String error;
    public String message;
}
