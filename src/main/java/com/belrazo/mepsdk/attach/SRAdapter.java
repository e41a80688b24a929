/*
 * Shows a list of UserBinder entries in a RecyclerView, one row each with the chat title, an
 * attachment icon, the submission time and an unread badge. setBinders sorts the list it is given
 * so that the entry with the newest last-feed timestamp comes first. Every bind reads the shared
 * dimmed flag, so all rows share one alpha. Tapping a row copies its binder into a UserBinderVO
 * and opens SrDetailFragment with that copy as an argument.
 */
package com.belrazo.mepsdk.attach;

import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SRAdapter extends RecyclerView.Adapter<SRAdapter.SRViewHolder> {

    /**
     * Read on each bind only. setDimmed sends no change notification, so rows already on screen
     * keep their old alpha until they are bound again.
     */
    private boolean dimmed;
    /**
     * Starts empty, so getItemCount returns 0 until setBinders is called.
     */
    private List<UserBinder> binders = new ArrayList<>();

    @Override
    public int getItemCount() {
        return binders.size();
    }

    @Override
    public void onBindViewHolder(SRViewHolder holder, int position) {
        final UserBinder binder = binders.get(position);
        // A dimmed row is drawn at half opacity, and a normal row at full opacity.
        holder.itemLayout.setAlpha(dimmed ? 0.5f : 1.0f);
        holder.titleView.setText(ConversationUtils.getChatTitle(binder));
        int feedCount = binder.getUnreadFeedCount();
        // Fake bold is set either way, so a recycled holder that showed an unread binder loses the
        // bold once it shows a binder with no unread feeds.
        holder.titleView.getPaint().setFakeBoldText(feedCount > 0);
        // GONE rather than INVISIBLE, so rows without a file take up no space for the icon.
        holder.attachmentView.setVisibility(binder.getInnerBoard().hasFile() ? View.VISIBLE : View.GONE);
        long time = binder.getCreatedTime();
        // Today and yesterday use the Submitted_x template, and older dates use Submitted_on_x.
        // Both get the same smart-formatted date string.
        if (RelativeDateFormatter.isToday(time) || RelativeDateFormatter.isYesterday(time)) {
            holder.createTimeView.setText(BinderAppManager.getFormattedString(R.string.Submitted_x, RelativeDateFormatter.formatSmartDateFull(time, false, true)));
        } else {
            holder.createTimeView.setText(BinderAppManager.getFormattedString(R.string.Submitted_on_x, RelativeDateFormatter.formatSmartDateFull(time, false, true)));
        }
        holder.unreadBadge.setUnreadCount(feedCount);
        // A new listener replaces the old one on every bind, so a recycled holder opens the binder
        // it now shows, held in the final local.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();

                UserBinderVO userBinderVO = new UserBinderVO();
                // The binder is copied into a view object and wrapped with Parceler so that it can
                // travel in the Bundle under the key "UserBinderVO".
                userBinderVO.copyFrom(binder);

                args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                // Started from the application context rather than from the row's context.
                UiUtils.startFragment(
                        BinderAppManager.getAppContext(), ActivityNavigator.getActivityClass(8), SrDetailFragment.class.getName(), args, SrDetailFragment.TAG);
            }
        });
    }

    @Override
    public SRViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sr_item_layout, parent, false);
        // Only on Android 10 and later in dark mode is sr_item_view raised to an elevation of 12.
        // The null check covers a layout in which findViewById finds no such view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AppUtils.isDarkMode(BinderAppManager.getAppContext())) {
            View view = v.findViewById(R.id.sr_item_view);
            if (view != null) {
                view.setElevation(12.0f);
            }
        }

        return new SRViewHolder(v);
    }

    public void setDimmed(boolean dimmed) {
        this.dimmed = dimmed;
    }

    /**
     * Keeps the caller's list itself rather than a copy and sorts it in place, so the caller sees
     * the new order. No change notification is sent here, so the caller has to refresh the
     * adapter.
     */
    public void setBinders(List<UserBinder> binders) {
        this.binders = binders;
        Collections.sort(binders, newestFirst);
    }

    /**
     * Orders by last feed timestamp, largest first. For example, 200 against 100 returns -1, so
     * the binder at 200 sorts first. Equal timestamps return 0, and because Collections.sort is
     * stable those binders keep their earlier relative order.
     */
    private final Comparator<UserBinder> newestFirst = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder lhs, UserBinder rhs) {
            long lhsTime = lhs.getLastFeedTimestamp();
            long rhsTime = rhs.getLastFeedTimestamp();

            if (lhsTime > rhsTime) {
                return -1;
            } else if (lhsTime == rhsTime) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    /**
     * Looks up the row's child views once, when the row is inflated, so binding does no
     * findViewById calls.
     */
    class SRViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView createTimeView;
        private ImageView attachmentView;
        private ExUnreadBadgeTextView unreadBadge;
        private ConstraintLayout itemLayout;

        public SRViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.sr_title);
            this.createTimeView = itemView.findViewById(R.id.sr_create_time);
            this.attachmentView = itemView.findViewById(R.id.sr_attachment);
            this.unreadBadge = itemView.findViewById(R.id.tv_unread_count);
            this.itemLayout = itemView.findViewById(R.id.item_layout);
        }
    }
}
