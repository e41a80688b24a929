package com.belrazo.binder.ui.widget;

/**
 * Marks an input view that gives up its focus (and the keyboard) when the user touches outside it
 * in a stack activity that asks for focus clearing.
 */
public interface EditableWidget {
}
