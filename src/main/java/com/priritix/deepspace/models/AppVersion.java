/*
 * Plain holder whose snake_case fields match a version-check reply; boxed types let missing values
 * stay null.
 */
package com.priritix.deepspace.models;

public class AppVersion {

    public String download_url;
    public String invitation_code;
    public String version;
    public Boolean in_review;
    public Boolean critical;
    public Boolean disable_log;
    public Integer trial_time;
}
