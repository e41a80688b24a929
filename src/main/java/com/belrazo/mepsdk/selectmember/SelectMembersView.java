package com.belrazo.mepsdk.selectmember;

import com.belrazo.binder.framework.mvp.MvpView;
import com.belrazo.binder.model.entity.MemberObject;

import java.util.List;

public interface SelectMembersView extends MvpView {
    /**
     * Replaces the whole list, while notifyListChanged only redraws the current rows.
     */
    void setListItems(List<MemberObject> contacts);
    void notifyListChanged();
}
