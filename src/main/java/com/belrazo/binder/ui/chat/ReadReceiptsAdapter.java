/*
 * Splits a list of member read receipts into two sections of a grouped list. Members with a
 * positive timestamp go under a "read" heading and the rest under an "unread" heading. setReceipts
 * stores the list and rebuilds the sections. updateReceipt copies a changed timestamp onto the
 * matching entry, then rebuilds and refreshes. The grouped-list base class calls the count, type,
 * layout and bind methods: section 0 rows show a time and section 1 rows hide it. getGroupCount is
 * 0 before setReceipts runs and 2 after, since both sections are built even when empty.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.participant.GroupedListAdapter;
import com.belrazo.binder.ui.meet.participant.GroupedViewHolder;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.List;

public class ReadReceiptsAdapter extends GroupedListAdapter {
    /**
     * Rebuilt on each change; index 0 holds read entries and index 1 unread ones, an order that
     * getChildType and bindGroupView depend on.
     */
    private List<ReceiptGroup> groups = new ArrayList<>();
    /**
     * The caller's list, held by reference; updateReceipt changes its entries in place rather than
     * copying them.
     */
    private List<BoardInteractor3.MemberEntry> receipts;
    
   public ReadReceiptsAdapter(Context context) {
        super(context);
    }
    
   /**
    * Partitions receipts in input order, so each section keeps the caller's ordering; for example,
    * timestamps 5, 0, 3 give read [5, 3] and unread [0]. A null or empty receipts still yields two
    * empty sections.
    */
   private void rebuildGroups() {
        groups.clear();
        List<BoardInteractor3.MemberEntry> readList = new ArrayList<BoardInteractor3.MemberEntry>();
        List<BoardInteractor3.MemberEntry> unreadList = new ArrayList<BoardInteractor3.MemberEntry>();
       ReceiptGroup group = null;
       if (receipts != null && receipts.size() > 0) {
           for (BoardInteractor3.MemberEntry receipt : receipts) {
                // A zero or negative timestamp counts as not read.
                if (receipt.timestamp > 0) { // time > 0
                    readList.add(receipt);
                } else {
                    unreadList.add(receipt);
                }
            }
       }
       // Titles are looked up as localized strings each time the groups are rebuilt.
       group = new ReceiptGroup(BinderAppManager.getLocalizedString(R.string.Read_by), readList);
       groups.add(group);
       group = new ReceiptGroup(BinderAppManager.getLocalizedString(R.string.Unread), unreadList);
       groups.add(group);
   }
   
   @Override
   public int getChildType(int groupPosition, int childPosition) {
        // Child type 1 marks read rows and 2 marks unread rows; bindChildView checks for 1 to
        // decide whether to show the time, while both types share one child layout.
        if (groupPosition == 0)
            return 1;
        if (groupPosition == 1)
            return 2;
        return super.getChildType(groupPosition, childPosition);
    }
    
   @Override
    public boolean hasChildren(int groupPosition) {
       // getReceipts is never null here because rebuildGroups always passes a new list.
       int size = groups.get(groupPosition).getReceipts().size();
       return size == 0 ? false : true;
    }

   @Override
    public void bindChildView(GroupedViewHolder holder, int groupPosition,
            int childPosition) {
       // Expects both positions to lie within the counts reported by getGroupCount and
       // getChildrenCount.
       BoardInteractor3.MemberEntry receipt = groups.get(groupPosition).getReceipts().get(childPosition);
        Member user = receipt.member;
        // bind avatar
        MXAvatarImageView avatarImgView = (MXAvatarImageView) holder.getView(R.id.read_receipts_avatar);
        String url = AvatarUtils.getAvatarPath(user);
        String initials = ContactNameUtils.buildInitials(user.getFirstName(), user.getLastName());
        avatarImgView.setAvatar(url, initials);
        String username = ContactNameUtils.getTeamOrActorName(user);
        // bind username
        TextView userNameText = (TextView) holder.getView(R.id.read_receipts_name);
        userNameText.setText(username);
        // bind time
        TextView timeStampText = (TextView) holder.getView(R.id.read_receipts_time);
        // The time text is computed at bind time, so a "days ago" label only changes when the row
        // is bound again.
        if (getChildType(groupPosition, childPosition) == 1) {
            timeStampText.setVisibility(View.VISIBLE);
            // Pinned read entries show day and time in words; others show the age relative to the
            // current clock.
            if (receipt.pinned) {
                timeStampText.setText(RelativeDateFormatter.formatDayAndTimeWithWord(
                       receipt.timestamp, false));
            } else {
                long now = System.currentTimeMillis();
                timeStampText.setText(RelativeDateFormatter.formatDaysAgo(now, receipt.timestamp));
            }
        } else {
            timeStampText.setVisibility(View.GONE);
        }
    }
   
   @Override
    public void bindGroupView(GroupedViewHolder holder, int groupPosition) {
        ReceiptGroup group = groups.get(groupPosition);
        ImageView arrowView = (ImageView) holder.getView(R.id.read_receipts_header_icon);
        TextView nameView = (TextView) holder.getView(R.id.read_receipts_header_name);
        if (nameView != null) {
            nameView.setText(group.getTitle());
        }
        // The null checks let a header layout without these views bind without error.
        if (arrowView != null) {
            arrowView.setImageResource(R.drawable.unread_status);
            // LightingColorFilter multiplies by black, which zeroes every pixel's colour, then
            // adds the given colour, so the icon is drawn in blue or grey with its alpha kept.
            if (groupPosition == 0) {
                arrowView.setColorFilter(new LightingColorFilter(android.graphics.Color.BLACK, BinderAppManager.getColor2(R.color.mxBlue)));
            } else {
                arrowView.setColorFilter(new LightingColorFilter(android.graphics.Color.BLACK, BinderAppManager.getColor2(R.color.mxGrey60)));
            }
        }
    }
    
    @Override
    public int getGroupCount() {
        return groups.size();
    }

   @Override
    public int getGroupType(int groupPosition) {
        // A single header type serves every section, matching the one header layout below.
        return 0;
    }

   @Override
    public int getChildrenCount(int groupPosition) {
       List<BoardInteractor3.MemberEntry> children = groups.get(groupPosition).getReceipts();
        return children == null ? 0 : children.size();
    }
    
   @Override
    public int getGroupLayoutId(int groupType) {
        return R.layout.row_read_receipts_header;
    }
    
   @Override
    public int getChildLayoutId(int childType) {
        return R.layout.row_read_receipts_child;
    }
    
   @Override
    public boolean isGroupSelectable(int groupPosition) {
        // Section headers cannot be selected.
        return false;
    }
    
   @Override
    public void onBindGroupFooter(GroupedViewHolder holder, int groupPosition) {
       
    }
    
   /**
    * Matches by member id. An entry with the same timestamp returns with no rebuild. A changed
    * timestamp is copied and rebuilt, so a stored 0 replaced by 1700 moves that member from unread
    * to read. When no entry matches, the groups are still rebuilt and refreshed, but the incoming
    * receipt is not added.
    */
   public void updateReceipt(BoardInteractor3.MemberEntry receipt) {
        if (receipts != null && receipts.size() > 0) {
            for (BoardInteractor3.MemberEntry r : receipts) {
                // Relies on both entries having a member with a non-null id.
                if (r.member.getId().equals(receipt.member.getId())) {
                    if (r.timestamp != receipt.timestamp) {
                        r.timestamp = receipt.timestamp;
                    } else {
                        return;
                    }
                    break;
                }
            }
        }
        rebuildGroups();
        notifyDataChanged();
    }

    /**
     * Unlike updateReceipt, this does not call notifyDataChanged.
     */
    public void setReceipts(List<BoardInteractor3.MemberEntry> receipts) {
        this.receipts = receipts;
        rebuildGroups();
    }

   /**
    * Title and entry list of one section.
    */
   static class ReceiptGroup {
       private String title;
       private List<BoardInteractor3.MemberEntry> receipts;

        public ReceiptGroup(String title, List<BoardInteractor3.MemberEntry> receipts) {
            this.title = title;
            this.receipts = receipts;
        }
        public List<BoardInteractor3.MemberEntry> getReceipts() {
            return receipts;
        }
        
       public String getTitle() {
            return title;
        }
        
   }
}
