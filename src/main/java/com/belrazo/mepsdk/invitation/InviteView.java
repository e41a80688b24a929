package com.belrazo.mepsdk.invitation;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * The invite screen as its presenter sees it.
 */
public interface InviteView extends BaseView {
}
