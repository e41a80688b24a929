/*
 * Shows a two-level list through one ArrayAdapter of strings, either the agents or the entries of
 * one opened agent's folder, chosen by whether openedAgent is null. Tapping an online agent
 * downloads it through its own interactor and then reads its root folder. Tapping a folder swaps
 * in its children, and tapping anything else posts an ActionPayload on the default EventBus and
 * finishes the activity. Back steps from the folder view to the agents, and row positions map
 * straight onto indexes of the agents or entries list.
 */
package com.belrazo.binder.core.agent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.agents.AgentListPresenterImpl;
import com.belrazo.binder.agents.AgentListView;
import com.belrazo.binder.agents.AgentStatusUtils;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.interactor.AgentInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.common.framework.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's desktop agents (computers running the agent): the list of agents, then the folders of
 * the one tapped. Picking a file posts event 183 (target = the agent, data = the file entry) for the
 * screen that opened this one (the binder or a flow imports it), and closes.
 */
public class AgentActivity extends BaseFragment implements AgentListView, AdapterView.OnItemClickListener {
    /**
     * Refresh lists agents in this order, so a row position in the agent view is an index here.
     */
    private final List<AgentDevice> agents = new ArrayList<>();
    /**
     * The entries of the folder now shown; they are replaced wholesale when a folder opens, never
     * appended to.
     */
    private final List<FileEntry> entries = new ArrayList<>();
    private AgentListPresenterImpl presenter;
    private ArrayAdapter<String> adapter;
    private TextView messageView;
    /** The agent whose folders are shown, null while the agents are listed. */
    private AgentDevice openedAgent;
    /** The interactor of the agent download still pending, null when none is; others' answers are dropped. */
    private BinderInteractor pendingInteractor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is made before the view exists and attached only in onViewCreated; the
        // list reaches this screen through the AgentListView methods below.
        presenter = new AgentListPresenterImpl();
        presenter.initInteractor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code: a no-results message above the list, visible only while the list has no
        // rows.
        android.widget.LinearLayout root = new android.widget.LinearLayout(inflater.getContext());
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        messageView = new TextView(inflater.getContext());
        messageView.setText(R.string.No_Results_Found);
        messageView.setVisibility(View.GONE);
        root.addView(messageView);
        ListView listView = new ListView(inflater.getContext());
        // The adapter holds display strings only; onItemClick maps a position back to agents or
        // entries, so refresh must add rows in the same order as those lists.
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        root.addView(listView);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching after onCreateView means the adapter already exists for any callback that
        // arrives now.
        presenter.attachView(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling presenter after cleanup keeps a second onDestroy from cleaning it up again.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        // Clearing the field also makes a late answer for this download fail the identity check in
        // openAgent's listener, so it is dropped.
        if (pendingInteractor != null) {
            pendingInteractor.cleanup();
            pendingInteractor = null;
        }
    }

    @Override
    public boolean onBackPressed() {
        // From any folder depth, back goes straight to the agent list, since parent folders are
        // not kept.
        if (openedAgent != null) {
            openedAgent = null;
            refresh();
            return true;
        }
        return super.onBackPressed();
    }

    private void refresh() {
        // Callbacks that come before onCreateView only update the lists; their rows appear on the
        // first refresh after the adapter exists.
        if (adapter == null) {
            return;
        }
        adapter.clear();
        if (openedAgent == null) {
            for (AgentDevice agent : agents) {
                // An active agent named Desk shows as "Desk (" followed by the Presence_Available
                // text and ")".
                String state = AgentStatusUtils.isActive(agent) ? getString(R.string.Presence_Available) : getString(R.string.Presence_Offline);
                adapter.add(agent.getName() + " (" + state + ")");
            }
        } else {
            for (FileEntry entry : entries) {
                adapter.add(entry.getName());
            }
        }
        adapter.notifyDataSetChanged();
        if (messageView != null) {
            // The message covers both an empty agent list and an empty folder.
            messageView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (openedAgent == null) {
            // The bound check skips a row whose list has shrunk since it was drawn.
            if (position < agents.size()) {
                openAgent(agents.get(position));
            }
        } else if (position < entries.size()) {
            FileEntry entry = entries.get(position);
            // An entry with children is treated as a folder; one whose fetchEntries is null or
            // empty is picked like a file.
            List<FileEntry> children = entry.fetchEntries();
            if (children != null && !children.isEmpty()) {
                // A folder: its entries replace the list.
                entries.clear();
                entries.addAll(children);
                refresh();
            } else {
                // The agent is the payload's target and the picked entry its data.
                ActionPayload payload = new ActionPayload(openedAgent, 183);
                payload.setData(entry);
                EventBus.getDefault().post(payload);
                // getActivity is null once the fragment is detached; the event is then still
                // posted but nothing is closed.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * An agent that is not online cannot be browsed. The agent's root folder is listed on the
     * agent first, then read as its entries.
     */
    private void openAgent(final AgentDevice agent) {
        if (!AgentStatusUtils.isActive(agent)) {
            showError(getString(R.string.Presence_Offline));
            return;
        }
        showProgress();
        final BinderInteractor interactor = new AgentInteractorImpl();
        // Storing the new interactor makes any earlier download's answers stale, because each
        // listener compares pendingInteractor with its own interactor.
        pendingInteractor = interactor;
        interactor.downloadBinder(agent, new BinderInteractor.BinderDownloadListener() {
            @Override
            public void onBinderDownloaded(AgentDevice device) {
                // Dropped when a later openAgent or onDestroy has replaced or cleared the pending
                // interactor.
                if (pendingInteractor != interactor) {
                    return;
                }
                hideProgress();
                interactor.cleanup();
                pendingInteractor = null;
                // The root folder is a FileEntry carrying the agent's object id and id;
                // fetchEntries on it yields the top-level entries.
                FileEntry root = new FileEntry();
                root.setObjectId(agent.getObjectId());
                root.setId(agent.getId());
                entries.clear();
                entries.addAll(root.fetchEntries());
                // openedAgent is set only after entries are filled, so refresh draws the folder
                // view with its contents.
                openedAgent = agent;
                refresh();
            }

            @Override
            public void onError(int errorCode, String message) {
                if (pendingInteractor != interactor) {
                    return;
                }
                hideProgress();
                interactor.cleanup();
                pendingInteractor = null;
                showError(message);
            }
        });
    }

    // AgentListView

    @Override
    public void showMessage(String binderId) {
        // The argument is not used; this only redraws.
        refresh();
    }

    @Override
    public void updateAgents(List<AgentDevice> updated) {
        for (AgentDevice agent : updated) {
            // Matching is by AgentDevice equality; an agent not already listed is ignored here,
            // not added.
            int index = agents.indexOf(agent);
            if (index >= 0) {
                agents.set(index, agent);
            }
        }
        refresh();
    }

    @Override
    public void addAgents(List<AgentDevice> added) {
        for (AgentDevice agent : added) {
            // Agents equal to one already listed are skipped, so repeated adds make no duplicate
            // rows.
            if (!agents.contains(agent)) {
                agents.add(agent);
            }
        }
        refresh();
    }

    @Override
    public void removeAgents(List<AgentDevice> removed) {
        agents.removeAll(removed);
        refresh();
    }

    @Override
    public void setListItems(List<AgentDevice> result) {
        agents.clear();
        // A null result leaves the list empty.
        if (result != null) {
            agents.addAll(result);
        }
        refresh();
    }
}
