/*
 * Shows every relation in the core relation store as a TeamMembersAdapter row, each paired with
 * its default board from the board relation cache, which may be absent. The list is built once,
 * synchronously, when the view is created. A tap comes back through onChatClick and starts the
 * chat activity for that relation.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.core.BoardRelationCache;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's whole team (the dashboard shows three): each relation with its conversation.
 */
public class RelationListFragment extends BaseFragment implements TeamMembersAdapter.ChatClickListener {
    public static final String ARGS = "RelationListFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_dashboard_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = (RecyclerView) view.findViewById(R.id.dashboard_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        TeamMembersAdapter adapter = new TeamMembersAdapter(getContext(), this);
        list.setAdapter(adapter);
        BoardRelationCache boards = CoreSdk.getInstance().getBoardRelationCache();
        List<RelationItem> items = new ArrayList<>();
        // Each item carries the store's relation; a non-null relation makes TeamMembersAdapter
        // route the tap to onChatClick instead of opening the board directly.
        for (UserRelation relation : CoreSdk.getInstance().getRelationStore().getEntities()) {
            RelationItem item = new RelationItem();
            item.setRelation(relation);
            // May be null when the relation has no default board yet; the row then shows 0 unread.
            item.setBinder(boards.getDefaultBoard(relation));
            items.add(item);
        }
        adapter.setMembers(items);
        view.findViewById(R.id.dashboard_list_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onChatClick(UserRelation userRelation) {
        // newIntent opens the default board if there is one, else a start-conversation card. The
        // context here is an Activity, so no FLAG_ACTIVITY_NEW_TASK is added.
        startActivity(OpenChat.ChatActivity.newIntent(getActivity(), userRelation));
    }
}
