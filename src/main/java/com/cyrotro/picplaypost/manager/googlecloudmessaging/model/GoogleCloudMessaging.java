/*
 * Holds one Gson-exposed string and returns it wrapped in a Guava Optional, which is absent while
 * the field is null or unset.
 */
package com.cyrotro.picplaypost.manager.googlecloudmessaging.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

public class GoogleCloudMessaging {

    @Expose
    private String GCM;

    public Optional<String> getGCM() {
        return Optional.fromNullable(GCM);
    }

    public void setGCM(String GCM) {
        this.GCM = GCM;
    }

}
