/*
 * Lists the presence statuses the signed-in user can pick: three built-in rows for statuses 100,
 * 200 and 300, then the presence manager's templates whose isInvalid is false. reload builds that
 * list at start and rebuilds it whenever the templates change, while the listener is registered
 * between onViewCreated and onDestroyView. Tapping a row sets that presence and closes the screen
 * on success. The edit and add buttons only notify the Listener. Rows are built in code, with the
 * presence label first and the edit button second.
 */
package com.belrazo.mepsdk.profile.presence;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.core.CoreSdk;
import com.belrazo.core.PresenceManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXPresenceTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The presence statuses the signed-in user can pick: Available, Busy, Invisible and their own
 * saved statuses (templates other than out of office), which can be edited; a new one can be added.
 * Picking one sets it and closes the screen.
 */
public class PresenceListFragment extends BaseFragment {

    public interface Listener {
        void onClose();

        void onAdd();

        void onEdit(OooMessage message);
    }

    /**
     * Statuses of the built-in rows, in the order they appear at the top of the list.
     */
    private static final int[] STATUSES = {100, 200, 300};

    private Listener listener;
    private final List<OooMessage> statuses = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Any template change rebuilds the whole list.
     */
    private final PresenceManager.TemplatesListener templatesListener = templates -> reload();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_presence_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar_presence_list);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(v -> close());
        view.findViewById(R.id.presence_add).setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdd();
            }
        });
        RecyclerView list = view.findViewById(R.id.presence_list);
        list.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        adapter = new StatusAdapter();
        list.setAdapter(adapter);
        // Registered here and removed in onDestroyView, so template changes are applied only while
        // the view exists.
        CoreSdk.getInstance().getPresenceManager().addTemplatesListener(templatesListener);
        reload();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CoreSdk.getInstance().getPresenceManager().removeTemplatesListener(templatesListener);
    }

    /**
     * Rebuilds from scratch: three untitled rows, then each template whose isInvalid is false.
     * E.g. two such templates give five rows, with the templates at positions 3 and 4. Through
     * fromTemplate, templates keep their own status and get index -1.
     */
    private void reload() {
        statuses.clear();
        for (int status : STATUSES) {
            OooMessage message = new OooMessage(null, null);
            message.status = status;
            statuses.add(message);
        }
        for (PresenceManager.PresenceTemplate template : CoreSdk.getInstance().getPresenceManager().getTemplates()) {
            if (!template.isInvalid()) {
                statuses.add(OooMessage.fromTemplate(template));
            }
        }
        // Guards against a call that comes before the adapter is created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void close() {
        if (listener != null) {
            listener.onClose();
        }
    }

    private void select(OooMessage status) {
        showProgress();
        // The built-in rows send a null title and text with their status; saved rows send their
        // template's title and description.
        CoreSdk.getInstance().getPresenceManager().setPresence(status.status, status.id, status.text, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
                // Closes only on success; on error the screen stays open and shows the message.
                close();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                hideProgress();
                showError(errorMessage);
            }
        });
    }

    private class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 16 dp in pixels; at density 2 this is 32 px on the left and 16 px on the other
            // sides.
            int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding / 2, padding / 2, padding / 2);
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(new MXPresenceTextView(parent.getContext()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton edit = new ImageButton(parent.getContext());
            edit.setImageResource(android.R.drawable.ic_menu_edit);
            row.addView(edit);
            // An empty anonymous subclass, as RecyclerView.ViewHolder is abstract and cannot be
            // created directly.
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final OooMessage status = statuses.get(position);
            // Children are found by position: 0 is the presence label and 1 the edit button, in
            // the order onCreateViewHolder added them.
            LinearLayout row = (LinearLayout) holder.itemView;
            // 300 with no title is Invisible, as the Account tab reads it (its plain label is Offline)
            String title = status.status == 300 && status.id == null
                    ? getString(R.string.Presence_Invisible) : status.id;
            ((MXPresenceTextView) row.getChildAt(0)).setPresence(status.status, title);
            row.setOnClickListener(v -> select(status));
            View edit = row.getChildAt(1);
            // Untitled rows, which include the three built-in ones, have no edit button.
            edit.setVisibility(status.id == null ? View.GONE : View.VISIBLE);
            edit.setOnClickListener(v -> {
                if (listener != null) {
                    // Edit only passes the row's message on; nothing is changed here.
                    listener.onEdit(status);
                }
            });
        }

        @Override
        public int getItemCount() {
            return statuses.size();
        }
    }
}
