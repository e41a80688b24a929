/*
 * Supplies searchable categories to a RecyclerView and reports the chosen category key to a
 * listener. Messages and files are always listed; to-dos, meetings and transactions are added
 * conditionally. One viewType, fixed at construction, applies to every row. In binder-search mode
 * each row is a text chip with a tracked selection and edge margins; otherwise each row shows an
 * icon and a title. populateTypes fills the list, and both selectType and taps move the highlight
 * by rebinding all rows.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.common.framework.R;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.core.CoreSdk;

import java.util.ArrayList;
import java.util.List;

public class SearchTypeAdapter extends RecyclerView.Adapter<SearchTypeAdapter.SearchTypeViewHolder> {

    private Context context;
    private List<SearchType> types = new ArrayList<>();
    private OnSearchTypeListener listener;
    /**
     * Mode for every row, returned by getItemViewType for any position; BINDER_SEARCH selects the
     * chip layout.
     */
    private int viewType;
    /**
     * Index of the highlighted chip; read only in BINDER_SEARCH mode.
     */
    private int selectedPosition = 0;
    private static final int BINDER_SEARCH = 1;

    public SearchTypeAdapter(Context context, int viewType) {
        this.context = context;
        this.viewType = viewType;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    /**
     * Appends to the current list rather than replacing it. To-dos need the feature flag, the
     * permission, and a board that is not isAcd; a null board counts as normal. Meetings appear
     * only when the board is null, and transactions depend on the group setting.
     */
    public void populateTypes(Board board) {
        types.add(new SearchType(BinderAppManager.getLocalizedString(R.string.Messages),
                R.drawable.ic_search_messages, "message"));
        types.add(new SearchType(BinderAppManager.getLocalizedString(R.string.Files),
                R.drawable.ic_search_files, "file"));
        //ACD will skip the ToDo
        boolean normalConversation = true;
        if (board != null && board.isAcd()) {
            normalConversation = false;
        }
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_todo) && CoreSdk.getInstance().getConversationPermissions().isTodoAllowed() && normalConversation)
            types.add(new SearchType(BinderAppManager.getLocalizedString(R.string.To_Dos), R.drawable.ic_search_todos, "todo"));
        if (CoreSdk.getInstance().getConversationPermissions().isMeetEnabled() && board == null)
            types.add(new SearchType(BinderAppManager.getLocalizedString(R.string.Meetings),
                    R.drawable.ic_search_meetings, "meeting"));
        if (CoreSdk.getInstance().getGroupManager().getGroup().isShowTransaction()) {
            types.add(new SearchType(BinderAppManager.getLocalizedString(R.string.Transactions),
                    R.drawable.ic_search_transactions, "transaction"));
        }
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(SearchTypeViewHolder viewHolder, int position) {
        final SearchType type = types.get(position);
        if (viewType == BINDER_SEARCH) {
            viewHolder.textView.setText(type.getLabel());
            // The position is stored as the tag and read back on click to get the tapped index.
            viewHolder.itemView.setTag(position);
            viewHolder.textView.setSelected(selectedPosition == position);
            int sep2 = UiUtils.dpToPx(context, 8);
            int sep1 = UiUtils.dpToPx(context, 16);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.textView.getLayoutParams();
            // Every chip gets 8dp top and bottom. The first chip gets 16dp left, the last gets
            // 16dp right, and the others get 8dp left and 0 right. With three chips: (16,8,0,8),
            // (8,8,0,8), (8,8,16,8). A single chip takes only the first-position branch, so it
            // gets 16dp left and no right margin.
            int left=sep2;
            int right=0;
            if (position == 0) {
                left = sep1;
            } else {
                if (position == getItemCount() - 1) {
                    right = sep1;
                }
            }
            params.setMargins(left, sep2, right, sep2);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = (int) v.getTag();
                    // Rebinding every row clears the old highlight and draws the new one.
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onTypeSelected(type.getType());
                    }
                }
            });
        } else {
            viewHolder.icon.setImageResource(type.getIconRes());
            viewHolder.title.setText(type.getLabel());
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onTypeSelected(type.getType());
                    }
                }
            });
        }

    }

    @Override
    public SearchTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Branches on the field rather than the viewType argument; both hold the same value
        // because getItemViewType returns the field.
        if (this.viewType == BINDER_SEARCH) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_global_search_type, null);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_search_type_item, parent, false);
        }
        return new SearchTypeViewHolder(view);
    }


    /**
     * Highlights the first entry with the given key; an unknown key leaves the selection
     * unchanged.
     */
    public void selectType(String type) {
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).getType().equals(type)) {
                selectedPosition = i;
                notifyDataSetChanged();
                break;
            }
        }
    }

    class SearchType {
        private String label;
        private int iconRes;
        private String type;

        public SearchType(String label, int iconRes, String type) {
            this.label = label;
            this.iconRes = iconRes;
            this.type = type;
        }

        public String getLabel() {
            return label;
        }

        public int getIconRes() {
            return iconRes;
        }

        public String getType() {
            return type;
        }
    }

    class SearchTypeViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;
        TextView textView;

        /**
         * Looks up views from both layouts. Views absent from the inflated layout stay null, and
         * onBindViewHolder uses only the ones for the current mode.
         */
        public SearchTypeViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tv_text);
            icon = (ImageView) itemView.findViewById(R.id.search_type_icon);
            // On Android 10 and later, keeps the system force-dark mode from recoloring the icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && icon != null){
                icon.setForceDarkAllowed(false);
            }
            title = (TextView) itemView.findViewById(R.id.search_type_title);
        }
    }

    public void setListener(OnSearchTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the category key of the tapped row, such as "message" or "file".
     */
    interface OnSearchTypeListener {
        void onTypeSelected(String type);
    }
}
