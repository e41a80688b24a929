package com.belrazo.binder.ui.flow.general;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.BaseFileItemHolder;
import com.belrazo.binder.ui.flow.BaseFlowPresenter;
import com.belrazo.binder.ui.flow.FlowView;
import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.FeedItemUtil;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.common.framework.R;

/**
 * The comment thread of a flow whose base object has no screen of its own (a plain flow, a
 * comment, an annotation or a signature file): the flow card on top, then its comments, with the
 * comment bar of the base screen; the card's to-do fields show only on a to-do flow.
 */
public class GeneralFlowFragment extends AbsFlowDetailsFragment<BaseFlowPresenter, EntityBase, BaseFileItemHolder> {

    @Override
    protected BaseFlowPresenter createPresenter() {
        return new BaseFlowPresenter<FlowView, EntityBase>() {
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain flow has no base object: its comments are said on the flow itself.
        presenter.setBaseObject(flow);
    }

    @Override
    protected BaseFileItemHolder createViewModel() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_todo_details, null, false);
        if (flow != null && !flow.isTodoFlow()) {
            // no to-do: the card shows no to-do input (setTodoEnabled shows it while the flow is one)
            for (int id : new int[]{R.id.layout_et_input, R.id.ed_todo_des, R.id.layout_due_date, R.id.layout_remind_me,
                    R.id.layout_assign, R.id.layout_attachment_container, R.id.layout_checklist}) {
                view.findViewById(id).setVisibility(View.GONE);
            }
        }
        return new BaseFileItemHolder<EntityBase>(getActivity(), view, this);
    }

    @Override
    protected void onCreateFeedContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
    }

    /**
     * A comment said on the flow (feed type 260): 1017 copies its text, 1018 puts it in the input
     * for sendMessage to change, 1019 deletes it, asking first when the flag is on. Edit and delete
     * work on editingMessage, which the base clears before this is called.
     */
    @Override
    protected void onExtraMenuItem(MenuItem item, DecoratedFeed feed) {
        switch (item.getItemId()) {
            case 1017:
                ClipboardUtils.copyToClipboard(getActivity(),
                        CommentUtils.getCommentText(FeedItemUtil.getRelatedItem(feed.getFeed())));
                break;
            case 1018:
                selectedFeed = feed.getFeed();
                editingMessage = FeedItemUtil.getRelatedItem(feed.getFeed());
                startEditingMessage();
                break;
            case 1019:
                editingMessage = FeedItemUtil.getRelatedItem(feed.getFeed());
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    confirmDeleteReply(feed.getFeed());
                } else {
                    deleteReply(feed.getFeed());
                }
                break;
        }
    }

    /**
     * Save of an edited comment changes its text in place (the base would reply to it instead).
     * selectedFeed is cleared afterwards so the edit is not reapplied.
     */
    @Override
    protected void sendMessage() {
        if (messageInput == null || selectedFeed == null) {
            return;
        }
        String text = messageInput.getText().toString();
        presenter.updateComment3(selectedFeed, text, parseMentions(text));
        selectedFeed = null;
    }
}
