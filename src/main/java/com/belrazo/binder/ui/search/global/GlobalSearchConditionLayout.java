/*
 * Drives the panel shown before a global search runs, which holds a placeholder, a list of recent
 * search terms and a list of search types. showEmptyState, showHistory and showTypeList each leave
 * one of these three panes visible, and the constructor picks the placeholder or the history from
 * stored terms. Recent terms are kept as a JSON array in SharedPreferences under the current
 * user's ID. addSearchHistory and the history adapter's delete icon both write that array. Taps on
 * a term go out through OnSearchTermListener, and taps on a type go to the listener handed to the
 * type adapter.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.widget.MXNoDataView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GlobalSearchConditionLayout extends ConstraintLayout {

    /**
     * Kept so the history helpers can read and write SharedPreferences after construction.
     */
    private Context context;
    private MXNoDataView emptyView;
    private ConstraintLayout historyLayout;
    private RecyclerView historyRecyclerView;
    private SearchHistoryAdapter historyAdapter;
    private ConstraintLayout typeLayout;
    private RecyclerView typeRecyclerView;
    private SearchTypeAdapter typeAdapter;
    /**
     * Receives the term of a tapped history row; while it is null, taps do nothing.
     */
    private OnSearchTermListener actionListener;

    public GlobalSearchConditionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(context);
    }

    /**
     * Inflates the layout into this view and gives both the type list and the history list
     * vertical linear layout managers. It then picks the placeholder or the history pane from
     * stored history.
     */
    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_global_search_conditions, this);
        emptyView = view.findViewById(R.id.global_search_empty);

        typeLayout = view.findViewById(R.id.global_search_type);
        typeRecyclerView = view.findViewById(R.id.global_search_type_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        typeRecyclerView.setLayoutManager(layoutManager);
        // Mode 2: type list shown before a search is run
        typeAdapter = new SearchTypeAdapter(context,2);
        typeRecyclerView.setAdapter(typeAdapter);

        historyLayout = view.findViewById(R.id.global_search_history_layout);
        historyRecyclerView = view.findViewById(R.id.global_search_history);
        LinearLayoutManager historyManager = new LinearLayoutManager(context);
        historyAdapter = new SearchHistoryAdapter();
        historyRecyclerView.setAdapter(historyAdapter);
        historyRecyclerView.setLayoutManager(historyManager);

        updateHistoryVisibility();
    }


    private void showEmptyState() {
        if (emptyView != null) {
            emptyView.setVisibility(VISIBLE);
        }
        if (typeLayout != null){
            typeLayout.setVisibility(GONE);
        }
        if (historyLayout != null) {
            historyLayout.setVisibility(GONE);
        }
    }

    /**
     * Reloads history from preferences into the adapter before revealing the pane, so the rows
     * match the latest stored terms.
     */
    private void showHistory() {
        if (emptyView != null) {
            emptyView.setVisibility(GONE);
        }

        if (historyAdapter != null) {
            historyAdapter.setItems(getSearchHistory());
            historyAdapter.notifyDataSetChanged();
        }

        if (typeLayout != null){
            typeLayout.setVisibility(GONE);
        }
        if (historyLayout != null) {
            historyLayout.setVisibility(VISIBLE);
        }
    }

    public void setActionListener(OnSearchTermListener listener) {
        this.actionListener = listener;
    }

    /**
     * Callback for a tapped history term.
     */
    interface OnSearchTermListener {
        void onSearchTermSelected(String term);
    }

    /**
     * Forwards the binder to the type adapter so its type list is built for that binder.
     */
    public void setFromBinderSearch(Board binder) {
        if (typeAdapter != null) {
            typeAdapter.populateTypes(binder);
        }
    }


    public void setTypeActionListener(SearchTypeAdapter.OnSearchTypeListener listener) {
        if (typeAdapter != null) {
            typeAdapter.setListener(listener);
        }
    }

    /**
     * Updates stored and shown history with a new term, keeping terms unique and newest first.
     * Example with stored [a,b,c,d,e]: adding c gives [c,a,b,d,e], and adding f gives six entries,
     * trimmed to [f,a,b,c,d]. Pane visibility is left unchanged here; updateHistoryVisibility is
     * what switches from the placeholder to the history list.
     */
    public void addSearchHistory(String text) {
        List<String> list = getSearchHistory();
        if (list != null){
            // Move the term to the front, dropping any earlier occurrence
            Iterator<String> it = list.iterator();
            while (it.hasNext()) {
                String str = it.next();
                // Matching is exact and case-sensitive, and only the first match is removed. That
                // is enough because insertions here always drop an earlier copy first.
                if (text.equals(str)) {
                    it.remove();
                    break;
                }
            }
            list.add(0,text);
            // Keep at most five recent terms
            if (list.size() > 5){
                // subList returns a view backed by the longer list, and that view is both
                // persisted and handed to the adapter below.
                list = list.subList(0,5);
                setSearchHistory(list);
            } else {
                setSearchHistory(list);
            }

        }
        if (historyAdapter != null) {
            historyAdapter.setItems(list);
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the placeholder when stored history is null or empty, otherwise the history list. Each
     * getSearchHistory call reads preferences again.
     */
    public void updateHistoryVisibility() {
        if (getSearchHistory() == null || getSearchHistory().size() == 0) {
            showEmptyState();
        } else {
            showHistory();
        }
    }

    /**
     * Switches to the type list, returning at once when it is already showing.
     */
    public void showTypeList() {
        if (typeLayout.getVisibility() == VISIBLE) {
            return;
        }
        if (emptyView != null) {
            emptyView.setVisibility(GONE);
        }
        if (typeLayout != null){
            typeLayout.setVisibility(VISIBLE);
        }
        if (historyLayout != null) {
            historyLayout.setVisibility(GONE);
        }
    }

    /**
     * Rows of recent terms: tapping a row reports its term, and its delete icon removes that term
     * from the list and from storage.
     */
    class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.SearchHistoryViewHolder> {
        private List<String> items = new ArrayList<>();

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull SearchHistoryAdapter.SearchHistoryViewHolder holder, int position) {
            // The term is captured at bind time, so both click handlers act on the text shown in
            // the row rather than on a position that may have shifted.
            final String item = items.get(position);
            holder.textView.setText(item);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (actionListener != null) {
                        actionListener.onSearchTermSelected(item);
                    }
                }
            });
            holder.deleteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the first equal entry from the adapter's list, which is the very
                    // list passed to setItems, then persists it. Once the last term is gone the
                    // panel falls back to the placeholder.
                    items.remove(item);
                    historyAdapter.notifyDataSetChanged();

                    setSearchHistory(items);
                    if (items.size() == 0) {
                        updateHistoryVisibility();
                    }
                }
            });
        }

        @NonNull
        @Override
        public SearchHistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.layout_search_history_item, parent, false);
            return new SearchHistoryViewHolder(view);
        }

        class SearchHistoryViewHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            private ImageView deleteIcon;

            public SearchHistoryViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.search_history_content);
                deleteIcon = itemView.findViewById(R.id.search_history_icon_delete);
            }
        }

        /**
         * Keeps the given list itself, not a copy, so deletes in this adapter change that list.
         */
        public void setItems(List<String> items) {
            this.items = items;
        }
    }


    // History is stored as JSON under a per-user preference key
    private List<String> getSearchHistory() {
        // Reads the JSON array stored under the current user's ID; a missing or empty value yields
        // a new empty list.
        List<String> list = new ArrayList();
        String json = (String) SharedPrefsUtils.getPreference(context,SessionManager.getInstance().getCurrentUser().getUserId(),"");
        if(!TextUtils.isEmpty(json)){
            Type type = new TypeToken<ArrayList<String>>(){}.getType();

            // The TypeToken carries the generic type, so Gson builds an ArrayList of strings
            // rather than a raw list.
            list = new Gson().fromJson(json,type);
        }
        return list;
    }

    private void setSearchHistory(List<String> list) {
        // Null is ignored; otherwise the whole stored history is replaced by this list as a JSON
        // array.
        if (list != null) {
            String json = new Gson().toJson(list);
            SharedPrefsUtils.putPreference(context,SessionManager.getInstance().getCurrentUser().getUserId(),json);
        }
    }

}
