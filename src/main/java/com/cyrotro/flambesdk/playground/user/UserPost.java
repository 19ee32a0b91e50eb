/*
 * Holds a service name and person ID for Gson, the same pair that Service sends, but without a URL
 * and with no setters.
 */
package com.cyrotro.flambesdk.playground.user;

import com.google.gson.annotations.Expose;

public class UserPost {
    @Expose private String service;
    @Expose private String personID;

    public UserPost(String service, String personID) {
        this.service = service;
        this.personID = personID;
    }

    public String getService() {
        return service;
    }

    public String getPersonID() {
        return personID;
    }
}
