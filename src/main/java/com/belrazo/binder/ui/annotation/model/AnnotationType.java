package com.belrazo.binder.ui.annotation.model;

/**
 * The kinds of annotation a page knows: the drawing tools (and the element each one makes), plus
 * None (no tool) and Select (pick and move existing elements).
 */
public enum AnnotationType {
    None,
    Text,
    ArrowLine,
    Image,
    Ellipse,
    Eraser,
    Line,
    Points,
    Rect,
    Highlight,
    Select,
    Sign,
    Signature,
    AudioBubble
}
