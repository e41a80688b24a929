/*
 * Adapter for the standalone conversations that ProjectListFragment passes in. Each row shows the
 * conversation title and its unread count with no subtitle, and a tap opens the conversation
 * through OpenChat.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.mepsdk.domain.OpenChat;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's projects (standalone conversations): title and unread count; a tap opens it.
 */
public class ProjectsAdapter extends RecyclerView.Adapter<RowHolder> {
    private final Context context;
    /**
     * The adapter's own list: setProjects copies the caller's entries in, so later changes to the
     * caller's list don't reach the rows until setProjects is called again.
     */
    private final List<UserBinder> projects = new ArrayList<>();

    public ProjectsAdapter(Context context) {
        this.context = context;
    }

    public void setProjects(List<UserBinder> projects) {
        this.projects.clear();
        this.projects.addAll(projects);
        notifyDataSetChanged();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return RowHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final UserBinder project = projects.get(position);
        // A null subtitle makes RowHolder hide the subtitle line, so a project row shows only its
        // title, initial and badge.
        holder.bind(ConversationUtils.getChatTitle(project), null, project.getUnreadFeedCount());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OpenChat adds FLAG_ACTIVITY_NEW_TASK when this context is not an Activity.
                new OpenChat(context, null).openChat(project);
            }
        });
    }

    @Override
    public int getItemCount() {
        return projects.size();
    }
}
