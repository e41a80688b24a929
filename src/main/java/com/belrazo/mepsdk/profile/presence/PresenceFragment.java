/*
 * Lists the conversations the signed-in user shares with the user passed in the arguments, and
 * opens a tapped one as a chat. onViewCreated builds the list, unwraps the user and starts one
 * fetch through SharedBoardInteractorImpl. The fetch callback sorts the result by time and fills
 * ShareConversationAdapter, or shows the error. The interactor exists only when a user was found,
 * and onDestroyView cleans it up. Back navigation goes to the PresenceListener when one is set.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.model.interactor.SharedBoardInteractor;
import com.belrazo.binder.model.interactor.SharedBoardInteractorImpl;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.UserProfileContract;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import org.parceler.Parcels;

import java.util.Collections;
import java.util.List;

/**
 * All the conversations a profile's user shares with the signed-in user (the profile's "View All"),
 * newest first; a tap opens the conversation. The arguments carry the user under "user".
 */
public class PresenceFragment extends BaseFragment {

    public interface PresenceListener {
        void onNavigateBack();
    }

    private PresenceListener listener;
    private SharedBoardInteractor interactor;
    private ShareConversationAdapter adapter;

    public void setListener(PresenceListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_shared_conversations, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_shared_conversations);
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(v -> {
            if (listener != null) {
                listener.onNavigateBack();
            }
        });
        RecyclerView list = view.findViewById(R.id.shared_conversation_list);
        list.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        // Each tap opens the tapped conversation through OpenChat with the host activity.
        adapter = new ShareConversationAdapter((v, binder) -> new OpenChat(getActivity(), null).openChat(binder));
        list.setAdapter(adapter);

        // The user arrives Parcels-wrapped under "user" and may be either value-object type. Any
        // other value, or no arguments, gives null.
        Object vo = getArguments() == null ? null : Parcels.unwrap(getArguments().getParcelable("user"));
        User2 user = vo instanceof UserRelationVO ? ((UserRelationVO) vo).toUserRelation()
                : vo instanceof UserObjectVO ? ((UserObjectVO) vo).toUserObject() : null;
        if (user == null) {
            // Without a user nothing is fetched, the list stays empty and the interactor stays
            // null.
            return;
        }
        interactor = new SharedBoardInteractorImpl();
        interactor.initialize(SessionManager.getApiClient(), user);
        interactor.fetchSharedBinders2(new ResultCallback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> binders) {
                // Sorted in place with UserProfileContract.ORDER_BY_TIME before being copied into
                // the adapter.
                Collections.sort(binders, UserProfileContract.ORDER_BY_TIME);
                adapter.setItems(binders);
                // setItems only copies the list, so the refresh has to be requested here.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                showError(errorMessage);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when onViewCreated returned early for lack of a user.
        if (interactor != null) {
            interactor.cleanup();
        }
    }
}
