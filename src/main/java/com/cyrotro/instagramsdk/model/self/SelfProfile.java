package com.cyrotro.instagramsdk.model.self;

/**
 * Answer of GET /v1/users/self: {"data":{"id":...,"username":...}}.
 */
public class SelfProfile {

    private Data data;

    public Data getData() {
        return data;
    }
}
