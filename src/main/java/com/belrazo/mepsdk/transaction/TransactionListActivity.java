/*
 * Lists the transactions held in CoreSdk's transaction board cache, with each row's title,
 * subtitle and unread count. A tap opens the detail through TransactionUtils. The screen reuses
 * the generic list and dashboard row layouts that the subscriptions screen also uses. The cache's
 * entities are read once in onCreate, and the adapter keeps that list for its item count and for
 * binding.
 */
package com.belrazo.mepsdk.transaction;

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
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.core.CoreSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.TransactionUtils;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;

import java.util.List;

/**
 * The user's transactions across conversations (the dashboard's action items); a tap opens the
 * transaction.
 */
public class TransactionListActivity extends BaseActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, TransactionListActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.Transactions);
        // Entities as cached when the screen is created; the adapter reads from this list for as
        // long as the screen lives.
        final List<Transaction> transactions = CoreSdk.getInstance().getTransactionBoardCache().getEntities();
        // The empty placeholder appears only when the list is empty; the RecyclerView is still set
        // up, with zero rows.
        findViewById(R.id.dashboard_list_empty).setVisibility(transactions.isEmpty() ? View.VISIBLE : View.GONE);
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
                // A fresh listener is set on every bind and captures this position's transaction,
                // so a recycled row opens the transaction it now shows.
                final Transaction transaction = transactions.get(position);
                ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(transaction.getTitle());
                ((TextView) holder.itemView.findViewById(R.id.row_subtitle)).setText(transaction.getSubTitle());
                ((ExUnreadBadgeTextView) holder.itemView.findViewById(R.id.row_badge)).setUnreadCount(transaction.getUnreadCount());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail is opened from this activity's context for the captured
                        // transaction.
                        TransactionUtils.openTransactionDetail(TransactionListActivity.this, transaction);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return transactions.size();
            }
        });
    }
}
