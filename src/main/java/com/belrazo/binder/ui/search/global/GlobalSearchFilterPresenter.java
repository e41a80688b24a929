/*
 * Relays contact-picker results from the EventBus to the attached filter view; it keeps no state
 * beyond the view reference.
 */
package com.belrazo.binder.ui.search.global;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.ui.vo.ContactInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

public class GlobalSearchFilterPresenter implements FilterPresenter {

    private ContactSearchView view;

    @Override
    public void init(Void parameter) {

    }

    public void initialize(Void parameter) {
        init(parameter);
    }

    @Override
    public void attachView(ContactSearchView view) {
        // Registers on the event bus here, paired with the unregister in detachView.
        this.view = view;
        EventBus.getDefault().register(this);
    }

    @Override
    public void detachView() {
        this.view = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void cleanup() {

    }

    @Subscribe
    public void onSubscribeEvent(ActionPayload ap) {
        // Only events of types 207 and 208 are handled; their target is cast to a contact list and
        // passed to showContacts while a view is attached.
        int target = ap.getType();
        if (target == 207 || target == 208) {
            List<ContactInfo> result = (List<ContactInfo>) ap.getTarget();
            if (view != null)
                view.showContacts(result);
        }
    }
}
