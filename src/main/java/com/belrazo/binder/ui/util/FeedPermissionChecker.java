package com.belrazo.binder.ui.util;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.common.framework.R;

/**
 * What the user may do with a feed of a conversation (the message menu asks): a viewer (access
 * type 100) or a read-only / inactive conversation may only favorite, copy, share and download; a
 * member who can write may also reply, edit, delete, bookmark, move and add to-dos.
 */
public class FeedPermissionChecker {
    private final boolean canWrite;

    public FeedPermissionChecker(Board board, boolean readOnly) {
        this.canWrite = !readOnly && board != null && board.getAccessType() != 100 && !board.isInactive();
    }

    public boolean canFavorite() {
        return true;
    }

    public boolean canCopy() {
        return true;
    }

    public boolean canShare() {
        return true;
    }

    public boolean canShareMeet() {
        return true;
    }

    public boolean canDownload() {
        return true;
    }

    public boolean canCopyLink() {
        return true;
    }

    public boolean canCopyTo() {
        return true;
    }

    public boolean canCopyTextTo() {
        return true;
    }

    public boolean canReply() {
        return canWrite;
    }

    public boolean canReplyText() {
        return canWrite;
    }

    public boolean canReplySignature() {
        return canWrite;
    }

    public boolean canAddToFlow() {
        return canWrite;
    }

    public boolean canEdit() {
        return canWrite;
    }

    public boolean canDelete() {
        return canWrite;
    }

    public boolean canDeleteFile() {
        return canWrite;
    }

    public boolean canDeleteSignature() {
        return canWrite;
    }

    public boolean canMoveTo() {
        return canWrite;
    }

    public boolean canAddTodo() {
        return canWrite && FeatureFlags.getInstance().isEnabled(R.bool.enable_todo);
    }
}
