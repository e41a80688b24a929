package com.belrazo.mepsdk.contacts;

/**
 * The possible contact types.
 */
public enum ContactScope {
    /**
     * Chosen in ContactsFragment from the contactType bits and the selected tab.
     */
    ALL,
    EXTERNAL,
    INTERNAL
}
