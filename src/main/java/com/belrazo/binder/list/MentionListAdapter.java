/*
 * Drop-down adapter for mention suggestions of users and bots, using the constraint text and items
 * list it inherits from the base adapter. matchesItem decides which items pass the constraint with
 * an @-prefixed, lowercase name prefix test, and lets a team entry pass through its members.
 * newView inflates a participant row and stores a MentionViewHolder in its tag, which bindView
 * later fetches to fill the row. convertToString gives the text for a chosen item.
 */
package com.belrazo.binder.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgMember2;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.core.base.BaseBinderAdapter;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

public class MentionListAdapter<T extends EntityBase> extends BaseBinderAdapter<T> {
    /**
     * A null list leaves the adapter empty instead of failing.
     */
    public MentionListAdapter(Context context, List<T> list) {
        super(context);
        if (list != null) {
            addAll(list);
        }
    }

    private boolean matchesText(T t) {
        String name = null;
        if (t instanceof User2) {
            name = ContactNameUtils.getNameOrDefault((User2) t);
        } else if (t instanceof Bot) {
            name = ((Bot) t).getName();
        }
        if (!TextUtils.isEmpty(name)) {
            String lowerCase = String.format("@%s", name.toLowerCase());
            if (lowerCase.startsWith(constraint.toString().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The row must come from newView, since its tag has to hold a MentionViewHolder.
     */
    @Override
    protected void bindView(View view, Context context, int i) {
        ((MentionViewHolder) view.getTag()).bind(super.getItem(i), context);
    }

    /**
     * A disabled user yields null instead of a name, and types other than User2 and Bot fall back
     * to the base conversion.
     */
    @Override
    protected CharSequence convertToString(Object obj) {
        if (obj instanceof User2) {
            User2 user = (User2) obj;
            if (!user.isDisabled()) {
                return ContactNameUtils.getNameOrDefault(user);
            }
            return null;
        } else if (obj instanceof Bot) {
            return ((Bot) obj).getName();
        }
        return super.convertToString(obj);
    }

    @Override
    protected View newView(Context context, int i, ViewGroup viewGroup, int i2) {
        // The holder is stored in the tag once, so each later bind reuses the child views looked
        // up here.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_participant_list, null);
        inflate.setTag(new MentionViewHolder(inflate));
        return inflate;
    }

    /**
     * Returns the inherited items field itself, untyped, so changes made through it reach the
     * adapter's own list.
     */
    public List getItems() {
        return items;
    }

    @Override
    protected boolean matchesItem(T t) {
        if (TextUtils.isEmpty(constraint)) {
            return true;
        }
        // A team entry also matches when one of its members matches.
        if (t instanceof Member) {
            Member member = (Member) t;
            if (member.isTeam()) {
                if (matchesText(t)) {
                    return true;
                }
                Team team = member.getTeam();
                if (team != null) {
                    List<OrgMember2> members = team.getMembers();
                    if (members != null) {
                        for (OrgMember2 orgMember2 : members) {
                            // Each team member is cast to the item type so the same name test
                            // applies. A null team or member list just skips this loop.
                            if (matchesText((T) orgMember2)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Non-team entries, and teams with no matching member, are tested on their own name.
        return matchesText(t);
    }

    public class MentionViewHolder {
        private View itemView;
        private MXCoverView avatarView;
        private MXAvatarImageView botAvatarView;
        private View externalBadgeView;
        private TextView nameText;
        private View oooBadgeView;

        public MentionViewHolder(View view) {
            this.itemView = view;
            this.avatarView = (MXCoverView) view.findViewById(R.id.mention_avatar);
            this.botAvatarView = (MXAvatarImageView) view.findViewById(R.id.mention_bot_avatar);
            this.externalBadgeView = view.findViewById(R.id.mention_external_badge);
            this.nameText = (TextView) view.findViewById(R.id.mention_name);
            this.oooBadgeView = view.findViewById(R.id.mention_ooo);
        }

        /**
         * Both branches set every child's visibility and the row alpha, because a recycled row may
         * still show a bot avatar or the 0.2 alpha of a disabled user. An item that is neither
         * User2 nor Bot leaves the row as it was last bound.
         */
        public void bind(T t, Context context) {
            // c starts as View.GONE. The out-of-office badge becomes visible (0) only when
            // presence is enabled and the picture size is 400.
            char c = View.GONE;
            if (t instanceof User2) {
                User2 user2 = (User2) t;
                this.avatarView.setVisibility(View.VISIBLE);
                this.botAvatarView.setVisibility(View.GONE);
                this.externalBadgeView.setVisibility(UserDisplayUtils.isAvailableForSession(user2) ? View.VISIBLE : View.GONE);
                View view = this.oooBadgeView;
                if (MeetFeatureFlags.isUserPresenceEnabled() && user2.getPictureSize() == 400) {
                    c = View.VISIBLE;
                }
                view.setVisibility(c);
                String nameOrDefault = ContactNameUtils.getNameOrDefault(user2);
                if (user2.isDisabled()) {
                    this.itemView.setAlpha(0.2f);
                    // A disabled user is dimmed and shown through the disabled string resource,
                    // which takes the name as its format argument.
                    this.nameText.setText(context.getResources().getString(R.string.disabled, new Object[]{nameOrDefault}));
                } else {
                    this.itemView.setAlpha(1.0f);
                    this.nameText.setText(nameOrDefault);
                }
                AvatarBinder.bindAvatar(this.avatarView, user2, false);
            } else if (t instanceof Bot) {
                Bot bot = (Bot) t;
                this.avatarView.setVisibility(View.GONE);
                this.botAvatarView.setVisibility(View.VISIBLE);
                this.externalBadgeView.setVisibility(View.GONE);
                this.oooBadgeView.setVisibility(View.GONE);
                // Shows the resolved URL together with initials built from the bot name.
                this.botAvatarView.setAvatar(bot.getResolvedUrl(), ContactNameUtils.buildInitials(bot.getName(), null));
                String name = bot.getName();
                this.itemView.setAlpha(1.0f);
                this.nameText.setText(name);
            }
        }
    }
}
