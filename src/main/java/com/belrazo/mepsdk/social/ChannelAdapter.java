/*
 * Single-choice list of contact channels. Each row shows an icon, a title and a checkmark when
 * selected, and for types 10 and 30 it can show inline email and phone inputs. A tap selects the
 * row through one shared SelectionModel and reports the channel to ChannelSelectListener. Edits in
 * the inputs are validated, written into that row's ChannelItem and reported to
 * ChannelActionListener. The ChannelItem objects hold all per-channel state, such as enabled,
 * entered values, validity and error. bind and setSelected rebuild the row from that state, and
 * updateChannel copies new state into the item of the same type.
 */
package com.belrazo.mepsdk.social;

import android.content.Context;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.i18n.phonenumbers.Phonenumber;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.core.settings.AppSettings;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.files.BaseFileViewHolder;
import com.belrazo.binder.ui.files.SelectionModel;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import java.util.ArrayList;
import java.util.List;

class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {

    /**
     * When true, the email input stays hidden even for a selected row, and a saved email is not
     * written back into it. phoneEnabled does the same for the phone input.
     */
    private boolean emailEnabled = false;
    private boolean phoneEnabled = false;
    /**
     * Owned copy, refilled by setChannels. Its initial capacity is 3.
     */
    private List<ChannelItem> channels = new ArrayList<>(3);
    /**
     * Shared by every holder, so selection is tracked across rows. It is set to selectable and
     * single choice.
     */
    private SelectionModel selectionHelper;
    private ChannelSelectListener selectListener;
    private ChannelActionListener actionListener;
    private FragmentManager fragmentManager;
    /**
     * The item that was already disabled when setAllChecked(false) last ran. It is never cleared.
     */
    private ChannelItem previousSelected;

    ChannelAdapter(FragmentManager fragmentManager, boolean emailEnabled, boolean phoneEnabled) {
        this.selectionHelper = new SelectionModel();
        this.selectionHelper.setSelectable(true);
        this.selectionHelper.setSingleChoice(true);
        this.fragmentManager = fragmentManager;
        this.emailEnabled = emailEnabled;
        this.phoneEnabled = phoneEnabled;
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    // When unchecking, a disabled item is remembered so that checking again restores its state.
    void setAllChecked(boolean checked) {
        if (channels != null) {
            for (ChannelItem item : channels) {
                if (checked && previousSelected != null && previousSelected.type == item.type) {
                    item.enabled = previousSelected.enabled;
                } else {
                    if (!checked && !item.enabled) {
                        previousSelected = item;
                    }
                    item.enabled = checked;
                }
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        ChannelItem item = channels.get(position);
        // notifySelectionChange runs on both sides of bind: bind consults isSelected(), and the
        // overridden setSelected needs the channel that bind assigns.
        holder.notifySelectionChange();
        holder.bind(item);
        holder.notifySelectionChange();
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.social_channel_item, parent, false);
        // The select listener is handed over when the holder is created and kept in a final field,
        // so setSelectListener must be called before rows are created. actionListener, in
        // contrast, is read from the adapter when each edit happens.
        return new ChannelViewHolder(
                v, selectionHelper, fragmentManager, selectListener, emailEnabled, phoneEnabled);
    }

    void setChannels(List<ChannelItem> channels) {
        // Passing null just empties the list.
        this.channels.clear();
        if (channels != null) {
            this.channels.addAll(channels);
        }
        notifyDataSetChanged();
    }

    void setActionListener(ChannelActionListener actionListener) {
        this.actionListener = actionListener;
    }

    void setSelectListener(ChannelSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    class ChannelViewHolder extends BaseFileViewHolder {

        /**
         * Fixed for the holder's lifetime, and separate from the adapter's field with the same
         * name.
         */
        private final ChannelSelectListener selectListener;
        private ChannelItem channel;
        private ImageView iconView;
        private TextView titleView;
        private ImageView checkView;
        private TextInputLayout emailLayout;
        private TextInputEditText emailInput;
        private EditPhoneNumberView phoneView;
        private boolean emailEnabled = false;
        private boolean phoneEnabled = false;

        public ChannelViewHolder(
                View itemView,
                SelectionModel selectionModel,
                FragmentManager fragmentManager,
                ChannelSelectListener selectListener,
                boolean emailEnabled,
                boolean phoneEnabled) {
            super(itemView, selectionModel);
            iconView = itemView.findViewById(R.id.iv_channel_icon);
            titleView = itemView.findViewById(R.id.tv_channel_title);
            checkView = itemView.findViewById(R.id.iv_checkmark);
            emailLayout = itemView.findViewById(R.id.layout_email);
            emailInput = itemView.findViewById(R.id.et_email);
            phoneView = itemView.findViewById(R.id.epnv_social_channel_item);
            // The starting tint. setSelected later switches it to grey or the primary color.
            checkView.setColorFilter(
                    com.belrazo.binder.core.theme.ThemeManager.getInstance().getAccentColor());

            this.selectListener = selectListener;
            this.emailEnabled = emailEnabled;
            this.phoneEnabled = phoneEnabled;
            itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean selected =
                                    selectionModel.isSelected(getAdapterPosition(), getItemId());
                            // A tap on a row that is already selected does nothing, so
                            // onChannelSelected fires only when the selection moves.
                            if (selected) {
                                return;
                            }
                            selectionModel.select(ChannelViewHolder.this);
                            if (ChannelViewHolder.this.selectListener != null) {
                                ChannelViewHolder.this.selectListener.onChannelSelected(channel);
                            }
                        }
                    });

            phoneView.setFragmentManager(fragmentManager);
            phoneView.setPhoneNumberWatcher(
                    new EditPhoneNumberView.PhoneNumberWatcher() {
                        @Override
                        public void onPhoneNumberChanged(Phonenumber.PhoneNumber number) {
                            // Any edit clears the error shown on the row.
                            channel.setError(false);
                            phoneView.setErrorEnabled(false);
                            // A valid number is stored in E.164 form. An invalid one stores null,
                            // so isValid treats the phone as missing.
                            if (phoneView.isValidNumber()) {
                                channel.setPhone(phoneView.getE164Number());
                                channel.setPhoneValid(true);
                            } else {
                                channel.setPhone(null);
                                channel.setPhoneValid(false);
                            }

                            if (actionListener != null) {
                                // The listener gets the raw parsed number as typed, whether or not
                                // it is valid.
                                actionListener.onPhoneChanged(channel, number, phoneView.isValidNumber());
                            }
                        }
                    });

            emailInput.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(
                                CharSequence s, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            channel.setError(false);
                            emailLayout.setErrorEnabled(false);
                            String newText = s.toString().trim();
                            boolean isValid = IdUtils.isValidEmail(newText);
                            if (isValid) {
                                channel.setEmail(newText);
                                channel.setEmailValid(true);
                            } else {
                                channel.setEmail(null);
                                channel.setEmailValid(false);
                            }

                            if (actionListener != null) {
                                actionListener.onEmailChanged(channel, newText, isValid);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {}
                    });
        }

        /**
         * An empty url loads the default drawable with the current user's initials drawn by the
         * transformation. A non-empty url gets no initials. Disk and memory caching are both
         * turned off, so each call loads the image again.
         */
        private void loadIcon(ImageView target, String url, boolean enabled) {
            Context context = BinderAppManager.getAppContext();
            Glide.with(context)
                    .load(TextUtils.isEmpty(url) ? Integer.valueOf(R.drawable.ic_default_moxtrachannel) : url)
                    .apply(
                            RequestOptions.bitmapTransform(
                                    new ChannelIconTransformation(
                                            enabled,
                                            TextUtils.isEmpty(url)
                                                    ? ContactNameUtils.buildInitials(
                                                            ContactNameUtils.getDisplayName(SessionManager.getInstance()
                                                                    .getCurrentUser()),
                                                            "")
                                                    : "")))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .into(target);
        }

        @Override
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            checkView.setVisibility(isSelected() ? View.VISIBLE : View.GONE);
            if (channel != null) {
                if (!channel.enabled) {
                    checkView.setColorFilter(
                            BinderAppManager.getColor(R.color.mx_disable_grey_08));
                } else {
                    checkView.setColorFilter(
                            com.belrazo.binder.core.theme.ThemeManager.getInstance().getPrimaryColor());
                }
                phoneView.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                switch (channel.type) {
                    case 10:
                        emailLayout.setVisibility(selected && !emailEnabled ? View.VISIBLE : View.GONE);
                        break;
                    case 30:
                        phoneView.setVisibility(selected && !phoneEnabled ? View.VISIBLE : View.GONE);
                        emailLayout.setVisibility(selected && !emailEnabled ? View.VISIBLE : View.GONE);
                        break;
                }
            }
        }

        /**
         * The enabled state of every child view follows channel.enabled, so a disabled row cannot
         * be edited.
         */
        public void bind(final ChannelItem channel) {
            this.channel = channel;
            itemView.setEnabled(this.channel.enabled);
            iconView.setEnabled(this.channel.enabled);
            titleView.setEnabled(this.channel.enabled);
            phoneView.setEnabled(this.channel.enabled);
            emailLayout.setEnabled(this.channel.enabled);
            emailInput.setEnabled(this.channel.enabled);
            switch (channel.type) {
                case 0:
                    // Type 0 shows the current user: the title is their display name, and the icon
                    // is the app icon URL.
                    String icon = AppSettings.getInstance().getIconUrl();
                    if (TextUtils.isEmpty(icon)) {
                        // When no icon URL is cached, it is fetched. A string callback loads the
                        // fetched value, and an int callback falls back to the default icon. Both
                        // read the holder's channel when the callback runs, so a row rebound in
                        // the meantime uses its newer channel's enabled flag.
                        AppSettings.getInstance()
                                .fetchIconUrl(
                                        new EntityBase.EntityListener() {
                                            @Override
                                            public void onStringChanged(
                                                    String property, String value) {
                                                loadIcon(iconView, value, ChannelViewHolder.this.channel.enabled);
                                            }

                                            @Override
                                            public void onIntChanged(
                                                    String property, int value, String newValue) {
                                                loadIcon(iconView, "", ChannelViewHolder.this.channel.enabled);
                                            }

                                            @Override
                                            public void onLongChanged(
                                                    String property, long value, long newValue) {}
                                        });
                    } else {
                        loadIcon(iconView, icon, channel.enabled);
                    }
                    titleView.setText(ContactNameUtils.getDisplayName(SessionManager.getInstance().getCurrentUser()));
                    break;

                case 10:
                    // Restore the saved email while selected without losing the error flag
                    if (isSelected() && !emailEnabled && !TextUtils.isEmpty(channel.getEmail())) {
                        boolean error = this.channel.isError();
                        // setText fires the email watcher, which calls setError(false) and
                        // validates the text again, so the flag is saved and restored around it.
                        emailInput.setText(channel.getEmail());
                        this.channel.setError(error);
                    }
                    iconView.setImageResource(channel.iconRes);
                    titleView.setText(channel.title);
                    break;

                case 30:
                    // Restore the saved email while selected without losing the error flag
                    if (isSelected() && !emailEnabled && !TextUtils.isEmpty(channel.getEmail())) {
                        boolean error = this.channel.isError();
                        emailInput.setText(channel.getEmail());
                        this.channel.setError(error);
                    }

                    // Restore the saved phone number while selected without losing the error flag
                    if (isSelected() && !phoneEnabled && !TextUtils.isEmpty(channel.getPhone())) {
                        boolean error = this.channel.isError();
                        // The phone watcher also calls setError(false), so the flag is kept across
                        // this call as well.
                        phoneView.setE164PhoneNumber(channel.getPhone());
                        this.channel.setError(error);
                    }

                    iconView.setImageResource(channel.iconRes);
                    titleView.setText(channel.title);
                    break;

                default:
                    iconView.setImageResource(channel.iconRes);
                    titleView.setText(channel.title);
                    break;
            }

            // The message is set only when the item has an error. The enabled flags below are
            // always written, so a recycled holder drops a stale error from its previous item.
            if (this.channel.isError()) {
                emailLayout.setError(this.channel.getErrorMessage());
                phoneView.setError(this.channel.getErrorMessage());
            }
            emailLayout.setErrorEnabled(this.channel.isError());
            phoneView.setErrorEnabled(this.channel.isError());
            checkView.setVisibility(isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    public interface ChannelSelectListener {
        void onChannelSelected(ChannelItem channel);
    }

    /**
     * Matches by type and updates only the first item with that type. If no type matches, nothing
     * changes and no notification is sent.
     */
    public void updateChannel(ChannelItem channel) {
        for (int i = 0; i < channels.size(); i++) {
            ChannelItem item = channels.get(i);
            if (channel.type == item.type) {
                item.copyFrom(channel);
                super.notifyItemChanged(i);
                break;
            }
        }
    }

    public interface ChannelActionListener {
        void onEmailChanged(ChannelItem channel, String email, boolean valid);

        void onPhoneChanged(ChannelItem channel, Phonenumber.PhoneNumber phoneNumber, boolean valid);
    }

    /**
     * Per-channel state shared by the adapter and its holders. Types 0, 10 and 30 get special
     * handling. The public fields are read directly, and the private flags are reachable from the
     * enclosing adapter.
     */
    static class ChannelItem {
        public int iconRes;
        public int title;
        public int type;

        private boolean enabled;
        private String email;
        private String phone;
        /**
         * Set by callers through setError. Both watchers clear it on every edit.
         */
        private boolean error = false;
        private String errorMessage;
        /**
         * Set only by the input watchers. copyFrom leaves them unchanged.
         */
        private boolean emailValid = false;
        private boolean phoneValid = false;

        ChannelItem(
                int iconRes,
                int title,
                int type,
                boolean enabled,
                String email,
                String phone) {
            this.iconRes = iconRes;
            this.title = title;
            this.type = type;
            this.enabled = enabled;
            this.email = email;
            this.phone = phone;
        }

        public String getEmail() {
            return email;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getPhone() {
            return phone;
        }

        /**
         * Type 10 needs an email, type 30 needs both a phone and an email, and every other type
         * counts as valid. For example, type 30 with a phone set but a null email returns false.
         */
        public boolean isValid() {
            switch (type) {
                case 10:
                    return !TextUtils.isEmpty(email);
                case 30:
                    return !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(email);
            }
            return true;
        }

        public boolean isEmailValid() {
            return emailValid;
        }

        public boolean isPhoneValid() {
            return phoneValid;
        }

        public boolean isError() {
            return error;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setEmailValid(boolean emailValid) {
            this.emailValid = emailValid;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public void setPhoneValid(boolean phoneValid) {
            this.phoneValid = phoneValid;
        }

        public void setError(boolean isError) {
            this.error = isError;
        }

        /**
         * A null argument is ignored. All fields except the two validity flags are overwritten, so
         * the target keeps its own emailValid and phoneValid.
         */
        public void copyFrom(ChannelItem another) {
            if (another != null) {
                this.iconRes = another.iconRes;
                this.title = another.title;
                this.type = another.type;
                this.enabled = another.enabled;
                this.email = another.getEmail();
                this.phone = another.getPhone();
                this.error = another.isError();
                this.errorMessage = another.getErrorMessage();
            }
        }
    }
}
