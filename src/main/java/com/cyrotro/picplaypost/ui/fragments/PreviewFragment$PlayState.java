package com.cyrotro.picplaypost.ui.fragments;

/**
 * States that drive which icon updatePlayState shows and when the controls hide.
 */
public enum PreviewFragment$PlayState {
        JUST_STARTED, PLAYING, PAUSED;
    }
