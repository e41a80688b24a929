package com.belrazo.mepsdk.account;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.PhoneNumberFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists accounts in normal mode (selection mark, badge, error icon, row click) or in "more" mode
 * (only an options menu offering log out).
 */
public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {
    private Context context;
    private List<AccountEntity> accounts;
    AccountItemListener itemListener;
    private boolean moreMode = false;
    /**
     * Set only while the selected account's row is being bound, so it stays NO_POSITION until that
     * row has been bound once.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private AccountEntity selectedAccount = null;

    public AccountListAdapter(Context context, List<AccountEntity> list, AccountItemListener itemListener) {
        this.context = context;
        accounts = new ArrayList<AccountEntity>();
        setAccounts(list);
        this.itemListener = itemListener;
    }

    /**
     * A brand color of 0 is treated as unset and falls back to the primary color, so a fully
     * transparent black brand color cannot be shown.
     */
    private Drawable createOrgLogoBackground(AccountEntity account) {
        int brandColor = account.getBrandColor();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(brandColor == 0 ? BinderAppManager.getColor2(R.color.mxColorPrimary) : brandColor);
        drawable.setCornerRadius(UiUtils.dpToPx(context, 6f));
        return drawable;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Positions at or past the end give null.
     */
    public AccountEntity getAccount(int position) {
        if (accounts != null && accounts.size() > position) {
            return accounts.get(position);
        }
        return null;
    }

    /**
     * Matches by equals. A null or absent account gives -1, the same value as NO_POSITION.
     */
    public int indexOfAccount(AccountEntity account) {
        return (account != null) ? accounts.indexOf(account) : RecyclerView.NO_POSITION;
    }

    public AccountEntity getSelectedAccount() {
        return selectedAccount;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public void onBindViewHolder(final AccountViewHolder holder, final int position) {
        if (accounts.size() > position) {
            final AccountEntity account = accounts.get(position);
            Log.d("AccountListAdapter", "account={}, domain={}", account, account.getDomain());
            String title = account.getBrandName();
            String subtitle = PhoneNumberFormatter.formatPhoneNumber(account.getContact());
            final String squareLogoUrl = account.getSquareLogoUrl();

            holder.titleView.setText(title);
            holder.subtitleView.setText(subtitle);

            // The initial is shown by default and the logo hidden, so rows without a logo URL, or
            // whose load never completes, keep the initial.
            holder.orgInitialView.setVisibility(View.VISIBLE);
            holder.orgLogoView.setVisibility(View.INVISIBLE);
            holder.orgInitialView.setText(account.getOrgInitial());
            holder.orgInitialView.setBackground(createOrgLogoBackground(account));

            Log.d("AccountListAdapter", "org logo url:{}", squareLogoUrl);
            if (!TextUtils.isEmpty(squareLogoUrl)) {
                // Once the image loads, it replaces the initial in this holder.
                Glide.with(context).load(squareLogoUrl).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        holder.orgLogoView.setImageDrawable(resource);
                        holder.orgInitialView.setVisibility(View.GONE);
                        holder.orgLogoView.setVisibility(View.VISIBLE);
                    }
                });
            }

            int badgeNumber;
            if (moreMode) {
                holder.badgeView.setVisibility(View.GONE);
                holder.selectedIconView.setVisibility(View.GONE);
                holder.errorIconView.setVisibility(View.GONE);
                holder.optionButton.setVisibility(View.VISIBLE);
                // mutate() keeps this tint off other users of the same drawable. The black
                // multiplier zeroes each color channel, so the icon takes the mxCommon3_40 color
                // and keeps its own alpha. An alpha of 153 out of 255 then draws it at 60%
                // opacity.
                Drawable drawable = context.getResources().getDrawable(R.drawable.mx_ic_more).mutate();
                drawable.setColorFilter(new LightingColorFilter(0xFF000000,
                        context.getResources().getColor(R.color.mxCommon3_40)));
                drawable.setAlpha(153);
                holder.optionButton.setImageDrawable(drawable);
                holder.optionButton.setRotation(90f);
                holder.optionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        final Context context = clickedView.getContext();
                        PopupMenu popupMenu = new PopupMenu(context, clickedView);
                        final int id_logout = 0x1;
                        SpannableString title = new SpannableString(context.getResources().getString(R.string.Log_Out));
                        title.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.mxColorDanger)),
                                0, title.length(), 0);
                        popupMenu.getMenu().add(Menu.NONE, id_logout, Menu.NONE, title);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int id = item.getItemId();
                                // Returns false, leaving the click unconsumed. Log out is reported
                                // with the account and position captured at bind time.
                                if (id == id_logout && itemListener != null) {
                                    itemListener.onLogoutClick(account, position);
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                });
            } else {
                // The selected account shows the live unread count from MEPClient, while the
                // others show their stored badge number.
                if (account.equals(selectedAccount)) {
                    badgeNumber = MEPClient.getUnreadMessageCount();
                    holder.selectedIconView.setVisibility(View.VISIBLE);
                    selectedPosition = position;
                } else {
                    badgeNumber = account.getBadgeNum();
                    holder.selectedIconView.setVisibility(View.GONE);
                }

                holder.optionButton.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemListener != null) {
                            itemListener.onItemClick(account, position);
                        }
                    }
                });
                holder.itemView.setLongClickable(true);

                Log.v("AccountListAdapter", "badgeNumber: {}", badgeNumber);
                holder.badgeView.setBadgeCount(badgeNumber);

                if (account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
                    holder.errorIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.errorIconView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView = inflater.inflate(R.layout.mx_account_item_layout, viewGroup, false);
        AccountViewHolder holder = new AccountViewHolder(convertView);
        // Holders are never recycled, so a late logo load cannot paint onto a holder bound to
        // another account.
        holder.setIsRecyclable(false);
        return holder;
    }

    /**
     * Neither this method nor setAccounts notifies observers, so callers must refresh the list
     * themselves.
     */
    public void removeAccount(AccountEntity account) {
        accounts.remove(account);
    }

    /**
     * Puts this copy of an account in place of the listed one that equals it (same entity and
     * domain); an account not in the list is ignored.
     */
    public void updateAccount(AccountEntity account) {
        int index = indexOfAccount(account);
        if (index >= 0) {
            accounts.set(index, account);
        }
    }

    /**
     * Copies into the adapter's own list; null leaves it empty.
     */
    public void setAccounts(List<AccountEntity> accounts) {
        this.accounts.clear();
        if (accounts != null) {
            this.accounts.addAll(accounts);
        }
    }

    /**
     * Redraws only when the mode actually changes.
     */
    public void setMoreMode(boolean moreMode) {
        if (this.moreMode != moreMode) {
            this.moreMode = moreMode;
            notifyDataSetChanged();
        }
    }

    /**
     * Null is ignored, so the selection can be changed but never cleared here.
     */
    public void setSelectedAccount(AccountEntity account) {
        if (account != null && !account.equals(this.selectedAccount)) {
            this.selectedAccount = account;
            notifyDataSetChanged();
        }
    }

    public interface AccountItemListener {
        void onItemClick(AccountEntity account, int index);

        void onLogoutClick(AccountEntity account, int index);

    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView orgLogoView;
        private TextView orgInitialView;
        private ImageView selectedIconView;
        private ImageButton optionButton;
        private ExtBadgeView badgeView;
        private ImageView errorIconView;

        public AccountViewHolder(View convertView) {
            super(convertView);
            titleView = convertView.findViewById(R.id.tv_account_item_title);
            subtitleView = convertView.findViewById(R.id.tv_account_item_subtitle);
            orgLogoView = convertView.findViewById(R.id.iv_account_item_org);
            orgInitialView = convertView.findViewById(R.id.tv_account_item_org);
            selectedIconView = convertView.findViewById(R.id.iv_account_item_selected_icon);
            optionButton = convertView.findViewById(R.id.btn_account_item_option);
            badgeView = convertView.findViewById(R.id.tv_account_item_badge);
            errorIconView = convertView.findViewById(R.id.iv_account_item_error_icon);
        }
    }
}
