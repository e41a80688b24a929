package com.belrazo.sdk.chat.controller;

/**
 * The host's answer for one piece of content: handle(true) sends it, handle(false) refuses it.
 */
public interface ChatContentFilter {
    void handle(boolean allowed);
}
