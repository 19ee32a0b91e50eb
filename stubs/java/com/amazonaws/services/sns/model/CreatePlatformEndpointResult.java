package com.amazonaws.services.sns.model;

/**
 * Stand-in for the AWS SNS CreatePlatformEndpointResult (aws-android-sdk-sns is not served). Its
 * text is the endpoint ARN.
 */
public class CreatePlatformEndpointResult {

    private final String endpointArn;

    public CreatePlatformEndpointResult(String endpointArn) {
        this.endpointArn = endpointArn;
    }

    @Override
    public String toString() {
        return endpointArn;
    }
}
