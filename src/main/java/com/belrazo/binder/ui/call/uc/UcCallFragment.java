package com.belrazo.binder.ui.call.uc;

import com.belrazo.binder.ui.call.session.CallFragment;

/**
 * The call screen of a phone-system (UC) call (LiveMeetActivity, call type 1): the 1:1 call
 * screen; the call's meet and state reach it as for an app call.
 */
public class UcCallFragment extends CallFragment {
}
