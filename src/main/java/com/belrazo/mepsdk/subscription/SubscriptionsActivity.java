/*
 * Lists the subscription channels from CoreSdk's subscription feeds in a RecyclerView. Each row
 * shows the channel's chat title and unread feed count, and a tap opens its chat through OpenChat.
 * The list is read once in onCreate, and the anonymous adapter keeps that same reference for both
 * its size and each position. The generic list layout and the dashboard row layout are shared with
 * the transaction list.
 */
package com.belrazo.mepsdk.subscription;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;

import java.util.List;

/**
 * The channels the user is subscribed to (their general feeds are on the dashboard); a tap opens
 * the channel's conversation.
 */
public class SubscriptionsActivity extends BaseActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, SubscriptionsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.Subscriptions);
        // The adapter captures this list, so item count and binding both come from it.
        final List<UserBinder> channels = CoreSdk.getInstance().getSubscriptionFeeds().getEntities();
        // The empty placeholder appears only when there are no channels; the RecyclerView is still
        // set up, just with zero rows.
        findViewById(R.id.dashboard_list_empty).setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView list = (RecyclerView) findViewById(R.id.dashboard_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // An anonymous ViewHolder with no fields: every row uses the same layout, and its
                // child views are looked up again on each bind.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mep_item_dashboard_row, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final UserBinder channel = channels.get(position);
                ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(ConversationUtils.getChatTitle(channel));
                // The shared row layout has a subtitle slot that channel rows hide.
                holder.itemView.findViewById(R.id.row_subtitle).setVisibility(View.GONE);
                ((ExUnreadBadgeTextView) holder.itemView.findViewById(R.id.row_badge)).setUnreadCount(channel.getUnreadFeedCount());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The channel is captured per bind, so a recycled row opens the channel it
                        // now shows; OpenChat gets null as its second argument.
                        new OpenChat(SubscriptionsActivity.this, null).openChat(channel);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return channels.size();
            }
        });
    }
}
