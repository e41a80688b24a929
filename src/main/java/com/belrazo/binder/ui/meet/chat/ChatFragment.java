/*
 * Hosts the meeting chat screen: a list backed by ChatAdapter, a text input with a send button,
 * and an add button that toggles an attachment panel run by AttachmentFlowHelper. A SharePresenter
 * is created in onCreate with the binder id from the arguments, attached as view in onViewCreated,
 * detached in onDestroyView and cleaned up and dropped in onDestroy; it pushes list changes back
 * through the ShareView callbacks. Sends go one way to the presenter as text or FileInfo. A
 * download click from the adapter asks for a permission, then opens FileActions, whose callbacks
 * route back to the presenter for sharing.
 */
package com.belrazo.binder.ui.meet.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.feature.base.BaseFragment2;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.ChatMessage;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PageResource;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.files.FileListSource;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.flow.AttachmentFlowHelper;
import com.belrazo.binder.ui.util.ActivityLogHelper;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.ui.util.FileActions;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.common.framework.R;
import com.belrazo.core.CoreSdk;
import com.belrazo.meetsdk.RosterEntry;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Fragment that shows the meet chat.
 */
public class ChatFragment extends BaseFragment2 implements ShareView, View.OnClickListener, View.OnLongClickListener, AttachmentFlowHelper.AttachmentResultListener, AttachmentFlowHelper.SheetStateListener, ChatAdapter.DownloadListener {

    static final String TAG = ChatFragment.class.getSimpleName();
    private ChatAdapter adapter;
    private ImageButton sendButton;
    private LinearLayout buttonsLayout;
    private EditText commentInput;
    private SharePresenter controller;
    private ImageView backgroundView;
    private BrandingImageButton addButton;

    /**
     * Created in onCreate and released and nulled in onDestroy; showAttachMenu, refreshPanel and
     * onActivityResult check it for null.
     */
    protected AttachmentFlowHelper attachHelper;

    public interface InteractionListener {

    }

    @Override
    public void onCreateNewItem() {
    }

    @Override
    public void onWebUrlSelected(String url, String password) {
    }

    @Override
    public void onWebNoteCreated(String title, String htmlCode) {
    }

    @Override
    public void onBinderItemPicked(AgentDevice source, FileEntry item) {
    }

    @Override
    public void onGeoLocationSelected(MediaPickResult.PhotoItem photoItem, String json) {
    }

    @Override
    public void onScannedDocuments(BinderFolder binder, List<String> fileNames, boolean isOfficeLens) {

    }

    @Override
    public void onFilesAttached(BinderFolder binder, List<String> localFiles) {
    }

    /**
     * Each picked photo is turned into a FileInfo and sent as its own file; with no controller the
     * photos are dropped.
     */
    @Override
    public void onPhotosPicked(List<MediaPickResult.PhotoItem> photoItems) {
        Log.i(TAG, "createImageFiles");
        for (int i = 0; i < photoItems.size(); i++) {
            MediaPickResult.PhotoItem photoItem = photoItems.get(i);
            FileInfo file = FileInfo.fromUri(getActivity(), photoItem.uri);
            if (controller != null) {
                controller.sendFile(file);
            }
        }
    }

    @Override
    public void onVideoPicked(MediaPickResult.VideoItem videoItem) {
        Log.i(TAG, "createVideoFile");
        FileInfo file = FileInfo.fromUri(getActivity(), videoItem.uri);
        if (controller != null) {
            controller.sendFile(file);
        }
    }

    @Override
    public void onBinderPagesImported(String format, List<BinderFile> files) {
    }

    /**
     * The target folder and isOfficeLens are ignored; each uri is sent separately, in list order.
     */
    @Override
    public void onFilesSelected(BinderFolder folder, List<Uri> uris, boolean isOfficeLens) {
        for (int i = 0; i < uris.size(); i++) {
            FileInfo file = FileInfo.fromUri(getActivity(), uris.get(i));
            if (controller != null) {
                controller.sendFile(file);
            }
        }
    }

    /**
     * Reads the "binder_id" argument; without arguments it falls back to an empty string, which
     * onCreate passes to controller.init.
     */
    private String getBinderId() {
        if (getArguments() != null) {
            return getArguments().getString("binder_id");
        }

        return "";
    }

    protected void showAttachMenu() {
        if (attachHelper != null) {
            attachHelper.showFileSelector(getRetainedChildFragmentManager(), getBinderId());
        }
    }

    public void toggleAddButton() {
        if (addButton != null) {
            addButton.setSelected(!addButton.isSelected());
        }
    }

    /**
     * Flips the add button's selected state first, because refreshPanel decides what to show from
     * that state.
     */
    private void togglePanel() {
        toggleAddButton();
        refreshPanel();
    }

    /**
     * Returns early before the views exist; when selected it opens the button row and the file
     * selector, otherwise it hides the row and dismisses the selector.
     */
    private void refreshPanel() {
        if (buttonsLayout == null || addButton == null) {
            return;
        }
        // The keyboard is shown on both branches, before the panel state is applied.
        AppUtils.showKeyboard(commentInput.getContext(), commentInput);
        if (addButton.isSelected()) {
            commentInput.requestFocus();
            buttonsLayout.setVisibility(View.VISIBLE);
            showAttachMenu();
        } else {
            buttonsLayout.setVisibility(View.GONE);
            if (attachHelper != null) {
                attachHelper.dismissFileSelector();
            }
        }
    }

    /**
     * Opens the shared URL with its password and records the file as downloaded.
     */
    @Override
    public void showShareLink(String url, String password, BinderFile file) {
        FileActions.openUrl(getActivity(), Uri.parse(url.toString()), password);
        ActivityLogHelper.logFileDownloaded(file);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (attachHelper != null) {
            attachHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        if (controller != null) {
            controller.detachView();
        }
        super.onDestroyView();
    }

    /**
     * Requires onCreate to have run, since it attaches the controller and ends with
     * updateInputState, which reads controller and all three input views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setDivider(null);

        adapter = new ChatAdapter(this.getContext(), this);
        getListView().setAdapter(adapter);
        getListView().setOnCreateContextMenuListener(contextMenuListener);

        buttonsLayout = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
        addButton = view.findViewById(R.id.iv_addbutton);
        // Reads the group without a null check, so a group must exist when the view is built; the
        // add button shows only if chat is enabled and the flag allows adding files.
        boolean isChatAllowed = CoreSdk.getInstance().getGroupManager().getGroup().isChatEnabled();
        boolean canAddFile = MeetFeatureFlags.canAddFile();
        addButton.setVisibility((isChatAllowed && canAddFile) ? View.VISIBLE : View.GONE);
        addButton.setOnClickListener(this);

        sendButton = (ImageButton) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        commentInput = (EditText) view.findViewById(R.id.et_comments);
        commentInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence c, int start, int before, int count) {
                // Whitespace-only input counts as empty; the send button is enabled only for
                // non-blank text while the controller accepts input.
                boolean enabled = c != null && c.toString().trim().length() > 0;
                if (sendButton != null) {
                    sendButton.setEnabled(!enabled || !controller.isInputEnabled() ? false : true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable c) {
            }
        });
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // A null event comes from the soft keyboard's send action; for key events only
                    // ACTION_UP sends, so a key press does not send twice.
                    if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                        sendComment(sendButton);
                    }
                }
                // Returning false leaves the action to default handling as well.
                return false;
            }
        });

        // Done after the list and input views exist so the presenter's callbacks can use them.
        if (controller != null) {
            controller.attachView(this);
        }

        backgroundView = view.findViewById(R.id.iv_chat_background);
        // In dark mode on Android Q and later the background image is kept out of force-dark and
        // tinted grey instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && getContext() != null
                && AppUtils.isDarkMode(getContext())
        ) {
            backgroundView.setForceDarkAllowed(false);
            backgroundView.setColorFilter(getResources().getColor(R.color.mxGrey60));
        }
        updateInputState();
    }

    /**
     * Enables the input and add button from the controller state; send additionally needs
     * non-empty text. Throws if called before onViewCreated or after onDestroy.
     */
    public void updateInputState() {
        boolean enabled = controller.isInputEnabled();
        commentInput.setEnabled(enabled);
        sendButton.setEnabled(enabled && !TextUtils.isEmpty(commentInput.getText()));
        addButton.setEnabled(enabled);
    }

    /**
     * Hides the keyboard, ignores blank input, then sends the untrimmed text and clears the field,
     * which in turn disables send through the text watcher.
     */
    private void sendComment(View v) {
        AppUtils.hideKeyboard(v.getContext(), v);
        Editable input = commentInput.getText();
        if (input == null || input.toString().trim().length() == 0) {
            return;
        }
        if (controller != null) {
            controller.sendText(input.toString());
        }
        commentInput.setText("");
    }

    /**
     * Closes an open attachment panel once input becomes disabled, reusing togglePanel so the
     * selector is dismissed too.
     */
    public void collapseIfDisabled() {
        boolean enabled = controller.isInputEnabled();
        if (addButton.isSelected() && !enabled) {
            togglePanel();
        }
    }

    /**
     * Rebinding re-evaluates each file row's download button against the current host roster in
     * ChatAdapter.
     */
    @Override
    public void setHostOnline(boolean isOnline) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_send) {
            sendComment(v);
        } else if (id == R.id.iv_addbutton) {
            togglePanel();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    /**
     * A failed position lookup is logged and treated as no message, returning false; menu order 0
     * copies the message text.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ChatMessage comment = null;
        try {
            comment = (ChatMessage) super.getListView().getItemAtPosition(info.position);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (comment == null) {
            return false;
        }

        int index = item.getOrder();
        if (index == 0) { // Copy text
            ClipboardUtils.copyToClipboard(getContext(), comment.getText());
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_chat, container, false);
        return rootView;
    }

    /**
     * The helper gets this fragment as result and sheet listener; the presenter is initialised
     * here so it exists before onViewCreated attaches it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        attachHelper = new AttachmentFlowHelper(this, mPermissionHelper, this, this, "MEET_CHAT");

        controller = new SharePresenterImpl();
        controller.init(getBinderId());
    }

    /**
     * Null or empty input changes nothing; otherwise each entry is cast to ChatMessage and
     * appended.
     */
    @Override
    public void setListItems(List<RosterEntry> users) {
        if (users == null || users.isEmpty()) {
            return;
        }

        // Turning off notify-on-change batches the appends into the single notifyDataSetChanged
        // below.
        adapter.setNotifyOnChange(false);
        for (RosterEntry entry : users) {
            adapter.add2((ChatMessage) entry);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        AppUtils.hideKeyboard(getActivity(), getView());
        if (controller != null) {
            controller.cleanup();
            controller = null;
        }
        if (attachHelper != null) {
            attachHelper.release();
            attachHelper = null;
        }
        super.onDestroy();
    }

    public void setInteractionListener(InteractionListener listener) {

    }

    /**
     * Shows the meet chat as it stands now (the messages and whether this user may post).
     */
    public void refresh() {
        // Rebuilds the list from scratch: clear, reload the chat session's entries if a session
        // exists, then sync the input controls.
        if (adapter == null || controller == null) {
            return;
        }
        adapter.clear();
        if (LiveMeetManager.getInstance().getChatSession() != null) {
            setListItems(LiveMeetManager.getInstance().getChatSession().getParticipants());
        }
        updateInputState();
    }

    /**
     * The chat is open: its messages count as read (no unread badge) and the newest one shows.
     */
    public void markAsRead() {
        // Resets the meet manager's request counter and scrolls to the newest row, the last
        // adapter position.
        LiveMeetManager.getInstance().resetRequestCounter();
        if (adapter != null && adapter.getCount() > 0) {
            getListView().setSelection(adapter.getCount() - 1);
        }
    }

    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            ChatMessage message = (ChatMessage) getListView().getItemAtPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
            if (message == null) return;
        }
    };

    @Override
    public void removeParticipants(List<RosterEntry> users) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes each given entry from the adapter, casting it to ChatMessage; a null list is
     * ignored.
     */
    @Override
    public void updateParticipants(List<RosterEntry> users) {
        if (adapter != null && users != null) {
            for (RosterEntry entry : users) {
                adapter.remove((ChatMessage) entry);
            }
        }
    }

    @Override
    public void showError(int resId, String args) {
    }

    /**
     * Appends each entry without disabling notify-on-change, unlike setListItems.
     */
    @Override
    public void addParticipants(List<RosterEntry> users) {
        if (adapter != null && users != null) {
            for (RosterEntry entry : users) {
                adapter.add2((ChatMessage) entry);
            }
        }
    }

    /**
     * Keeps the add button's selected state in step with the sheet when the helper opens or closes
     * it on its own.
     */
    @Override
    public void onSheetShown() {
        addButton.setSelected(true);
    }


    @Override
    public void onSheetDismissed() {
        addButton.setSelected(false);
    }

    /**
     * Triggered from ChatAdapter's download button; a null file or a detached fragment ends it
     * early.
     */
    @Override
    public void onDownload(BinderFile file) {
        if (file == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.requestPermission(activity, 20160, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int result) {
                // The callback does not inspect the result code; the cast requires the controller
                // to also be a FileListSource, and both share paths go back through it when it
                // still exists.
                FileActions.showActions(getActivity(), (FileListSource) controller, file, new FileActions.Listener() {
                    @Override
                    public void onPublicViewUrl(String binderId, PageResource resource) {
                        if (controller != null) {
                            controller.shareFile(binderId, resource, file);
                        }
                    }

                    @Override
                    public void onPagesPublicViewUrl(String binderId, List<Page> pages, boolean visibleToOthers) {
                        if (controller != null) {
                            controller.sendFiles(binderId, pages, visibleToOthers);
                        }
                    }
                });

            }
        });
    }
}
