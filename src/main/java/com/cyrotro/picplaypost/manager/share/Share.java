/*
 * Base type for every share target. It holds the activity, display name, package and two render
 * flags, and defines the flow callers drive: prepareVideo or prepareImage yields a path, then
 * shares picks shareVideo or shareImage by hasGIF. The lifecycle hooks do nothing by default, and
 * ShareManager forwards each one to every target. copySettings takes a shallow Object.clone copy
 * so that its render flags can later be compared with isRenderedTheSame.
 */
package com.cyrotro.picplaypost.manager.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class Share implements Cloneable {

    protected Activity activity;
    protected String packageName;
    private boolean squareFormat;
    private boolean reduceVideoSize;
    protected String name;

    /**
     * Result values that share streams emit.
     */
    public enum Event {
        SHARED, CANCELED
    }

    protected Share(Activity activity, String name, boolean reduceVideoSize, boolean squareFormat) {
        this.squareFormat = squareFormat;
        this.reduceVideoSize = reduceVideoSize;
        this.name = name;
        this.activity = activity;

    }

    protected Share(Activity activity, String name, String packageName, boolean reduceVideoSize, boolean squareFormat) {
        this(activity, name, reduceVideoSize, squareFormat);
        this.packageName = packageName;


    }

    public int durationLimitInSeconds() {
        return -1;
    }

    public boolean isReduceVideoSize() {
        return reduceVideoSize;
    }

    public boolean isSquareFormat() {
        return squareFormat;
    }

    public boolean isExternalShare() {
        return false;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getName() {
        return name;
    }


    public boolean canHandleImage() {
        return true;
    }

    public boolean willUploadToPlayground(boolean hasGIF) {
        return false;
    }

    public abstract Observable<Event> shareLink(String url, String message, boolean hasGIF);

    /**
     * By default it passes the URL through unchanged and ignores metaData and progress.
     */
    public Observable<String> prepareVideo(String videoUrl, Map<String, Object> metaData, PublishSubject<Integer> progress) {
        return Observable.just(videoUrl);
    }

    public Observable<String> prepareImage(String imagePath, PublishSubject<Integer> progress) {
        return Observable.just(imagePath);
    }

    public abstract Observable<Event> shareVideo(String filePath);

    public abstract Observable<Event> shareImage(String filePath);

    /**
     * hasGIF picks the media type: shares(path, true) calls shareVideo(path), and shares(path,
     * false) calls shareImage(path).
     */
    public Observable<Event> shares(String filePath, boolean hasGIF) {
        if (hasGIF) return shareVideo(filePath);
        else return shareImage(filePath);
    }

    public String toString() {
        return name;
    }

    public boolean saveToGallery() {
        return false;
    }

    /**
     * Only the two render flags count, not name or package; for example, (reduce true, square
     * false) against (true, true) gives false.
     */
    public boolean isRenderedTheSame(Share otherShare) {
        return this.reduceVideoSize == otherShare.reduceVideoSize && this.squareFormat == otherShare.squareFormat;
    }

    /**
     * A copy that keeps the render settings isRenderedTheSame compares.
     */
    public Share copySettings() {
        try {
            return (Share) clone();
        } catch (CloneNotSupportedException e) {
            // Share implements Cloneable, so clone is expected to succeed; the checked exception
            // is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

}
