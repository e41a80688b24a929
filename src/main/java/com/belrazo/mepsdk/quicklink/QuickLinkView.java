/*
 * Callbacks through which the presenter reports a link's target or refused content.
 */
package com.belrazo.mepsdk.quicklink;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Board;

public interface QuickLinkView extends BaseView {

    void showLinkTarget(Board board);

    void showUnsupportedContent();

    void showRestrictedContent();
}
