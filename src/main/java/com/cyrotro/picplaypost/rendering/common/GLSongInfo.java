/*
 * Holds the optional soundtrack settings: audio file path, trim start and end, full duration and
 * volume. A new instance is disabled with volume 100. The factory enables and fills it only when
 * the media cache has an active audio item; otherwise the renderer receives this disabled default.
 */
package com.cyrotro.picplaypost.rendering.common;

public class GLSongInfo {

    private String path;
    private int duration;
    private int startTime;
    private int endTime;
    private boolean enabled = false;
    private int volume = 100;
    
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }
}
