/*
 * Builds a form for creating an SR with a title, a description and a list of file attachments, and
 * hands them to a presenter when the toolbar's submit item is tapped. The submit item is enabled
 * only while both text fields are non-empty, and this is rechecked on every text change.
 * Attachments arrive through AttachmentPresenter callbacks, are turned into FileInfo objects and
 * are collected in an inner adapter, whose list is saved as strings across recreation. The
 * presenter drives the screen through SRStatusView: showProgress locks the form, hideProgress
 * unlocks it and closes the activity, and two alert methods report rejected files.
 */
package com.belrazo.mepsdk.attach;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingOutlinedButton;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputEditText;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputLayout;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment acts as its own click listener, attachment and chooser callback, status view and
 * text watcher, so one instance is registered with every widget and with both presenters.
 */
public class CreateSrFragment extends BasePresenterFragment<SRFilterPresenter> implements View.OnClickListener, AttachmentPresenter.AttachmentCallback, AttachmentPresenter.ChooserCallback, SRStatusView, TextWatcher {
    public static final String TAG = CreateSrFragment.class.getSimpleName();

    private BrandingTextInputEditText titleEdit;
    private BrandingTextInputEditText descEdit;
    private BrandingTextInputLayout titleLayout;
    private BrandingTextInputLayout descLayout;
    private BrandingOutlinedButton addAttachmentButton;
    private RecyclerView attachmentRecycler;

    //chat layout
    private LinearLayout chatButtonsLayout;
    private ImageView closeAddFileView;

    /**
     * Created in onCreate, so it exists before onViewCreated runs; it opens and dismisses the file
     * chooser and delivers picked files back through the callback methods below.
     */
    private AttachmentPresenter filePicker;
    /**
     * Holds the only collection of picked attachments on this screen; its list is read on submit
     * and on save.
     */
    private AttachmentAdapter attachmentAdapter;

    /**
     * Null until onCreateOptionsMenu runs, which is why setFormEnabled and updateSubmitState check
     * it first.
     */
    MenuItem submitItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stores the root in the inherited mRootView field as well as returning it.
        return mRootView = inflater.inflate(R.layout.fragment_sr_create, container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // Makes the layout's toolbar the action bar so the submit menu and the home button
            // appear in it; the home button, shown as a close icon, finishes the activity in
            // onOptionsItemSelected.
            activity.setSupportActionBar(toolbar);

            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeAsUpIndicator(R.drawable.ic_close);
                // The options menu is requested only when an action bar exists; otherwise
                // onCreateOptionsMenu is not called for this fragment and submitItem stays null.
                setHasOptionsMenu(true);
            }
        }

        chatButtonsLayout = view.findViewById(R.id.layout_chat_buttons);
        closeAddFileView = view.findViewById(R.id.sr_close_add_file);
        closeAddFileView.setColorFilter(ThemeManager.getInstance().getIconColor());
        // Tapping the close icon, either text field or either input layout dismisses the chooser;
        // see onClick.
        closeAddFileView.setOnClickListener(this);

        titleLayout = view.findViewById(R.id.ti_sr_title);
        titleLayout.setOnClickListener(this);

        descLayout = view.findViewById(R.id.ti_sr_desc);
        descLayout.setOnClickListener(this);

        titleEdit = view.findViewById(R.id.et_sr_title);
        titleEdit.addTextChangedListener(this);
        titleEdit.setOnClickListener(this);

        descEdit = view.findViewById(R.id.et_sr_desc);
        descEdit.addTextChangedListener(this);
        descEdit.setOnClickListener(this);

        addAttachmentButton = view.findViewById(R.id.sr_add_attachment_button);
        // The attachment button is hidden entirely, not just disabled, when the feature flag
        // disallows adding files.
        addAttachmentButton.setVisibility(MeetFeatureFlags.canAddFile() ? View.VISIBLE : View.GONE);
        addAttachmentButton.setOnClickListener(this);

        attachmentRecycler = view.findViewById(R.id.sr_attachment_recyclerview);
        attachmentRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        attachmentAdapter = new AttachmentAdapter();
        attachmentRecycler.setAdapter(attachmentAdapter);

        // The presenter was built in onCreate, which runs before this, so attachView is never
        // called on a null presenter.
        presenter.attachView(this);

        // This restores the list written by onSaveInstanceState. If the key is missing, the list
        // stays empty. A saved string with a Uri scheme is rebuilt with FileInfo.fromUri, and any
        // other, or an absolute path (which may hold a colon), with FileInfo.fromPath.
        if (savedInstanceState != null) {
            ArrayList<String> paths = savedInstanceState.getStringArrayList("paths");
            if (paths != null) {
                for (String s : paths) {
                    Uri uri = Uri.parse(s);
                    attachmentAdapter.addAttachment(uri.getScheme() != null && !s.startsWith("/") ? FileInfo.fromUri(getContext(), uri) : FileInfo.fromPath(s));
                }
            }
        }

        // filePicker is set in onCreate, so this check passes; the chooser is refreshed against
        // the child fragment manager each time the view is created.
        if (filePicker != null) {
            filePicker.refreshChooser(getChildFragmentManager());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onViewCreated so one presenter serves every view of this
        // fragment instance; initialize sets up its channel and chat interactors and does not use
        // its argument.
        presenter = new CreateSrPresenter();
        presenter.initialize(null);

        // The fragment is passed as the owner and as both the attachment and the chooser callback;
        // the permission helper comes from the base class.
        filePicker = new AttachmentPresenter(this, mPermissionHelper, this, this);
        // The binder id stays null; the binder is only created later by the presenter on submit.
        filePicker.setBinderId(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        List<FileInfo> attachments = attachmentAdapter.getAttachments();
        ArrayList<String> paths = new ArrayList<>();
        // A local path wins over a Uri, so an item with both is saved as its path, and an item
        // with neither is dropped. For example, a scanned file at /sdcard/scan.jpg is saved as
        // that string and a picked video as its content Uri string.
        for (FileInfo attachment : attachments) {
            if (attachment.getPath() != null) {
                paths.add(attachment.getPath());
            } else if (attachment.getUri() != null) {
                paths.add(attachment.getUri().toString());
            }
        }

        outState.putStringArrayList("paths", paths);
    }

    @Override
    public void showProgress() {
        // Locks the form while the presenter creates the binder and uploads the files.
        setFormEnabled(false);
    }

    @Override
    public void hideProgress() {
        // The presenter calls this when the request ends, whether by success, by an empty channel
        // list or by an error, so the form is unlocked and the activity is then closed in each of
        // those cases.
        super.hideProgress();

        setFormEnabled(true);

        getActivity().finish();
    }

    @Override
    public void showContent() {
        // The presenter calls this when AppUtils.isContentTypeAccepted rejects a file, so it shows
        // the file type alert; the dismiss callback does nothing.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_type_not_allowed), new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    public void showEmptyState() {
        // The presenter calls this when a file is over the size limit; the alert names the limit
        // from MeetFeatureFlags, formatted by FileUtils2.formatSize.
        String maxSize = FileUtils2.formatSize(MeetFeatureFlags.getMeetData().getMaxFileSize());
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_size_not_allowed, maxSize), new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {

            }
        });
    }

    @Override
    public void showError(String msg) {
        super.showError(msg);
        // Unlike hideProgress, this re-enables the form and leaves the screen open.
        setFormEnabled(true);
    }

    @Override
    public void showError4(int errorCode, String message) {
        // Shows the presenter's error code and message in the shared file error dialog.
        AppUtils.showFileErrorDialog(getContext(), errorCode, message);
    }

    /**
     * Does nothing; the presenter calls showLoading only when the attachments exceed FileUtils2's
     * size limit, and the form stays locked by showProgress during that time.
     */
    @Override
    public void showLoading() {

    }

    @Override
    public void hideLoading() {

    }

    /**
     * While disabled, a progress layout replaces the submit item's title and both text fields and
     * the attachment button are disabled; enabling reverses each step. Every widget is
     * null-checked, so a call made before the view or menu exists does nothing to it.
     */
    private void setFormEnabled(boolean enable) {
        if (submitItem != null) {
            if (enable) {
                submitItem.setActionView(null);
            } else {
                submitItem.setActionView(R.layout.toolbar_item_progress);
            }
        }

        if (titleEdit != null) {
            titleEdit.setEnabled(enable);
        }

        if (descEdit != null) {
            descEdit.setEnabled(enable);
        }

        if (addAttachmentButton != null) {
            addAttachmentButton.setEnabled(enable);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sr_add_attachment_button) {
            // Hides the keyboard and opens the chooser, then sets the close icon to match the chat
            // buttons' current visibility, which onChooserShown and onChooserDismissed keep in
            // step.
            UiUtils.hideKeyboard(getActivity());
            if (chatButtonsLayout != null) {
                filePicker.showFileSelector(getChildFragmentManager(), null);
            }
            if (closeAddFileView != null) {
                closeAddFileView.setVisibility(chatButtonsLayout.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        } else if (view.getId() == R.id.sr_close_add_file || view.getId() == R.id.et_sr_title || view.getId() == R.id.et_sr_desc || view.getId() == R.id.ti_sr_title || view.getId() == R.id.ti_sr_desc) {
            // Any tap on the form fields or the close icon dismisses the chooser and hides the
            // close icon at once, without waiting for onChooserDismissed.
            filePicker.dismissChooser();

            closeAddFileView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_create_sr_submit, menu);

        submitItem = menu.findItem(R.id.menu_item_sr_submit);
        // Uses the same rule as onTextChanged: the item starts enabled only if both title and
        // description already hold text, as after recreation restores them.
        if (TextUtils.isEmpty(titleEdit.getText().toString()) || TextUtils.isEmpty(descEdit.getText().toString())) {
            updateSubmitState(false);
        } else {
            updateSubmitState(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The close icon in the home position discards the form by finishing the activity.
            getActivity().finish();
        } else if (id == R.id.menu_item_sr_submit) {
            if (presenter != null) {
                // Passes the current texts and the adapter's live list rather than a copy; the
                // presenter keeps that reference until the uploads start.
                presenter.applyFilter(titleEdit.getText().toString(), descEdit.getText().toString(), attachmentAdapter.getAttachments());
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateSubmitState(boolean enable) {
        // Does nothing before the menu exists or while the item is hidden.
        if (submitItem == null || !submitItem.isVisible()) {
            return;
        }

        submitItem.setEnabled(enable);

        SpannableString s = new SpannableString(BinderAppManager.getLocalizedString(R.string.Submit));
        // The title is rebuilt as one span over the whole localized Submit string, coloured with
        // the accent colour when enabled and the disabled colour otherwise.
        s.setSpan(new ForegroundColorSpan(enable ? ThemeManager.getInstance().getAccentColor() : ThemeManager.getInstance().getDisabledColor()), 0, s.length(), 0);

        submitItem.setTitle(s);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both fields report here, because the fragment watches each of them. A title of "Printer"
        // with an empty description keeps submit disabled.
        if (TextUtils.isEmpty(titleEdit.getText().toString()) || TextUtils.isEmpty(descEdit.getText().toString())) {
            updateSubmitState(false);
        } else {
            updateSubmitState(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped before the picker sees them, so its handler only
        // ever receives RESULT_OK.
        if (resultCode != Activity.RESULT_OK) return;
        filePicker.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDocsScanned(BinderFolder folder, List<String> paths, boolean isFromCarousel) {
        List<FileInfo> attachments = new ArrayList<>();

        // Empty or null paths are skipped; the folder and the carousel flag are not used.
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                attachments.add(FileInfo.fromPath(path));
            }
        }

        attachmentAdapter.addAttachments(attachments);
    }

    @Override
    public void onPhotosPicked(List<MediaPickResult.PhotoItem> photoItems) {
        List<FileInfo> attachments = new ArrayList<>();

        // Each photo with a non-empty path becomes a path-based FileInfo, and all of them are
        // added in one adapter update.
        for (MediaPickResult.PhotoItem item : photoItems) {
            if (!TextUtils.isEmpty(item.path)) {
                attachments.add(FileInfo.fromPath(item.path));
            }
        }

        attachmentAdapter.addAttachments(attachments);
    }

    /**
     * This callback and the other empty ones below ignore locations, web links, imported pages,
     * web notes, shared entities and blank notes, since this form only collects files.
     */
    @Override
    public void onLocationPicked(MediaPickResult.PhotoItem photoItem, String locationUrl) {

    }

    @Override
    public void onVideoPicked(MediaPickResult.VideoItem videoItem) {
        // Videos are added by their Uri; a null item or a null Uri is ignored.
        if (videoItem != null && videoItem.uri != null) {
            FileInfo fileInfo = FileInfo.fromUri(getContext(), videoItem.uri);

            attachmentAdapter.addAttachment(fileInfo);
        }
    }

    @Override
    public void onWebUrlAdded(String webUrl, String source) {

    }

    @Override
    public void onPagesImported(String webUrl, List<BinderFile> pages) {

    }

    @Override
    public void onWebNoteCreated(String urlLink, String source) {

    }

    @Override
    public void onEntityShared(AgentDevice entityType, FileEntry entry) {

    }

    @Override
    public void onBlankNoteRequested() {

    }

    @Override
    public void onChooserShown() {
        // The chat buttons and the close icon are shown together while the chooser is open;
        // onChooserDismissed hides both.
        chatButtonsLayout.setVisibility(View.VISIBLE);
        closeAddFileView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onChooserDismissed() {
        chatButtonsLayout.setVisibility(View.GONE);
        closeAddFileView.setVisibility(View.GONE);
    }

    @Override
    public void onFilesAdded(BinderFolder folder, List<Uri> uris, boolean isNewPage) {
        List<FileInfo> attachments = new ArrayList<>();

        // Null Uris are skipped; each other Uri is resolved through FileInfo.fromUri with this
        // fragment's context.
        for (Uri uri : uris) {
            if (uri != null) {
                attachments.add(FileInfo.fromUri(getContext(), uri));
            }
        }

        attachmentAdapter.addAttachments(attachments);
    }

    @Override
    public void onPathsAdded(BinderFolder folder, List<String> paths) {
        List<FileInfo> attachments = new ArrayList<>();

        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                attachments.add(FileInfo.fromPath(path));
            }
        }

        attachmentAdapter.addAttachments(attachments);
    }

    /**
     * Keeps the picked attachments in pick order and shows one row with the file name for each;
     * items are only ever appended, and duplicates are kept.
     */
    private class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        private List<FileInfo> items = new ArrayList<>();

        public void addAttachment(FileInfo fileInfo) {
            items.add(fileInfo);

            // A full refresh, so every row is rebound even when only one item is new.
            notifyDataSetChanged();
        }

        public void addAttachments(List<FileInfo> fileInfos) {
            items.addAll(fileInfos);

            notifyDataSetChanged();
        }

        /**
         * Returns the live list, so the presenter and onSaveInstanceState see any later additions.
         */
        public List<FileInfo> getAttachments() {
            return items;
        }

        @Override
        public AttachmentAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sr_item_attachment, parent, false);

            return new AttachmentAdapter.AttachmentViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AttachmentAdapter.AttachmentViewHolder holder, int position) {
            FileInfo fileInfo = items.get(position);

            holder.nameView.setText(fileInfo.getName());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        class AttachmentViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;

            public AttachmentViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.attachment_name);
            }
        }
    }
}
