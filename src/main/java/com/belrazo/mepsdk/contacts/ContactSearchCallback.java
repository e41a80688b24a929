package com.belrazo.mepsdk.contacts;

import com.belrazo.core.ContactService;

/**
 * A search page callback that remembers the keyword and scope it was asked for, so a late answer
 * to an older search can be told apart.
 */
public abstract class ContactSearchCallback implements ContactService.PageCallback {
    protected final String searchKeyword;
    protected final ContactScope searchType;

    public ContactSearchCallback(String searchKeyword, ContactScope searchType) {
        this.searchKeyword = searchKeyword;
        this.searchType = searchType;
    }
}
