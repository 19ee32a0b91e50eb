package com.amazonaws.services.sns;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;

import java.util.UUID;

/**
 * Stand-in for the AWS SNS client (aws-android-sdk-sns is not served; the push server is not
 * rebuilt). Creating a platform endpoint calls nothing remote: the endpoint ARN is built from the
 * request, one per token of the platform application.
 */
public class AmazonSNSClient {

    public AmazonSNSClient(AWSCredentialsProvider credentialsProvider) {
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String application = request.getPlatformApplicationArn();
        if (application == null || !application.contains(":app/") || request.getToken() == null) {
            throw new IllegalArgumentException("Platform application ARN and token are required");
        }
        UUID id = UUID.nameUUIDFromBytes(request.getToken().getBytes());
        return new CreatePlatformEndpointResult(application.replace(":app/", ":endpoint/") + "/" + id);
    }
}
