/*
 * Screen where the user picks a binder, then moves on to a folder, page or file step. onCreate
 * builds the adapter and presenter; onViewCreated wires search and attaches the view, which starts
 * a load. onActivityCreated then reloads with the action id from the arguments. Each load lands in
 * onBindersLoaded, which drops the current binder if it is hidden and the read-only binders, then
 * sorts the rest. A tap, a lone-result shortcut or a freshly created binder all go through
 * onBinderSelected. That method copies the arguments, adds the binder and pushes the next
 * fragment.
 */
package com.belrazo.binder.selectbinder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.mvp.BaseListFragment;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.pageselect.FolderFilesFragment;
import com.belrazo.binder.pageselect.SelectPageFragment;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.fileselect.SelectFilesFragment;
import com.belrazo.binder.ui.util.AdapterUtils;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.common.framework.R;
import com.belrazo.mepsdk.upgrade.AvatarBinder;
import com.belrazo.mepsdk.util.UserDisplayUtils;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.Collection;

@SuppressLint("InflateParams")
public class SelectBinderFragment extends BaseListFragment<SelectBinderPresenter>
    implements ActionBarProvider, View.OnClickListener, View.OnFocusChangeListener, SelectBinderView {
    protected SelectBinderAdapter adapter;
    private ClearableEditText searchView;
    /**
     * Both are read from the arguments once in onCreate. sourceBoardId marks the current binder;
     * userBinder gives the default name in the create dialog.
     */
    private String sourceBoardId = null;
    private UserBinder userBinder = null;

    private int getActionId() {
        // The action id also picks the branch in loadBinders and decides lazy_unload_board for the
        // folder step; with no arguments it is 0.
        return getArguments() == null ? 0 : getArguments().getInt("action_id", 0);
    }

    private UserBinder getUserBinder() {
        if (getArguments() == null) {
            return null;
        }

        // The binder arrives as a Parceler-wrapped UserBinderVO and is turned back into a
        // UserBinder.
        Parcelable p = getArguments().getParcelable("UserBinderVO");
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(p);
        return vo != null ? vo.toUserBinder() : null;
    }

    private String getSourceBoardId() {
        return getArguments() == null ? null
            : getArguments().getString("sourceBoardId");
    }

    private boolean isOnlyShowFolders() {
        return getArguments() == null ? false
            : getArguments().getBoolean("only_show_folders");
    }

    private boolean isShowFiles() {
        // Files show by default only when there are no arguments at all; with arguments, a missing
        // show_files key means false.
        return getArguments() == null ? true : getArguments().getBoolean("show_files", false);
    }

    private boolean isShowPages() {
        return getArguments() == null ? false : getArguments().getBoolean("show_pages", false);
    }

    private boolean isShowBinderDirectly() {
        return getArguments() == null ? false : getArguments().getBoolean("show_binder_directly", false);
    }

    private void openCreateBinderDialog() {
        // The name field comes from getView(dialog); Create reaches onClickPositive.
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
        builder.setTitle(R.string.Conversation_Name);
        builder.setViewProvider(this);
        builder.setPositiveButton(R.string.Create, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.create(), "create_binder_dlg");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_binder, container, false);
        return rootView;
    }

    protected boolean isShowCurrentBinder() {
        // The feature flag overrides everything: when it is off, the current binder is always
        // hidden, whatever the arguments say.
        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_current_on_binder_select)) {
            return false;
        }

        return getArguments() == null ? true : getArguments().getBoolean("show_current_binder", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sourceBoardId = getSourceBoardId();
        userBinder = getUserBinder();
        // Anonymous adapter that supplies the row layout the base class leaves abstract.
        adapter = new SelectBinderAdapter(getActivity()) {

            @Override
            protected void bindView(View view, Context context, int position) {
                UserBinder binder = super.getItem(position);
                if (binder == null)
                    return;

                ViewHolder holder = (ViewHolder) view.getTag();

                String title = ConversationUtils.getChatTitle(binder);
                // A missing title is shown as an empty string rather than null.
                if (TextUtils.isEmpty(title))
                    title = "";

                holder.titleView.setText(title);

                // Writable binders get black titles and the others grey, though onBindersLoaded
                // removes read-only binders first.
                holder.titleView.setTextColor(BinderAppManager.getColor2(SelectBinderPresenterImpl.isWritable(binder) 
                        ? android.R.color.black : R.color.mxGrey20));
                AvatarBinder.bindCover(holder.coverView, binder);
                // The accessory shows when canSelectBinder allows it, so subclasses that refuse
                // selection also hide the arrow.
                holder.accessoryView.setVisibility(canSelectBinder(binder) ? View.VISIBLE : View.GONE);
                holder.externalIndicator
                    .setVisibility(!UserDisplayUtils.canManageSession(binder) ? View.GONE : View.VISIBLE);
            }

            @Override
            protected View newView(Context context, int position, ViewGroup parent, int viewType) {
                View rowView = LayoutInflater.from(context).inflate(R.layout.item_select_binder, null);
                ViewHolder holder = new ViewHolder();
                holder.coverView = (MXCoverView) rowView.findViewById(R.id.layout_cover);
                holder.titleView = (TextView) rowView.findViewById(R.id.title);
                holder.accessoryView = (ImageView) rowView.findViewById(R.id.accessory);
                holder.externalIndicator = (ImageView) rowView.findViewById(R.id.external_indicator);

                rowView.setTag(holder);
                // Rows are registered with the adapter through AdapterUtils; onDestroy releases
                // them with releaseAdapter.
                AdapterUtils.bindAdapter(this, rowView);
                return rowView;
            }
        };
        // Marks the source binder so the comparator pins it to the top whenever it is kept in the
        // list.
        adapter.setCurrentBinderId(sourceBoardId);
        setListAdapter(adapter);

        // The presenter is initialized here but attached only in onViewCreated, and attaching is
        // what starts the first load.
        presenter = new SelectBinderPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public void onError(int errorCode, String message) {

    }

    protected boolean canSelectBinder(UserBinder userBinder) {
        return SelectBinderPresenterImpl.isWritable(userBinder);
    }

    @Override
    public ActionBarConfig createActionBarConfig(boolean showBackBtn) {
        // Right-hand text in the action bar reads Create; onClick opens the name dialog when
        // btn_right_text is tapped.
        return new ActionBarConfig() {
            @Override
            public void configure(ActionBarView actionBarView) {
                actionBarView.setTitle(R.string.Select);
                actionBarView.showBackButton();
                actionBarView.setRightText(R.string.Create);
            }
        };
    }

    public ActionBarConfig getActionBarConfig(boolean showBackBtn) {
        return createActionBarConfig(showBackBtn);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            openCreateBinderDialog();
        }
    }

    @Override
    public void onBindersLoaded(Collection<UserBinder> binders) {
        // With show_binder_directly set and exactly one binder, that binder is selected at once.
        // The list is still filled below, so going back shows it.
        if (binders != null && binders.size() == 1 && isShowBinderDirectly()) {
            for (UserBinder b : binders) {
                onBinderSelected(b);
            }
        }

        // The list is rebuilt from scratch each time, so entries from an earlier load, including
        // the cached list, do not linger.
        adapter.clear();

        if (!isShowCurrentBinder() && binders != null) {
            // Removes at most the first binder whose board id equals sourceBoardId, and this runs
            // before the read-only pass.
            SelectBinderPresenterImpl.removeCurrentBinder(binders, sourceBoardId);
        }

        if (binders != null && binders.size() > 0) {
            SelectBinderPresenterImpl.removeReadOnlyBinders(binders);
        }
        if (binders != null)
            adapter.addAll(binders);

        // Sorting runs after the adds so the current binder and the newest binders lead, whatever
        // order the presenter returned.
        adapter.applySorting();
        adapter.notifyDataSetChanged();
    }

    @Override
    public View getView(CommonDialog dialog) {
        // Builds the name field only for the create dialog; any other dialog gets null.
        if ("create_binder_dlg".equals(dialog.getTag())) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_with_edit, null);
            //title edit view
            final EditText editText = (EditText) view.findViewById(R.id.editText);

            if (userBinder != null) {
                // When the picker came with a binder, the name defaults to its name in the _s_Copy
                // format and is fully selected, so typing replaces it.
                String defaultName = getString(R.string._s_Copy, userBinder.getName());

                editText.setText(defaultName);
                editText.setSelection(0, defaultName.length());
            }

            return view;
        }
        return null;
    }

    @Override
    public void onBinderCreated(UserBinder userBinder) {
        // Selects the new binder first, then reloads the list so it appears if the user comes
        // back.
        onBinderSelected(userBinder);
        refreshBinders();
    }

    protected void onBinderSelected(UserBinder binder) {
        // Subclasses change selection through canSelectBinder; refused binders are logged and
        // ignored.
        if (!canSelectBinder(binder)) {
            Log.w("select_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }

        Bundle arguments = new Bundle();
        // The incoming arguments are copied so that the next step keeps keys such as action_id and
        // the show flags.
        Bundle args = super.getArguments();
        if (args != null)
            arguments.putAll(args);

        // Any UserBinderVO passed into this picker is replaced with the chosen binder, wrapped the
        // same way getUserBinder unwraps it.
        arguments.remove("UserBinderVO");
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        arguments.putParcelable("UserBinderVO", Parcels.wrap(vo));

        // Only one branch runs, checked in the order folders, pages, files. When none of the three
        // flags holds, nothing is pushed.
        if (isOnlyShowFolders()) {
            SelectFilesFragment fragment = new SelectFilesFragment();
            // Action id 139 asks the file step to unload the board lazily.
            arguments.putBoolean("lazy_unload_board", getActionId() == 139);
            UiUtils.pushFragment(getActivity(), fragment, arguments, true, SelectFilesFragment.TAG);
        } else if (isShowPages()) {
            arguments.putString("binder_id", binder.getBoardId());
            SelectPageFragment fragment = new SelectPageFragment();
            UiUtils.pushFragment(getActivity(), fragment, arguments, true);
        } else if (isShowFiles()) {
            arguments.putString("binder_id", binder.getBoardId());
            FolderFilesFragment fragment = new FolderFilesFragment();
            UiUtils.pushFragment(getActivity(), fragment, arguments, true);
        }
    }

    protected void refreshBinders() {
        // Before onCreate creates the presenter nothing loads; after that each call asks for the
        // binders with this picker's action id.
        if (presenter != null) {
            presenter.loadBinders(getActionId());
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        if ("create_binder_dlg".equals(dialog.getTag())) {
            EditText editText = (EditText) dialog.getDialog().findViewById(R.id.editText);
            String name = editText.getText().toString();
            // An empty name creates nothing, but the keyboard is still hidden.
            if (!TextUtils.isEmpty(name)) {
                if (presenter != null) {
                    presenter.createBinder(name);
                }
            }
            AppUtils.hideKeyboard(getActivity(), editText);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Hides the keyboard when the search field loses focus.
        if (!hasFocus) {
            AppUtils.hideKeyboard(getActivity(), v);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, whose attachView has already loaded with id 0; this load uses
        // the real action id.
        refreshBinders();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchView = (ClearableEditText) view.findViewById(R.id.et_search);
        // Each text change runs the adapter filter; clearing the text also hides the keyboard,
        // while onSearchCleared does nothing.
        searchView.setOnEventListener(new ClearableEditText.SearchListener() {
            @Override
            public void onSearchCleared() {

            }

            @Override
            public void onSearchChanged(String text) {
                if (adapter != null) {
                    adapter.filter(text);
                    if (TextUtils.isEmpty(text)) {
                        AppUtils.hideKeyboard(getActivity(), searchView);
                    }
                }
            }
        });
        searchView.setOnFocusChangeListener(this);

        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

            private int scrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                SelectBinderAdapter adapter = SelectBinderFragment.this.adapter;
                if (adapter == null)
                    return;

                // On idle the adapter is told scrolling stopped and asked to redraw its rows.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    adapter.setScrolling(false);
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.setScrolling(true);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {

            }
        });

        // Attaching shows any cached binder list, registers for binder changes and starts a load,
        // so the list view must be ready before this.
        presenter.attachView(this);

        view.setBackgroundColor(0xFFFFFFFF);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's row bindings and drops the adapter; scroll and search callbacks
        // check for null after this.
        AdapterUtils.releaseAdapter(adapter);
        adapter = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position > getListAdapter().getCount())
            return;

        // The keyboard is hidden before the item is looked up, so it closes on any tap that gets
        // past the position check.
        AppUtils.hideKeyboard(getActivity(), getView());

        // Items come from the adapter's visible list, so a tap maps to the filtered and sorted
        // row.
        UserBinder binder = (UserBinder)getListAdapter().getItem(position);
        if (binder == null)
            return;

        onBinderSelected(binder);
    }
}
