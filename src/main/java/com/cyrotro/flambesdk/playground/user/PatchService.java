/*
 * Request body for a profile PATCH that wraps one Service in a services list.
 */
package com.cyrotro.flambesdk.playground.user;

import com.google.gson.annotations.Expose;

import java.util.Arrays;
import java.util.List;

public class PatchService {

    @Expose
    private List<Service> services;

    public PatchService(Service service){
        this.services = Arrays.asList(service);

    }
}
