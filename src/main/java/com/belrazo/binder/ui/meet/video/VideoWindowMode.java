/*
 * Three display modes for a video window, each declared with an integer code.
 */
package com.belrazo.binder.ui.meet.video;

public enum VideoWindowMode {
    kAVVideoWindowModeNormal(0),
    kAVVideoWindowModePresenting(1),
    kAVVideoWindowModeThumbs(2);

    VideoWindowMode(int value) {
    }
}
