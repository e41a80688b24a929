package com.belrazo.binder.ui.todo.detail.assignee;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgMember2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment2;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AssigneeListFragment extends TodoDetailFragment2<AssigneeListPresenter> implements AssigneeListView, ActionBarProvider, View.OnClickListener {
    private static int VIEW_TYPE_HEADER = 0;
    private static int VIEW_TYPE_ITEM = 1;
    protected AssigneeAdapter adapter;

    private class AssigneeAdapter extends BaseAdapter {
        private List<User2> items;

        private AssigneeAdapter() {
            this.items = new ArrayList();
        }

        public int getViewTypeCount() {
            return 2;
        }

        public int getCount() {
            if (this.items == null) {
                return 1;
            }
            // There is one row more than the user list, for the header. With three users the count
            // is 4, and position 2 maps to items.get(1).
            return 1 + this.items.size();
        }

        public Object getItem(int position) {
            if (this.items == null) {
                return null;
            }
            // Position 0 is the "No one" header, and returning null lets click handlers tell it
            // apart from a real user.
            if (position == 0) {
                return null;
            }
            return this.items.get(position - 1);
        }

        public long getItemId(int position) {
            return 0;
        }

        public int getItemViewType(int position) {
            if (position == 0) {
                return AssigneeListFragment.VIEW_TYPE_HEADER;
            }
            return AssigneeListFragment.VIEW_TYPE_ITEM;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            AssigneeViewHolder assigneeViewHolder;
            // Header and item rows inflate the same layout, so any recycled row that carries a
            // holder tag can serve either type. Rows without that tag are inflated fresh.
            if (convertView == null || !(convertView.getTag() instanceof AssigneeViewHolder)) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_todo_assignee_list, null);
                assigneeViewHolder = new AssigneeViewHolder(convertView);
                convertView.setTag(assigneeViewHolder);
            } else {
                assigneeViewHolder = (AssigneeViewHolder) convertView.getTag();
            }
            if (getItemViewType(position) == AssigneeListFragment.VIEW_TYPE_ITEM) {
                assigneeViewHolder.bind((User2) getItem(position));
            } else {
                assigneeViewHolder.showNoOne();
            }
            return convertView;
        }

        /**
         * A null list adds nothing, which leaves only the header row.
         */
        public void addItems(List<User2> users) {
            if (users != null) {
                this.items.addAll(users);
            }
        }

        public void clearItems() {
            this.items.clear();
        }
    }

    /**
     * Caches a row's child views. The constructor also hides the trailing indicator on every row
     * it builds.
     */
    private class AssigneeViewHolder {
        public MXAvatarImageView avatar;
        public TextView subtitle;
        public Space spacer;
        public TextView title;

        public AssigneeViewHolder(View itemView) {
            this.avatar = (MXAvatarImageView) itemView.findViewById(R.id.iv_avatar);
            this.avatar.setBorder(1, -2236963);
            this.title = (TextView) itemView.findViewById(R.id.tv_title);
            this.subtitle = (TextView) itemView.findViewById(R.id.tv_subtitle);
            itemView.findViewById(R.id.iv_indicator).setVisibility(View.GONE);
            this.spacer = (Space) itemView.findViewById(R.id.spacer);
        }

        /**
         * Used for the header. It hides the subtitle, and bind shows it again for non-team rows,
         * since a recycled row may have been a header.
         */
        public void showNoOne() {
            this.avatar.setAvatarPictureResource(R.drawable.todo_no_one);
            this.title.setText(R.string.No_one);
            this.subtitle.setVisibility(View.GONE);
        }

        /**
         * Team Members take the team name as their title. OrgMember2 entries get a personal avatar
         * and the spacer. Other Members get the team picture or a personal avatar, plus suffixes:
         * a viewer named Ann becomes "Ann (Viewer)", and if disabled that whole text is then
         * wrapped by the disabled format string.
         */
        public void bind(User2 user) {
            String name = user.getName();
            if (AssigneeListFragment.this.isTeam(user)) {
                name = ((Member) user).getTeamName();
            }
            StringBuffer sb = new StringBuffer(10);
            String email = AvatarUtils.getAvatarPath(user);
            if (AssigneeListFragment.this.isTeamEntity(user)) {
                this.avatar.setAvatar(email, ContactInfo.formatUserName(user));
                this.spacer.setVisibility(View.VISIBLE);
            } else {
                if (AssigneeListFragment.this.isTeam(user)) {
                    this.avatar.setAvatarPictureResource(R.drawable.mx_team_avatar);
                } else if (user instanceof Member) {
                    this.avatar.setAvatar(email, ContactInfo.formatUserName(user));
                }
                if (user instanceof Member) {
                    Member member = (Member) user;
                    if (AssigneeListFragment.this.isViewer(member)) {
                        name = name + " (" + AssigneeListFragment.this.getString(R.string.Viewer) + ")";
                    }
                    if (AssigneeListFragment.this.isDisabled(member)) {
                        name = String.format(AssigneeListFragment.this.getString(R.string.disabled), new Object[]{name});
                    }
                }
                this.spacer.setVisibility(View.GONE);
            }
            this.title.setText(name);
            // The badge is set or cleared on every bind because the same TextView is reused across
            // rows.
            if (user.isExternal()) {
                Drawable externalBadge = BinderAppManager.getDrawable(R.drawable.ic_external_badge);
                this.title.setCompoundDrawablesRelativeWithIntrinsicBounds(externalBadge, null, null, null);
                TextView textView = this.title;
                textView.setCompoundDrawablePadding(UiUtils.dpToPx(textView.getContext(), 6.0f));
            } else {
                this.title.setCompoundDrawables(null, null, null, null);
            }
            // Team rows show a plural member count instead of an email and return before the
            // subtitle is made visible.
            if (AssigneeListFragment.this.isTeam(user)) {
                this.subtitle.setText(BinderAppManager.getQuantityString2(R.plurals.team_members, ((Member) user).getTeam().getMembersCount(), Integer.valueOf(((Member) user).getTeam().getMembersCount())));
                return;
            }
            this.subtitle.setVisibility(View.VISIBLE);
            sb.append(user.getEmail());
            this.subtitle.setText(sb.toString());
        }
    }

    /**
     * True for the OrgMember2 entries that the presenter lists beneath a team.
     */
    private boolean isTeamEntity(User2 user) {
        return (user instanceof OrgMember2);
    }

    /**
     * True only for Members flagged as a team or a team group; any other User2 is never treated as
     * a team here.
     */
    private boolean isTeam(User2 user) {
        return (user instanceof Member) && (((Member) user).isTeam() || ((Member) user).isTeamGroup());
    }

    /**
     * Both checks accept null, and a null member counts as neither disabled nor a viewer.
     */
    protected boolean isDisabled(Member member) {
        if (member != null) {
            return member.isDisabled();
        }
        return false;
    }

    protected boolean isViewer(Member member) {
        if (member != null) {
            return member.isViewer();
        }
        return false;
    }

    /**
     * Replaces the whole list on each call and then redraws. The header row survives because it is
     * not stored in items.
     */
    public void setAssignees(List<User2> binderMembers) {
        this.adapter.clearItems();
        this.adapter.addItems(binderMembers);
        this.adapter.notifyDataSetChanged();
    }

    public ActionBarConfig getActionBarConfig(boolean group) {
        return new ActionBarConfig() {
            public void configure(final ActionBarView actionBar) {
                // reset clears earlier bar state before the Close button and the title are
                // applied.
                actionBar.reset();
                actionBar.setRightButtonText(R.string.Close);
                actionBar.setTitle(R.string.Assign_to);
            }
        };
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and given the binder before any view exists. Members it loads
        // before attachView are not pushed anywhere, because refreshList skips a null view.
        this.presenter = new AssigneeListPresenterImpl();
        this.presenter.setTodo(this.binder);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_assignee_list, container, false);
        return this.rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before attachView, because attaching immediately calls
        // refreshList, which lands in setAssignees and uses this adapter.
        this.adapter = new AssigneeAdapter();
        getListView().setAdapter(this.adapter);
        this.presenter.attachView(this);
    }
}
