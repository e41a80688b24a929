/*
 * The calls the presenter uses to deliver the member list and to refresh it.
 */
package com.belrazo.mepsdk.selectmember;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Member;

import java.util.List;

public interface SelectMembersView extends BaseView {
    void setListItems(List<Member> contacts);
    void notifyListChanged();
}
