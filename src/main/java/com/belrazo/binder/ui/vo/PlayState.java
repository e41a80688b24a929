package com.belrazo.binder.ui.vo;

/**
 * Playback state of an audio item in a list.
 */
public enum PlayState {
    NORMAL, DOWNLOAD, PLAYING
}
