package com.cyrotro.instagramsdk.model.self;

/**
 * The signed-in Instagram user of a SelfProfile.
 */
public class Data {

    private String id;
    private String username;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
