/*
 * Shows a toggle list of add-menu entries passed in through the "available-entries" argument, lets
 * the user flip each one, and saves the flags when the right action-bar button is pressed.
 * onCreate decodes the argument string and hands the resulting list to a RepositoryPresenterImpl.
 * onViewCreated builds the adapter and attaches the fragment, and the presenter then pushes the
 * entries back through setListItems. Row taps change the adapter's item objects in place. onClick
 * collects those objects, passes them to saveSelection and finishes the activity. serialize writes
 * the same "type=enabled;..." format that deserialize reads.
 */
package com.belrazo.binder.fileimport;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.feature.base.BaseFragment2;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ThreadSafeListAdapter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.AddFileItem;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RepositoryListFragment extends BaseFragment2 implements RepositoryView, View.OnClickListener,
        ActionBarProvider {

    private RepositoryPresenter presenter;
    private RepositoryAdapter adapter;

    /**
     * Joins the items as type=enabled pairs separated by ";" with no trailing separator, so two
     * items of types 3 (enabled) and 40 (disabled) give "3=true;40=false". An empty list yields an
     * empty string. The capacity of size*8 is only a starting hint for the builder.
     */
    public static String serialize(List<AddFileItem> items) {
        int size = items.size();
        StringBuilder sb = new StringBuilder(size * 8);
        int idx = 0;
        for (AddFileItem item : items) {
            sb.append(item.getType());
            sb.append("=");
            sb.append(item.isEnabled());
            // The pre-increment counts the item just appended, so the separator is written after
            // every item except the last.
            if (++idx != size) {
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Splits on ";" and then each entry on "=". An entry that does not split into exactly two
     * parts is dropped silently, so "3=true;bad;40=false" gives two items. A non-numeric type
     * makes Integer.parseInt throw NumberFormatException. Boolean.valueOf is true only for "true"
     * in any letter case, so any other value reads as disabled.
     */
    private static List<AddFileItem> deserialize(String data) {
        final String[] entries = data.split(";");
        final List<AddFileItem> items = new ArrayList<>(entries.length);
        for (String entry : entries) {
            String[] pair = entry.split("=");
            if (pair.length == 2) {
                int a = Integer.parseInt(pair[0]);
                AddFileItem item = new AddFileItem(a, Boolean.valueOf(pair[1]));
                // Reserved types stay in the list, so they are still passed to saveSelection, but
                // they are marked invisible. The adapter then draws them with the second row
                // layout.
                if (AddMenuUtils.isReservedType(a)) {
                    item.setVisible(false);
                }
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean showProgress) {
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Repositories);

                actionBar.showBackButton();
                // The right text button's clicks arrive in onClick through its id; this config
                // sets only its text.
                actionBar.setRightButtonText(R.string.Done);
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean showProgress) {
        return createActionBarConfig(showProgress);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Only the right text button acts. Items are read back from the adapter because row taps
        // toggle those same objects, so they hold the user's current choices.
        if (id == R.id.btn_right_text) {
            // save
            List<AddFileItem> items = new ArrayList<>();
            for (int i = 0, cnt = adapter.getCount(); i < cnt; ++i) {
                AddFileItem item = adapter.getItem(i);
                if (item != null) {
                    items.add(item);
                }
            }
            // presenter is null after onDestroy, and then nothing is saved; the activity is
            // finished either way.
            if (presenter != null) {
                presenter.saveSelection(items);
            }
            UiUtils.finishActivity(getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle is read without a null check, so the fragment must be created with
        // one.
        Bundle args = super.getArguments();
        // A missing or empty string gives an empty list without parsing.
        final String data = args.getString("available-entries");
        presenter = new RepositoryPresenterImpl(
                BinderAppManager.getAppContext(),
                TextUtils.isEmpty(data) ? new ArrayList<AddFileItem>(0) : deserialize(data));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_repositories, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only the view is detached; the presenter and its entries survive view recreation and are
        // pushed again on the next attachView.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter must exist before attachView, because attachView calls setListItems straight
        // away and that method writes into the adapter.
        adapter = new RepositoryAdapter(getActivity());
        super.getListView().setAdapter(adapter);

        if (presenter != null) {
            presenter.attachView(this);
        }
        view.setBackgroundColor(0xFFFFFFFF);
    }

    @Override
    public void setListItems(List<AddFileItem> items) {
        // A null or empty list is ignored. Otherwise the items are appended to what the adapter
        // already holds and then the type-40 entries are moved to the front.
        if (items != null && !items.isEmpty()) {
            adapter.addAll(items);
            adapter.sortItems();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (adapter != null) {
            AddFileItem item = adapter.getItem(position);
            if (item != null) {
                // The flag is flipped on the shared item object and the row is redrawn; nothing is
                // persisted until the Done button.
                item.setEnabled(!item.isEnabled());
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rows use two layouts, chosen by item visibility, and are ordered so that type 40 comes
     * first.
     */
    private static class RepositoryAdapter extends ThreadSafeListAdapter<AddFileItem> {
        // Items of type 40 are listed first
        private Comparator<AddFileItem> ordering = new Comparator<AddFileItem>() {
            @Override
            public int compare(AddFileItem lhs, AddFileItem rhs) {
                // Any pair where neither item is type 40 compares equal, so those items are not
                // reordered relative to each other by this rule.
                if (lhs.getType() == 40) {
                    return -1;
                } else if (rhs.getType() == 40) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };

        RepositoryAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View convertView, Context context, int position) {
            // The tag is the ViewHolder that newView stores, so every recycled row must have come
            // from newView.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.bind(super.getItem(position));
        }

        @Override
        public long getItemId(int position) {
            // The row id is the entry type, so ids are unique only when types are.
            return super.getItem(position).getType();
        }

        @Override
        public int getItemViewType(int position) {
            final AddFileItem item = super.getItem(position);
            // Visible items use view type 0 and hidden items use type 1; both must stay below the
            // count of 2 returned by getViewTypeCount.
            return item.isVisible() ? 0 : 1;
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int type) {
            View convertView;
            // Type 0 rows use row_app and hidden rows use row_app_no_colorfilter. They are
            // inflated without a parent.
            if (getItemViewType(position) == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_app, null);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_app_no_colorfilter, null);
            }
            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            return convertView;
        }

        void sortItems() {
            sort(ordering);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        private static class ViewHolder {
            final ImageView iconView;
            final TextView labelView;
            final SwitchCompat toggle;

            ViewHolder(final View view) {
                iconView = (ImageView) view.findViewById(R.id.icon);
                labelView = (TextView) view.findViewById(R.id.text);
                toggle = (SwitchCompat) view.findViewById(R.id.switch_app_state);
            }

            /**
             * The icon and label are looked up from the entry type, and the switch shows the
             * enabled flag. The switch has no listener here; toggling happens through
             * onListItemClick.
             */
            void bind(AddFileItem item) {
                final int type = item.getType();
                iconView.setImageResource(AddMenuUtils.MenuResources.getIconRes(type));
                labelView.setText(BinderAppManager.getLocalizedString(AddMenuUtils.MenuResources.getLabelRes(type)));
                toggle.setChecked(item.isEnabled());
            }
        }
    }
}
