/*
 * Shows a horizontal row of add-file entries, either embedded or as a bottom-anchored dialog, and
 * passes taps on to a Callback. In onCreate it builds a FileImportPresenterImpl from the
 * arguments. Once onViewCreated attaches the view, the presenter pushes its filtered AddFileItem
 * list into setListItems. There that list is sorted, turned into ImportItems, given quick-link
 * items in front and extra controller entries behind, and handed to ImportAdapter. The arguments
 * bundle is shared state: REQUEST_FROM picks the source, current_binder_id picks the chat
 * controller, and every routed tap writes the current folder into it before calling back.
 */
package com.belrazo.binder.fileimport;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Space;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.AddFileItem;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.common.framework.R;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileImportFragment extends DialogFragment implements FileImportView
{
    /**
     * Receives entry taps and the expand/collapse decision; every use is null-checked, so without
     * a callback taps only post events.
     */
    private Callback callback;
    private ImportAdapter adapter;
    private Space topSpace;
    private RecyclerView recyclerView;

    /**
     * Read at tap time, so it can be set any time before the user taps; when non-null, each routed
     * tap packs a BinderFolderVO copy of it into the arguments.
     */
    private BinderFolder binderFolder = null;
    /**
     * Looked up from ActionListenerManager during list building and reassigned on every build.
     */
    private ChatControllerImpl chatController = null;
    private MeetSessionControllerImpl meetSessionController = null;
    private FileImportPresenter presenter;

    /**
     * Orders items by ascending type, with a null item sorting first; for example types 40, 0, 20
     * become 0, 20, 40.
     */
    private final Comparator<AddFileItem> entryComparator = new Comparator<AddFileItem>() {
        @Override
        public int compare(AddFileItem itemA, AddFileItem itemB) {
            if (itemA == null) {
                return -1;
            }

            if (itemB == null) {
                return 1;
            }

            if (itemA.getType() > itemB.getType()) {
                return 1;
            } else if (itemA.getType() < itemB.getType()) {
                return -1;
            } else if (itemA.getType() == itemB.getType()) {
                return 0;
            }

            return 0;
        }
    };

    /**
     * Missing arguments or a missing REQUEST_FROM key both yield false, because the literal's
     * equals(null) is false; the chat and meet checks below work the same way.
     */
    private boolean isFromFiles() {
        if (getArguments() == null) {
            return false;
        }
        return "FILES".equals(getArguments().getString("REQUEST_FROM"));
    }

    private boolean isFromChat() {
        if (getArguments() == null) {
            return false;
        }
        return "CHAT".equals(getArguments().getString("REQUEST_FROM"));
    }

    private boolean isFromMeet() {
        if (getArguments() == null) {
            return false;
        }
        return "MEET".equals(getArguments().getString("REQUEST_FROM"));
    }

    /**
     * An absent flag reads as false, so the fragment then behaves as an embedded view.
     */
    private boolean isShownAsDialog() {
        return super.getArguments() != null && super.getArguments().getBoolean("show_as_dialog");
    }

    /**
     * Returns null with no arguments or no key; newInstance stores the id only when it is
     * non-empty.
     */
    private String getBinderId() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("current_binder_id");
    }

    /**
     * The flag and the binder id go into the arguments so they survive recreation; the callback is
     * only a field, so a recreated instance starts without one.
     */
    public static FileImportFragment newInstance(Callback callback, String binderId,
            boolean showAsDialog) {
        FileImportFragment fragment = new FileImportFragment();
        fragment.setCallback(callback);
        Bundle args = new Bundle();
        args.putBoolean("show_as_dialog", showAsDialog);
        if (!TextUtils.isEmpty(binderId)) {
            args.putString("current_binder_id", binderId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * getDialog() is non-null only when shown as a dialog, which is why onCreateView calls this
     * only in that case; writing the attributes back applies the new gravity.
     */
    private void setDialogBottomGravity() {
        Window win = getDialog().getWindow();
        win.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = win.getAttributes();
        win.setAttributes(params);
    }


    public void setBinderFolder(BinderFolder binderFolder) {
        this.binderFolder = binderFolder;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Each type is mapped to its icon and label resources, and its click listener carries that
     * type; the image URL is null because these icons are local resources.
     */
    private List<ImportItem> buildItems(List<AddFileItem> list) {
        List<ImportItem> result = new ArrayList<>(list.size());
        for (AddFileItem o : list) {
            int type = o.getType();
            int imageRes = AddMenuUtils.MenuResources.getIconRes(type);
            int labelRes = AddMenuUtils.MenuResources.getLabelRes(type);
            ImportItem item = new ImportItem(type,
                    BinderAppManager.getLocalizedString(labelRes),
                    imageRes,
                    null,
                    new ItemClickListener(type));
            result.add(item);
        }
        return result;
    }

    /**
     * Meet requests ask the meet session controller, keyed by the current meet id; all other
     * requests ask the chat controller, keyed by the binder id. Null entries are skipped, and a
     * missing controller yields an empty list. These items use the entry's own listener directly,
     * so their taps never reach ItemClickListener or the callback.
     */
    private List<ImportItem> buildExtraItems() {
        List<ImportItem> items = new ArrayList<>();
        List<ChatConfig.AddFileEntry> extraEntries = null;
        if (isFromMeet()) {
            meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance()
                    .getObject(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
            if (meetSessionController != null) {
                extraEntries = meetSessionController.getMeetSessionConfig().getExtraAddFileEntries();
            }
        } else {
            if (!TextUtils.isEmpty(getBinderId())) {
                chatController =
                        (ChatControllerImpl) ActionListenerManager.getInstance().getObject(
                                getBinderId(), "ChatController");
                if (chatController != null && chatController.getChatConfig() != null
                        && chatController.getChatConfig().getExtraAddFileEntries() != null) {
                    extraEntries = chatController.getChatConfig().getExtraAddFileEntries();
                }
            }
        }

        if (extraEntries != null) {
            for (ChatConfig.AddFileEntry e :  extraEntries) {
                if (e != null) {
                    ImportItem item = new ImportItem(getString(e.getLabelStringRes()),
                            e.getIconDrawableRes(), e.getOnClickListener());
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * Quick links get type 24, icon resource 0 and an image URL; the zero icon makes ImportAdapter
     * load the URL image. They are wrapped in ItemClickListener, so a tap reaches the callback
     * with entry id 24 and the entry's listener.
     */
    private List<ImportItem> buildQuickLinkItems() {
        List<ImportItem> items = new ArrayList<>();
        List<ChatConfig.AddFileEntry> quickLinkEntries = null;
        if (!TextUtils.isEmpty(getBinderId())) {
            chatController =
                    (ChatControllerImpl) ActionListenerManager.getInstance().getObject(
                            getBinderId(), "ChatController");
            if (chatController != null && chatController.getChatConfig() != null
                    && chatController.getChatConfig().getQuickLinkEntries() != null) {
                quickLinkEntries = chatController.getChatConfig().getQuickLinkEntries();
            }
        }

        if (quickLinkEntries != null) {
            for (ChatConfig.AddFileEntry e : quickLinkEntries) {
                if (e != null) {
                    ImportItem item = new ImportItem(24,
                            e.getLabelString(), 0, e.getIconImageUrl(),
                            new ItemClickListener(e.getOnClickListener(), 24));
                    items.add(item);
                }
            }
        }
        return items;
    }

    /**
     * The presenter is created here, and initialize only registers the preference listener; no
     * entries are loaded until attachView in onViewCreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set before the dialog is created, which happens after onCreate.
        if (isShownAsDialog()) {
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }
        String requestFrom = super.getArguments().getString("REQUEST_FROM");
        presenter = new FileImportPresenterImpl(BinderAppManager.getAppContext(), getBinderId(),
                requestFrom);
        presenter.initialize(requestFrom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_import, container, false);
        if (isShownAsDialog()) {
            setDialogBottomGravity();
        }
        return view;
    }

    /**
     * cleanup releases the interactor and the preference listener; nulling the field makes later
     * lifecycle calls skip the presenter.
     */
    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    /**
     * Detaching stops later presenter refreshes from calling setListItems on a view that is gone.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Window attributes are applied here because the dialog window exists by onStart: full
        // width, content height, 60% background dim and a transparent window background.
        if (isShownAsDialog()) {
            Window win = getDialog().getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.dimAmount = 0.6f;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            win.setAttributes(params);
            win.setBackgroundDrawableResource(android.R.color.transparent);
            win.setWindowAnimations(R.style.DialogAnimation);
        }
        scrollToTop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.add_file_recyclerView);
        if (isShownAsDialog()) {
            // The empty space above the list is visible only in dialog mode, and tapping it closes
            // the dialog.
            topSpace = (Space) view.findViewById(R.id.space_top);
            topSpace.setVisibility(View.VISIBLE);
            topSpace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Entries scroll sideways in one row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ImportAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // attachView can call setListItems synchronously, and that method does nothing while
        // adapter is null, so the adapter has to be set up first.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * The presenter's list is sorted in place. Quick links go first, then the built items, then
     * the extras, and adapter.sortItems then moves type 24 items to the front followed by type 40.
     */
    @Override
    public void setListItems(List<AddFileItem> entries) {
        Collections.sort(entries, entryComparator);
        if (adapter != null) {
            List<ImportItem> list = buildItems(entries);
            list.addAll(0, buildQuickLinkItems());
            list.addAll(buildExtraItems());
            // Only file and chat requests report to the callback whether the panel should expand;
            // meet requests skip this.
            if(isFromFiles() || isFromChat()){
                notifyCallback(list);
            }
            // sortItems reorders this array, and it runs after notifyCallback, so the callback
            // sees the unsorted order.
            adapter.setItems(list.toArray(new ImportItem[0]));
            adapter.sortItems();
            adapter.notifyDataSetChanged();
            scrollToTop();
        }
    }

    @Override
    public void showError(String error) {
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    /**
     * A no-op until onViewCreated has set the list view.
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    public interface Callback {
        void onEntryClicked(View.OnClickListener listener, int requestId, View view, Bundle args);
        void setExpanded(boolean visibility);
    }

    /**
     * Collapses the panel for a user who is not internal in two cases: a chat request whose list
     * is a single type-500 item, or any list of exactly two items that are type 500 and type 0.
     * For example, [type 0, type 500] for such a user gives setExpanded(false); three items always
     * give setExpanded(true).
     */
    public void notifyCallback(List<ImportItem> list) {
        if (isFromChat() && list != null && list.size() == 1 && list.get(0).getType() == 500 && !SessionManager.getInstance().getCurrentUser().isInternalUser()) {
            if (callback != null) {
                callback.setExpanded(false);
            }
            return;
        } else if (list != null && list.size() == 2) {
            boolean containFrom = false;
            boolean containCamera = false;
            for (ImportItem item : list) {
                if (item.getType() == 500) {
                    containFrom = true;
                } else if (item.getType() == 0 ) {
                    containCamera = true;
                }
            }
            if (containFrom && containCamera && !SessionManager.getInstance().getCurrentUser().isInternalUser()) {
                if (callback != null) {
                    callback.setExpanded(false);
                }
                return;
            }
        }

        if (callback != null) {
            callback.setExpanded(true);
        }
    }

    /**
     * Carries an entry id and an optional delegate listener; the delegate is not called here but
     * is passed to the callback.
     */
    private class ItemClickListener implements View.OnClickListener {
        private final View.OnClickListener listener;
        private final int entryId;

        ItemClickListener(int i) {
            this(null, i);
        }

        ItemClickListener(View.OnClickListener listener, int entryId) {
            this.listener = listener;
            this.entryId = entryId;
        }

        @Override
        public void onClick(final View view) {
            // This is the fragment's own arguments bundle, changed in place. The old folder is
            // removed first so that a stale folder is not forwarded when binderFolder is null.
            final Bundle binderArgs = getArguments();
            if (binderArgs.containsKey("BinderFolderVO")) {
                binderArgs.remove("BinderFolderVO");
            }
            if (binderFolder != null) {
                BinderFolderVO folderVO = new BinderFolderVO();
                folderVO.copyFrom(binderFolder);
                binderArgs.putParcelable("BinderFolderVO",
                        Parcels.wrap(folderVO));
            }
            // The chosen popup item becomes request id 320 (photo) or 330 (video); any other item
            // leaves 0.
            if (entryId == 30) { // Capture a Photo
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                PopupMenu.OnMenuItemClickListener itemClickListener = new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int newId = 0;
                        ActionPayload payload = new ActionPayload(120);
                        // The event is posted before the callback runs, for whichever item is
                        // chosen.
                        payload.setExtras(getArguments());
                        EventBus.getDefault().post(payload);

                        if (item.getItemId() == R.id.take_photo) {
                            newId = 320;
                        } else if (item.getItemId() == R.id.take_video) {
                            newId = 330;
                        }

                        if (callback != null) {
                            callback.onEntryClicked(listener, newId, view, binderArgs);
                        }
                        // Returning false reports the menu click as not consumed.
                        return false;
                    }
                };
                popupMenu.setOnMenuItemClickListener(itemClickListener);
                popupMenu.inflate(R.menu.menu_addview_camera);
                MenuItem item = popupMenu.getMenu().findItem(R.id.take_video);
                // During a live meeting the video option is disabled and its title is tinted to
                // show that.
                if (LiveMeetManager.isMeetInProgress()) {
                    final int colorID = R.color.mxCommon3_40;
                    item.setEnabled(false);
                    SpannableString spannableString = new SpannableString(item.getTitle());
                    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(colorID)),
                            0, spannableString.length(), 0);
                    item.setTitle(spannableString);
                }
                popupMenu.show();
            } else if (entryId == 20) { //Choose a Photo From Library
                PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                PopupMenu.OnMenuItemClickListener itemClickListener = new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int newId = 0;
                        ActionPayload payload = new ActionPayload(120);
                        payload.setExtras(getArguments());
                        EventBus.getDefault().post(payload);

                        // The chosen popup item becomes request id 300 (photo) or 310 (video); any
                        // other item leaves 0.
                        if (item.getItemId() == R.id.photo) {
                            newId = 300;
                        } else if (item.getItemId() == R.id.video) {
                            newId = 310;
                        }

                        if (callback != null) {
                            callback.onEntryClicked(listener, newId, view, binderArgs);
                        }
                        return false;
                    }
                };
                popupMenu.setOnMenuItemClickListener(itemClickListener);
                popupMenu.inflate(R.menu.menu_addview_gallery);
                popupMenu.show();
            } else {
                // Entry 500 posts no event and instead serializes the presenter's visible entries
                // into the arguments, which needs a live presenter, that is, a tap between
                // onCreate and onDestroy.
                if (entryId != 500) {
                    ActionPayload payload = new ActionPayload(120);
                    payload.setExtras(binderArgs);
                    EventBus.getDefault().post(payload);
                } else {
                    binderArgs.putString("available-entries",
                            RepositoryListFragment.serialize(presenter.getEntries()));
                }

                // Quick-link taps tag the tapped view with the current folder, which may be null.
                if (entryId == 24) {
                    view.setTag(R.id.tag_key_1, binderFolder);
                }

                if (callback != null) {
                    callback.onEntryClicked(listener, entryId, view, binderArgs);
                }
            }
        }
    }
}
