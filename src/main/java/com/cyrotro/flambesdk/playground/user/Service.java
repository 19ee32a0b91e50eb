/*
 * Holds one linked account: a service name, a person ID and an optional URL. Gson writes it out in
 * profile lookups and patches and reads it back inside User. The static factories fill the service
 * name from the constants, and equality ignores the URL.
 */
package com.cyrotro.flambesdk.playground.user;

import com.google.gson.annotations.Expose;

public class Service {
    @Expose private String service;
    @Expose private String personID;
    @Expose private String personURL;
    /**
     * Sent exactly as written; equals compares names case-sensitively, so a stored name must match
     * one of these spellings character for character.
     */
    public static final String ANONYMOUS = "anonymous";
    public static final String FACEBOOK = "Facebook";
    public static final String TWITTER = "twitter";
    public static final String INSTAGRAM = "instagram";
    
    /**
     * personURL stays null here; only setPersonURL fills it.
     */
    public Service(String service, String personID) {
        this.service = service;
        this.personID = personID;
    }
    
    public static Service facebookService(String personID) {
        return new Service(FACEBOOK, personID);
    }
    
    public static Service twitterService(String personID) {
        return new Service(TWITTER, personID);
    }
    
    public static Service instagramService(String personID) {
        return new Service(INSTAGRAM, personID);
    }
    
    public static Service anonymousService(String personID) { return new Service(ANONYMOUS, personID); }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getPersonID() {
        return personID;
    }

    public void setPersonID(String personID) {
        this.personID = personID;
    }

    public String getPersonURL() {
        return personURL;
    }

    public void setPersonURL(String personURL) {
        this.personURL = personURL;
    }

    @Override
    public String toString() {
        return "Service{" +
                "service='" + service + '\'' +
                ", personID='" + personID + '\'' +
                ", personURL='" + personURL + '\'' +
                '}';
    }

    /**
     * Compares service and personID only, so two entries that differ just in personURL are equal;
     * User.isConnectedTo relies on this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Service service = (Service) o;

        if (personID != null ? !personID.equals(service.personID) : service.personID != null)
            return false;
        if (this.service != null ? !this.service.equals(service.service) : service.service != null)
            return false;

        return true;
    }

    /**
     * Hashes the same two fields that equals compares, so equal services always share a hash code;
     * a null field counts as 0.
     */
    @Override
    public int hashCode() {
        int result = service != null ? service.hashCode() : 0;
        result = 31 * result + (personID != null ? personID.hashCode() : 0);
        return result;
    }
}
