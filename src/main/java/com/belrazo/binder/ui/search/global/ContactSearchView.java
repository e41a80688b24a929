/*
 * View contract through which a contact search hands its list of matched contacts to the screen.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface ContactSearchView extends BaseView {
    void showContacts(List<ContactInfo> contactInfoList);
}
