/*
 * Decides whether the UI marks a board or a chat member as external. Each check is gated first by
 * its own feature flag and returns false for null input.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.common.framework.R;

public class ExternalIndicatorUtils {

    public static boolean shouldShowExternalIndicator(Board binder) {
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_external_indicator)) {
            return false;
        }

        if (binder == null) {
            return false;
        }

        // A board without a user board counts as not external.
        UserBinder ub = binder.getUserBoard();
        if (ub != null) {
            return ub.isExternal();
        } else {
            return false;
        }
    }

    public static boolean shouldShowExternalChatIndicator(Member member) {
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_chat_external_indicator)) {
            return false;
        }
        if (member == null) {
            return false;
        }
        // A member is external when their org differs from the current user's org
        if (SessionManager.getInstance().isOrgMember()
                && !IdUtils.isSameId(member.getOrgId(), SessionManager.getInstance().getOrgId())) {
            // Reached only when the current user belongs to an org; for users outside any org this
            // method always returns false.
            return true;
        }
        return false;
    }
}
