package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.os.Bundle;

/**
 * Makes a new bubble at the place tapped on the page: its text, and an audio recording when one
 * is made.
 */
public class AudioBubbleCreator extends AudioBubbleEditor {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data.editing = true;
        data.label = null;
    }
}
