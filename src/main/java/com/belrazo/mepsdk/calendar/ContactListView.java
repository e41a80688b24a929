/*
 * Renders a list of contacts from a ContactAdapter into a plain LinearLayout, inflating one child
 * view per adapter position. refreshViews rebuilds the whole container after every change, so the
 * adapter holds the data and the container only mirrors it. A tap either toggles a check box,
 * subject to a usage-limit check, or opens the contact's profile. A long tap offers a Remove menu
 * that reports to the ContactActionListener before the adapter drops the contact. Nothing renders
 * until setContainer supplies the layout.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import com.belrazo.binder.config.BinderSettings;
import com.belrazo.binder.config.Presence;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SimpleUser;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class ContactListView implements View.OnClickListener, View.OnLongClickListener,
		ContactAdapter.ContactSelectionListener {

	/**
	 * Callbacks to the owner: onContactRemoved fires while the contact is still in the adapter,
	 * and onItemAction relays item actions that the adapter reports to this class.
	 */
	public interface ContactActionListener {
		void onContactRemoved(ContactInfo info);

		void onItemAction(View view);
	}

	/**
	 * Mode 2 turns on the adapter's add-button row and makes the limit checks subtract one from
	 * their count; no other value is tested here.
	 */
	private int mode = 0;
	protected ContactAdapter adapter;
	protected LinearLayout container;
	/**
	 * Set by setContacts; when false, rows get no long-click listener, so the Remove menu cannot
	 * be reached.
	 */
	protected boolean showAddButton = true;
	protected Context context;
	/**
	 * Fixed at construction. It decides whether a tap toggles selection and whether long taps are
	 * handled at all; setCheckable leaves it unchanged.
	 */
	private boolean checkable = false;

	private boolean clickOpensProfile = true;
	protected ContactActionListener listener;
	/**
	 * Null unless the binder constructor is used; it is passed to ConversationUtils.isLiveWithMeet
	 * when mode 2 decides whether to show the Remove menu.
	 */
	private UserBinder binder;

	public ContactListView(Context context, int mode, ContactActionListener listener) {
		this.init(context, null, mode, false, listener);
	}

	public ContactListView(Context context, UserBinder binder, int mode, ContactActionListener listener) {
		this.init(context, binder, mode, false, listener);
	}

	public ContactListView(Context context, int mode, boolean checkable,
			ContactActionListener listener) {
		this.init(context, null, mode, checkable, listener);
	}

	@SuppressWarnings("null")
	private void addItemView(int position) {
		if (adapter == null)
			return;
		int count = adapter.getCount();
		if (position >= 0 && position < count) {
			View view = adapter.getView(position, null, container);
			view.setOnClickListener(this);
			if (showAddButton)
				view.setOnLongClickListener(this);
			container.addView(view, container.getChildCount());
		}
	}

	/**
	 * Callers stop when this returns true, so a true result blocks the selection.
	 */
	private boolean canSelectMore(int newCount) {
		return checkSelectionLimit(newCount, true);
	}

	/**
	 * Uses the meet-users limit when inclusive is true and the session-users limit otherwise. In
	 * mode 2 the count drops by one first, so a count of 6 reaches the limit as 5.
	 */
	private boolean checkSelectionLimit(int newCount, boolean inclusive) {
		// Exclude the add button
		if (mode == 2)
			newCount--;
		if (inclusive) {
			return UsageLimitUtils.checkMeetUsersLimit(true, newCount);
		} else {
			return UsageLimitUtils.checkSessionUsersLimit(true, newCount);
		}
	}

	@Override
	public void onClick(View v) {
		onItemClick(v);
	}

	/**
	 * Taps on rows without a holder and on the add button are ignored. In checkable mode, checking
	 * a box first runs the limit check with the adapter's contact count plus one, so 4 contacts
	 * gives 5; unchecking is never limited. The holder's info then mirrors the box and all rows
	 * are rebuilt. Otherwise the tap opens a profile only while clickOpensProfile is set.
	 */
	protected void onItemClick(View v) {
		if (container == null)
			return;
		ContactAdapter.ViewHolder holder = (ContactAdapter.ViewHolder) v.getTag();
		if (holder == null)
			return;
		ContactInfo info = holder.info;
		if (info == ContactAdapter.ADD_BUTTON_ITEM)
			return;
		if (adapter == null)
			return;
		if (checkable) {
			if (!holder.checkBox.isChecked()) {
				List<ContactInfo> contacts = adapter.getContacts();
				int nSelected = contacts.size();
				if (canSelectMore(++nSelected))
					return;
			}
			holder.checkBox.setChecked(!holder.checkBox.isChecked());
			holder.info.setSelected(holder.checkBox.isChecked());
			refreshViews();
		} else {
			if (clickOpensProfile) {
				if (info == null)
					return;
				openContactProfile(v, info);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (!checkable && container != null) {
			ContactAdapter.ViewHolder holder = (ContactAdapter.ViewHolder) v.getTag();
			if (holder == null)
				return true;
			ContactInfo info = holder.info;
            if(info == ContactAdapter.ADD_BUTTON_ITEM || info == null)
                return true;

			boolean isChat = ConversationUtils.isLiveWithMeet(binder);
            Object contact = info.getContact();
            if(contact instanceof User2) {
                User2 user2 = (User2)contact;
                if ((user2.isMyself() || TextUtils.equals(user2.getUserId(),
                        SessionManager.getInstance().getCurrentUser().getUserId()))
                        && (!(contact instanceof Member) || !((Member) contact).isRestricted())
                        && !(contact instanceof Team))
                    return true;
            }
            if (mode == 2) {
                if(isChat && (!(contact instanceof Member) || !((Member) contact).isRelationAvailable())) {
                    showContextMenu(v, info);
                } else if (!(contact instanceof Member)){
					showContextMenu(v, info);
				}
			} else {
				showContextMenu(v, info);
			}
		}
		return true;
	}

	/**
	 * For a User2, the method ends when requestUserDetails returns true, that is, when the user is
	 * supported or a presence request was sent. Past that, with the profile-page flag on, an
	 * unrestricted non-Team User2 with a user id opens ProfileDetailsActivity, and a restricted
	 * Member runs its own performAction.
	 */
	private void openContactProfile(View v, ContactInfo info) {
		if (info == null) {
			return;
		}
		Object contact = info.getContact();
		if (contact instanceof User2) {
			User2 user = (User2) contact;
			if (requestUserDetails(user))
				return;
		}
		if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_user_profile_page))
			return;
		if (!(contact instanceof Team)
				&& (!(contact instanceof Member) || !((Member) contact).isRestricted())) {
			if (contact instanceof User2) {
				User2 user = (User2) contact;
				if (TextUtils.isEmpty(user.getUserId())) {
					return;
				}
				Intent intent = ProfileDetailsActivity.createIntentHidingChatAndEdit(context, user, true, true);
				context.startActivity(intent);

			} else if (contact instanceof SimpleUser) {
				info.getUserObject();
			}
		} else if (contact instanceof Member) {
			((Member) contact).performAction();
		}
	}

	/**
	 * Offers a single Remove entry whose item id is the string resource id itself, which the click
	 * handler compares against.
	 */
	private void showContextMenu(View v, final ContactInfo contact) {
		PopupMenu popup = new PopupMenu(context, v);
		Menu menu = popup.getMenu();
		menu.add(0, R.string.Remove, 0, R.string.Remove);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int nId = item.getItemId();
				if (R.string.Remove == nId) {
					removeContact(contact);
				}
				return false;
			}
		});
		popup.show();
	}

	private void removeContact(ContactInfo contact) {
		if (listener != null) {
			listener.onContactRemoved(contact);
		}
		adapter.remove(contact);
		adapter.notifyDataChanged();
		refreshViews();
	}

	/**
	 * Shared by all constructors. The adapter is created here, and registering this object as its
	 * selection listener routes selectAll and onItemAction calls back to this class.
	 */
	private void init(Context context, UserBinder binder, int mode, boolean checkable,
			ContactActionListener listener) {
		this.context = context;
		this.listener = listener;
		this.binder = binder;
		this.adapter = new ContactAdapter(context);
		this.mode = mode;
		this.checkable = checkable;
		this.adapter.setCheckable(checkable);
		if (this.mode == 2) {
			this.adapter.setShowAddButton(true);
		}
		this.adapter.setSelectionListener(this);
	}

	/**
	 * Clears and re-adds every row. The footer index is set to the last position first, which is
	 * where setContacts appends the add button.
	 */
	private void refreshViews() {
		if (adapter == null || container == null)
			return;
		container.removeAllViews();
		int count = adapter.getCount();
		adapter.setFooterPosition(count - 1);
		for (int i = 0; i < count; i++)
			addItemView(i);
	}

	/**
	 * select or unselect all the items
	 * 
	 * @param select
	 */
	@Override
	public void selectAll(boolean select) {
		// Selecting runs the limit check with the item count minus one, and mode 2 subtracts one
		// more, so 6 items reach the check as 4. Deselecting skips the check, and the add-button
		// item is never marked.
		if (adapter == null)
			return;
		int count = adapter.getCount();
		if (select) {
			if (canSelectMore(count - 1))
				return;
		}
		for (int i = 0; i < count; i++) {
			ContactInfo info = (ContactInfo) adapter.getItem(i);
			if (info == ContactAdapter.ADD_BUTTON_ITEM)
				continue;
			info.setSelected(select);
		}
		refreshViews();
	}

	/**
	 * Returns false without changes for null or empty input, or when the limit check trips. The
	 * check counts every supplied entry, including ones already present: with 3 contacts and 4
	 * offered, 2 of them existing, it sees 7 but adds only 2. Returns true even when nothing new
	 * was added.
	 */
	public boolean addContactsFiltered(List<ContactInfo> infos, boolean inclusive) {
		if (infos == null || infos.isEmpty() || adapter == null)
			return false;
		int cnt = adapter.getContacts().size();
		int toAdd = infos.size();
		if (checkSelectionLimit(cnt + toAdd, inclusive)) {
			return false;
		}
		// Only add non-existing contacts
		List<ContactInfo> newContacts = new ArrayList<>();
		for (ContactInfo contact : infos) {
			if (adapter == null || adapter.containsContact(contact))
				continue;
			newContacts.add(contact);
		}
		adapter.addAllContacts(newContacts);
		adapter.notifyDataChanged();
		refreshViews();
		return true;
	}

	public boolean addContacts(List<ContactInfo> infos) {
		return addContactsFiltered(infos, true);
	}

	public List<ContactInfo> getContacts() {
		return adapter != null ? adapter.getContacts() : null;
	}

	/**
	 * Returns false only for an unsupported user when there is no presence manager; an unsupported
	 * user with a manager triggers a presence request first.
	 */
	public boolean requestUserDetails(User2 user) {
		boolean res = true;
		if (!user.isSupported()) {
		    Presence presenceManager = BinderSettings.getPresence();
		    if(presenceManager != null) {
				presenceManager.requestPresence(user.getUniqueId(), null);
			} else {
				res = false;
			}
		}
		return res;
	}

	public void refresh() {
		refreshViews();
	}

	/**
	 * Only rebuilds the rows; no presence data is fetched here.
	 */
	public void refreshPresence() {
		refresh();
	}

	public void setHighlighted(boolean highlighted) {
		if (adapter != null)
			adapter.setHighlighted(highlighted);
	}

	public void setClickOpensProfile(boolean open) {
		this.clickOpensProfile = open;
	}

	public void setSelectionEnabled(boolean enabled) {
		if (adapter != null) {
			adapter.setSelectionEnabled(enabled);
		}
	}

	/**
	 * Changes only the adapter's selection flag; the checkable field that drives tap handling
	 * keeps its constructor value.
	 */
	public void setCheckable(boolean checkable) {
		if (adapter != null) {
			adapter.setSelectionEnabled(checkable);
		}
	}

	/**
	 * Toggles the adapter's add-button row without touching showAddButton or the list contents.
	 */
	public void setShowHeader(boolean show) {
		if (adapter != null) {
			adapter.setShowAddButton(show);
		}
	}

	/**
	 * Replaces the whole list, treating a null list as empty. When showAddButton is true, the
	 * add-button item goes after the contacts, so it lands on the footer position that
	 * refreshViews sets.
	 */
	public void setContacts(List<ContactInfo> contactInfos, boolean showAddButton) {
		this.showAddButton = showAddButton;
		if (adapter != null) {
			adapter.clear();
			AppUtils.recycleView(container);
			if (contactInfos == null) {
				contactInfos = new ArrayList<ContactInfo>();
			}
			adapter.addAllContacts(contactInfos);
			if (showAddButton) {
				adapter.add2(ContactAdapter.ADD_BUTTON_ITEM);
			}
			adapter.notifyDataChanged();
			refreshViews();
		}
	}

	/**
	 * Renders right away, so contacts set earlier appear as soon as a container is attached.
	 */
	public void setContainer(LinearLayout container) {
		this.container = container;
		refreshViews();
	}

	@Override
	public void onItemAction(View view) {
		// Forward the action to the listener.
		if (listener != null) {
			listener.onItemAction(view);
		}
	}
}
