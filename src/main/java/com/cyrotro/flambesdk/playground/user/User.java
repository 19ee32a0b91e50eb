/*
 * Profile returned by the profile endpoints. Gson fills it from the JSON response, and callers
 * read it through getters only. Besides app, name and locale fields, it lists the accounts linked
 * to the profile, which isConnectedTo searches.
 */
package com.cyrotro.flambesdk.playground.user;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class User {
    @Expose private String appID;
    @Expose private String appName;
    @Expose private String appVersion;
    @Expose private String appCategory;
    @Expose private String appPlatform;
    @Expose private String appPlatformVersion;
    @Expose private String appDownloadUrl;
    @Expose private String appInstallDate;
    @Expose private String profileID;
    @Expose private String profileUrl;
    @Expose private String firstName;
    @Expose private String lastName;
    /**
     * Boxed, so a field missing from the JSON stays null and getVerified can return null.
     */
    @Expose private Boolean verified;
    @Expose private String local;
    @Expose private String name;
    @Expose private String updatedTime;
    @Expose private String gender;
    @Expose private String timezone;
    /**
     * Gson uses the implicit no-arg constructor, so the list starts empty when the JSON has no
     * services field.
     */
    @Expose private List<Service> services = new ArrayList<Service>();

    public String getAppID() {
        return appID;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getAppCategory() {
        return appCategory;
    }

    public String getAppPlatform() {
        return appPlatform;
    }

    public String getAppPlatformVersion() {
        return appPlatformVersion;
    }

    public String getAppDownloadUrl() {
        return appDownloadUrl;
    }

    public String getAppInstallDate() {
        return appInstallDate;
    }

    public String getProfileID() {
        return profileID;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocal() {
        return local;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getUpdatedTime() {
        return updatedTime;
    }

    public Boolean getVerified() {
        return verified;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in isConnectedTo.
     */
    public List<Service> getServices() {
        return services;
    }

    /**
     * Linear scan with Service.equals, so a match needs the same service name and personID while
     * personURL is ignored; for example, a stored twitter entry for person 7 matches
     * twitterService("7").
     */
    public boolean isConnectedTo(Service service) {
        for (Service s : services)  {
            if  (s.equals(service))  {
                return true;
            }
        }

        return false;
    }
}
