/*
 * Request fields; unlike the SDK, custom user data has no getter here.
 */
package com.amazonaws.services.sns.model;

/**
 * Stand-in for the AWS SNS CreatePlatformEndpointRequest (aws-android-sdk-sns is not served).
 */
public class CreatePlatformEndpointRequest {

    private String customUserData;
    private String token;
    private String platformApplicationArn;

    public void setCustomUserData(String customUserData) {
        this.customUserData = customUserData;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setPlatformApplicationArn(String platformApplicationArn) {
        this.platformApplicationArn = platformApplicationArn;
    }

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }
}
