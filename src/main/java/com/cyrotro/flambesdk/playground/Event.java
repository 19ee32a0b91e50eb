/*
 * Signal for controlling an upload. The private constructor allows creation only through the three
 * factories. Each factory sets exactly one of the cancel, resume or pause flags, so every instance
 * answers true to exactly one is-method.
 */
package com.cyrotro.flambesdk.playground;

public class Event {
    private boolean cancel;
    private boolean resume;
    private boolean pause;

    private Event() {
    }

    public static Event cancel() {
        Event cancelEvent = new Event();
        cancelEvent.cancel = true;
        return cancelEvent;
    }

    public static Event resume() {
        Event resumeEvent = new Event();
        resumeEvent.resume = true;
        return resumeEvent;
    }

    public static Event pause() {
        Event pauseEvent = new Event();
        pauseEvent.pause = true;
        return pauseEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isResume() {
        return resume;
    }

    public boolean isPause() {
        return pause;
    }

    @Override
    public String toString() {
        return "Event{" +
                "cancel=" + cancel +
                ", resume=" + resume +
                ", pause=" + pause +
                '}';
    }
}
