/*
 * Holds the views of one dashboard row, found once per inflated row, and fills them from a title,
 * an optional subtitle and an unread count. ProjectsAdapter, QuickLinkAdapter and
 * TeamMembersAdapter all use it.
 */
package com.belrazo.mepsdk.dashboard;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXCoverView;

/**
 * The row of the dashboard's lists (R.layout.mep_item_dashboard_row): a cover, a title, a subtitle
 * and an unread badge.
 */
class RowHolder extends RecyclerView.ViewHolder {
    final MXCoverView cover;
    final TextView title;
    final TextView subtitle;
    final ExUnreadBadgeTextView badge;

    RowHolder(View itemView) {
        super(itemView);
        cover = (MXCoverView) itemView.findViewById(R.id.row_cover);
        title = (TextView) itemView.findViewById(R.id.row_title);
        subtitle = (TextView) itemView.findViewById(R.id.row_subtitle);
        badge = (ExUnreadBadgeTextView) itemView.findViewById(R.id.row_badge);
    }

    static RowHolder create(ViewGroup parent) {
        // Inflated with attachToRoot false, because the RecyclerView attaches the row itself.
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mep_item_dashboard_row, parent, false));
    }

    void bind(CharSequence titleText, CharSequence subtitleText, int unread) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        // A null or empty subtitle hides the line, so rows without one take no space.
        subtitle.setVisibility(TextUtils.isEmpty(subtitleText) ? View.GONE : View.VISIBLE);
        // The cover gets no avatar image, only the title's first character in upper case: for
        // "budget" it shows "B". An empty title gives an empty string.
        cover.setAvatar(null, TextUtils.isEmpty(titleText) ? "" : titleText.subSequence(0, 1).toString().toUpperCase());
        badge.setUnreadCount(unread);
    }
}
