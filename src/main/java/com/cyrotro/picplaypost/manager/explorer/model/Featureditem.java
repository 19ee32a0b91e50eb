/*
 * Carries one entry of the explorer feed as Gson binds it from JSON, with field names matching the
 * JSON keys. Text fields are read back as Guava Optionals, so a key missing from the response
 * shows up as absent rather than null. The three int fields behave differently: a missing key
 * leaves 0, and their getters never report absence. Setters store values as given, with no checks.
 */
package com.cyrotro.picplaypost.manager.explorer.model;

import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;

public class Featureditem {

    /**
     * String fields stay null when the JSON omits them, and their getters turn that null into
     * Optional.absent().
     */
    @Expose
    private String id;
    @Expose
    private String originalurl;
    @Expose
    private String profileurl;
    @Expose
    private String mediaurl;
    @Expose
    private String mediathumburl;
    @Expose
    private String videourl;
    @Expose
    private String username;
    @Expose
    private String userdescription;
    /**
     * The int fields default to 0 when the key is missing or null in the JSON, so 0 cannot be told
     * apart from a missing value.
     */
    @Expose
    private int socialtype;
    @Expose
    private int frametype;
    @Expose
    private int frameratiotype;
    /**
     * Kept as the raw JSON string; nothing here parses it as a time.
     */
    @Expose
    private String createdTime;
    @Expose
    private String appID;
    @Expose
    private String appName;
    @Expose
    private String appIconUrl;
    /**
     * Each store link is independent of the others and may be absent on its own.
     */
    @Expose
    private String appDownloadUrlItunes;
    @Expose
    private String appDownloadUrlGooglePlay;
    @Expose
    private String appDownloadUrlAmazonAndroid;
    @Expose
    private String appDownloadUrlWindows;
    @Expose
    private String appDownloadUrlWindowsPhone;

    /**
     *
     * @return
     *     The id
     */
    public Optional<String> getId() {
        // Optional.fromNullable gives absent for null and present for any other value, and a new
        // Optional is built on each call.
        return Optional.fromNullable(id);
    }

    /**
     *
     * @param id
     *     The id
     */
    public void setId(String id) {
        // Passing null here makes getId report absent.
        this.id = id;
    }

    /**
     *
     * @return
     *     The originalurl
     */
    public Optional<String> getOriginalurl() {
        return Optional.fromNullable(originalurl);
    }

    /**
     *
     * @param originalurl
     *     The originalurl
     */
    public void setOriginalurl(String originalurl) {
        this.originalurl = originalurl;
    }

    /**
     *
     * @return
     *     The profileurl
     */
    public Optional<String> getProfileurl() {
        return Optional.fromNullable(profileurl);
    }

    /**
     *
     * @param profileurl
     *     The profileurl
     */
    public void setProfileurl(String profileurl) {
        this.profileurl = profileurl;
    }

    /**
     *
     * @return
     *     The mediaurl
     */
    public Optional<String> getMediaurl() {
        return Optional.fromNullable(mediaurl);
    }

    /**
     *
     * @param mediaurl
     *     The mediaurl
     */
    public void setMediaurl(String mediaurl) {
        this.mediaurl = mediaurl;
    }

    /**
     *
     * @return
     *     The mediathumburl
     */
    public Optional<String> getMediathumburl() {
        return Optional.fromNullable(mediathumburl);
    }

    /**
     *
     * @param mediathumburl
     *     The mediathumburl
     */
    public void setMediathumburl(String mediathumburl) {
        this.mediathumburl = mediathumburl;
    }

    /**
     *
     * @return
     *     The videourl
     */
    public Optional<String> getVideourl() {
        return Optional.fromNullable(videourl);
    }

    /**
     *
     * @param videourl
     *     The videourl
     */
    public void setVideourl(String videourl) {
        this.videourl = videourl;
    }

    /**
     *
     * @return
     *     The username
     */
    public Optional<String> getUsername() {
        return Optional.fromNullable(username);
    }

    /**
     *
     * @param username
     *     The username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     *
     * @return
     *     The userdescription
     */
    public Optional<String> getUserdescription() {
        return Optional.fromNullable(userdescription);
    }

    /**
     *
     * @param userdescription
     *     The userdescription
     */
    public void setUserdescription(String userdescription) {
        this.userdescription = userdescription;
    }

    /**
     *
     * @return
     *     The socialtype
     */
    public Integer getSocialtype() {
        // Returns the int boxed as Integer, never null, so callers get 0 for a missing key.
        return socialtype;
    }

    /**
     *
     * @param socialtype
     *     The socialtype
     */
    public void setSocialtype(int socialtype) {
        this.socialtype = socialtype;
    }

    /**
     *
     * @return
     *     The frametype
     */
    public Optional<Integer> getFrametype() {
        // The int is boxed before fromNullable, so this Optional is always present, holding 0 when
        // the key was missing.
        return Optional.fromNullable(frametype);
    }

    /**
     *
     * @param frametype
     *     The frametype
     */
    public void setFrametype(int frametype) {
        // Taking an int keeps frametype from ever being null.
        this.frametype = frametype;
    }

    /**
     *
     * @return
     *     The frameratiotype
     */
    public Optional<Integer> getFrameratiotype() {
        // Like getFrametype, this Optional is always present and holds 0 by default.
        return Optional.fromNullable(frameratiotype);
    }

    /**
     *
     * @param frameratiotype
     *     The frameratiotype
     */
    public void setFrameratiotype(int frameratiotype) {
        this.frameratiotype = frameratiotype;
    }

    /**
     *
     * @return
     *     The createdTime
     */
    public Optional<String> getCreatedTime() {
        // Returns the stored text unchanged, wrapped like the other strings.
        return Optional.fromNullable(createdTime);
    }

    /**
     *
     * @param createdTime
     *     The createdTime
     */
    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    /**
     *
     * @return
     *     The appID
     */
    public Optional<String> getAppID() {
        return Optional.fromNullable(appID);
    }

    /**
     *
     * @param appID
     *     The appID
     */
    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     *
     * @return
     *     The appName
     */
    public Optional<String> getAppName() {
        return Optional.fromNullable(appName);
    }

    /**
     *
     * @param appName
     *     The appName
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     *
     * @return
     *     The appIconUrl
     */
    public Optional<String> getAppIconUrl() {
        return Optional.fromNullable(appIconUrl);
    }

    /**
     *
     * @param appIconUrl
     *     The appIconUrl
     */
    public void setAppIconUrl(String appIconUrl) {
        this.appIconUrl = appIconUrl;
    }

    /**
     *
     * @return
     *     The appDownloadUrlItunes
     */
    public Optional<String> getAppDownloadUrlItunes() {
        // The store link getters check only for null; they do not validate the URL text.
        return Optional.fromNullable(appDownloadUrlItunes);
    }

    /**
     *
     * @param appDownloadUrlItunes
     *     The appDownloadUrlItunes
     */
    public void setAppDownloadUrlItunes(String appDownloadUrlItunes) {
        this.appDownloadUrlItunes = appDownloadUrlItunes;
    }

    /**
     *
     * @return
     *     The appDownloadUrlGooglePlay
     */
    public Optional<String> getAppDownloadUrlGooglePlay() {
        return Optional.fromNullable(appDownloadUrlGooglePlay);
    }

    /**
     *
     * @param appDownloadUrlGooglePlay
     *     The appDownloadUrlGooglePlay
     */
    public void setAppDownloadUrlGooglePlay(String appDownloadUrlGooglePlay) {
        this.appDownloadUrlGooglePlay = appDownloadUrlGooglePlay;
    }

    /**
     *
     * @return
     *     The appDownloadUrlAmazonAndroid
     */
    public Optional<String> getAppDownloadUrlAmazonAndroid() {
        return Optional.fromNullable(appDownloadUrlAmazonAndroid);
    }

    /**
     *
     * @param appDownloadUrlAmazonAndroid
     *     The appDownloadUrlAmazonAndroid
     */
    public void setAppDownloadUrlAmazonAndroid(String appDownloadUrlAmazonAndroid) {
        this.appDownloadUrlAmazonAndroid = appDownloadUrlAmazonAndroid;
    }

    /**
     *
     * @return
     *     The appDownloadUrlWindows
     */
    public Optional<String> getAppDownloadUrlWindows() {
        return Optional.fromNullable(appDownloadUrlWindows);
    }

    /**
     *
     * @param appDownloadUrlWindows
     *     The appDownloadUrlWindows
     */
    public void setAppDownloadUrlWindows(String appDownloadUrlWindows) {
        this.appDownloadUrlWindows = appDownloadUrlWindows;
    }

    /**
     *
     * @return
     *     The appDownloadUrlWindowsPhone
     */
    public Optional<String> getAppDownloadUrlWindowsPhone() {
        // Like the other store links, this is absent only when the JSON lacked the key, held null,
        // or the setter was given null.
        return Optional.fromNullable(appDownloadUrlWindowsPhone);
    }

    /**
     *
     * @param appDownloadUrlWindowsPhone
     *     The appDownloadUrlWindowsPhone
     */
    public void setAppDownloadUrlWindowsPhone(String appDownloadUrlWindowsPhone) {
        this.appDownloadUrlWindowsPhone = appDownloadUrlWindowsPhone;
    }

}
