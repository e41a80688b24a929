package com.belrazo.meetsdk.share;

/**
 * Told when the content a meet presents changes page (the shared file's current page id).
 */
public interface ShareListener {
    void onPageChanged(String pageId);
}
