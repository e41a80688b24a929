/*
 * Shows the detail screen for one request held in a UserBinder: a header with title, description
 * and submitted time, a feed list, a text input, an attachment chooser, and a menu action that
 * changes the request's status. onCreate unwraps the binder from the arguments and builds the
 * presenter, the AttachmentPresenter and the chat controller. onViewCreated then builds the views
 * and the FeedAdapter and attaches this fragment to the presenter, which calls back through the
 * show and on methods to fill the list. The shared requestStatus field decides the menu title,
 * whether the input row is shown and how dimmed the content is, and onItemRemoved is the only
 * place it changes after creation.
 */
package com.belrazo.mepsdk.attach;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.core.mvp.BasePresenterFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.AgentDevice;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.FileEntry;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.FileUtils2;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.RelativeDateFormatter;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;

import org.parceler.Parcels;

import java.util.List;

public class SrDetailFragment extends BasePresenterFragment<SrAttachmentPresenter> implements SrAttachmentView, TextWatcher, View.OnClickListener, AttachmentPresenter.AttachmentCallback, AttachmentPresenter.ChooserCallback, FeedAdapter.OnFeedItemClickListener {

    public final static String TAG = SrDetailFragment.class.getSimpleName();

    /**
     * Request binder unwrapped from the "UserBinderVO" argument in onCreate; title, description,
     * created time, board id and initial status are all read from it.
     */
    private UserBinder userBinder;

    private TextView titleView;
    private TextView descView;
    private TextView addTimeView;
    private EmojiconAutoMentionedTextView inputView;
    private BrandingImageButton sendButton;
    private BrandingImageButton addButton;
    private View sendLayout;
    private TextView attachmentCountView;
    private View agentCloseLine;
    private ImageView attachmentIcon;
    private TextView attachmentView;
    private LinearLayout chatButtonsLayout;
    /**
     * Handles file picking and the chooser sheet; it reports back through the AttachmentCallback
     * and ChooserCallback methods below. It is built in onCreate, so it already exists when the
     * views are set up.
     */
    private AttachmentPresenter attachmentHelper;
    /**
     * Created in onCreate around a ChatImpl for the same binder, then cleaned up and cleared in
     * onDestroy.
     */
    private ChatControllerImpl chatController;
    private FeedAdapter feedAdapter;
    private RecyclerView recyclerView;
    private NestedScrollView scrollLayout;
    private TextView agentCloseText;
    private View rootView;
    private RelativeLayout inputLayout;

    /**
     * Status of request
     */
    private long requestStatus;

    /**
     * Only Page and BinderFile entities open the page viewer, using the feed's viewer; other
     * entity types and null arguments are ignored silently.
     */
    private void openEntity(Feed feed, EntityBase entity) {
        if (feed == null || entity == null)
            return;

        if (entity instanceof Page || entity instanceof BinderFile) {
            ActivityNavigator.navigateToPageView2(getActivity(), feed.getViewer(), entity);
        }
    }

    /**
     * Runs 20 ms later on the calling thread's looper, so it happens after the adapter change that
     * came before it. It does nothing unless the adapter holds at least two items, so it scrolls
     * both the list and the outer NestedScrollView only when there is a later item to reach.
     */
    private void scrollToBottom() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (feedAdapter != null && feedAdapter.getItemCount() > 1) {
                    if (recyclerView != null) {
                        recyclerView.smoothScrollToPosition(feedAdapter.getItemCount() - 1);
                    }

                    scrollLayout.fullScroll(NestedScrollView.FOCUS_DOWN);
                }
            }
        }, 20);
    }

    /**
     * Gives the chat controller a default ChatConfig; it is called from onCreate right after the
     * controller is built, so the null check only matters if the order changes.
     */
    private void configureChat() {
        ChatConfig config = new ChatConfig();
        if (chatController != null) {
            chatController.setChatConfig(config);
        }
    }

    /**
     * Status 40 or 30 dims the scroll content to half alpha, hides the input row and shows the
     * closing line and text. Any other status restores full alpha and reverses these. For example,
     * status 30 shows the reopen-to-enable-replies text and status 40 shows the finalized text.
     */
    private void updateStatusViews() {
        if (requestStatus != 40L && requestStatus != 30L) {
            scrollLayout.setAlpha(1);

            if (inputLayout != null) {
                inputLayout.setVisibility(View.VISIBLE);
            }

            if (agentCloseLine != null) {
                agentCloseLine.setVisibility(View.GONE);
            }

            if (agentCloseText != null) {
                agentCloseText.setVisibility(View.GONE);
            }
        } else {
            scrollLayout.setAlpha(0.5f);

            if (inputLayout != null) {
                inputLayout.setVisibility(View.GONE);
            }

            if (agentCloseLine != null) {
                agentCloseLine.setVisibility(View.VISIBLE);
            }

            if (agentCloseText != null) {
                agentCloseText.setVisibility(View.VISIBLE);

                if (requestStatus == 40L) {
                    agentCloseText.setText(R.string.This_request_is_finalized_and_cant_be_reopened);
                } else {
                    agentCloseText.setText(R.string.Reopen_this_request_to_enable_replies);
                }
            }
        }
    }

    private void initViews(View view) {
        // Replaces the inflated root kept by onCreateView with the inner root_layout view;
        // showEmptyState anchors its snackbar on this view.
        rootView = view.findViewById(R.id.root_layout);

        View voiceButton = view.findViewById(R.id.iv_voice);
        voiceButton.setVisibility(View.GONE);

        scrollLayout = (NestedScrollView) view.findViewById(R.id.scroll_layout);
        chatButtonsLayout = (LinearLayout) view.findViewById(R.id.layout_chat_buttons);
        titleView = (TextView) view.findViewById(R.id.tv_sr_title);
        titleView.setText(ConversationUtils.getChatTitle(userBinder));

        descView = (TextView) view.findViewById(R.id.tv_sr_desc);
        descView.setText(userBinder.getInnerBoard().getDescription());

        addTimeView = (TextView) view.findViewById(R.id.tv_sr_addtime);

        // Dates that are today or yesterday use the "Submitted_x" string and older ones use
        // "Submitted_on_x"; both fill in the same day-and-time format.
        long createdTime = userBinder.getCreatedTime();
        if (RelativeDateFormatter.isToday(createdTime)
                || RelativeDateFormatter.isYesterday(createdTime)) {
            addTimeView.setText(BinderAppManager.getFormattedString(R.string.Submitted_x, RelativeDateFormatter.formatDayAndTime(createdTime)));
        } else {
            addTimeView.setText(BinderAppManager.getFormattedString(R.string.Submitted_on_x, RelativeDateFormatter.formatDayAndTime(createdTime)));
        }

        inputView = (EmojiconAutoMentionedTextView) view.findViewById(R.id.et_input);
        // The fragment is its own TextWatcher, so typing toggles the send button through
        // onTextChanged.
        inputView.addTextChangedListener(this);

        sendButton = (BrandingImageButton) view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        sendLayout = view.findViewById(R.id.layout_send_text);

        addButton = (BrandingImageButton) view.findViewById(R.id.iv_addbutton);
        // The add-file button appears only when the feature flag allows adding files, but it keeps
        // its click listener either way.
        addButton.setVisibility(MeetFeatureFlags.canAddFile() ? View.VISIBLE : View.GONE);

        addButton.setOnClickListener(this);

        attachmentCountView = (TextView) view.findViewById(R.id.tv_sr_attachment_count);
        attachmentCountView.setOnClickListener(this);

        attachmentIcon = (ImageView) view.findViewById(R.id.iv_sr_attachment);
        attachmentIcon.setOnClickListener(this);

        attachmentView = (TextView) view.findViewById(R.id.tv_sr_attachment);
        attachmentView.setOnClickListener(this);

        agentCloseText = (TextView) view.findViewById(R.id.agent_close);
        inputLayout = (RelativeLayout) view.findViewById(R.id.input_layout);

        agentCloseLine = view.findViewById(R.id.agent_close_line);

        // Runs only after inputLayout, agentCloseText and agentCloseLine have been looked up, so
        // the first pass already matches the status read in onCreate.
        updateStatusViews();

        // Dark mode is checked only on API 29 and above; on older versions the four header icons
        // keep their own colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AppUtils.isDarkMode(BinderAppManager.getContext())) {
                // set icon color to white
                final ImageView titleIcon = (ImageView) view.findViewById(R.id.iv_sr_title);
                final ImageView descIcon = (ImageView) view.findViewById(R.id.iv_sr_desc);
                final ImageView addTimeIcon = (ImageView) view.findViewById(R.id.iv_sr_addtime);
                final ImageView attachIcon = (ImageView) view.findViewById(R.id.iv_sr_attachment);

                titleIcon.setColorFilter(Color.WHITE);
                descIcon.setColorFilter(Color.WHITE);
                addTimeIcon.setColorFilter(Color.WHITE);
                attachIcon.setColorFilter(Color.WHITE);
            }
        }
    }

    @Override
    public void onFilesAdded(BinderFolder dest, List<Uri> uris, boolean isImport) {
        // Picked files go to the presenter with their destination folder; the isImport flag is not
        // forwarded.
        if (presenter != null)
            presenter.onFilesPicked(dest, uris);
    }

    @Override
    public void onWebUrlAdded(String url, String title) {
    }

    @Override
    public void onPathsAdded(BinderFolder dest, List<String> paths) {
        if (presenter != null)
            presenter.onPathsRequested(dest, paths);
    }

    @Override
    public void onBlankNoteRequested() {
    }

    @Override
    public void clearAttachments() {
    }

    @Override
    public void onEntityShared(AgentDevice device, FileEntry fileEntry) {
    }

    /**
     * Appends the feeds to the adapter's current list, unlike showFolders, which replaces it; both
     * then scroll to the newest item.
     */
    @Override
    public void showFiles(List<Feed> feeds) {
        if (feedAdapter != null) {
            feedAdapter.addFeeds(feeds);
            feedAdapter.notifyDataSetChanged();
        }

        scrollToBottom();
    }

    @Override
    public void showFolders(List<Feed> folders) {
        if (feedAdapter != null) {
            feedAdapter.setFeeds(folders);
            feedAdapter.notifyDataSetChanged();
        }

        scrollToBottom();
    }

    @Override
    public void showRecentFiles(List<Feed> files) {
        // Only refreshes the adapter; the files passed in are not used.
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showSearchResults(List<Feed> feeds) {
        // Takes the given feeds out of the adapter rather than showing them, then refreshes the
        // list.
        if (feedAdapter != null) {
            feedAdapter.removeFeeds(feeds);
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLocationPicked(MediaPickResult.PhotoItem photo, String address) {
    }

    @Override
    public void onPagesImported(String action, List<BinderFile> pages) {
    }

    @Override
    public void onWebNoteCreated(String title, String note) {
    }

    @Override
    public void dismissDialog() {
    }

    /**
     * Tries the targets in a fixed order and opens the first one found. That is the page at the
     * feed's page position, then the page of a CommentPosition flow object, then the first page
     * when the feed has no file, and otherwise the first page of the file that is not deleted.
     */
    @Override
    public void onFeedClick(Feed feed) {
        if (feed == null) return;

        if (feed.getPagePosition() != null) {
            Page page = feed.getPagePosition().getPage();
            if (page != null) {
                openEntity(feed, page);
                return;
            }
        }

        if (feed.getFlow() != null && feed.getFlow().getBaseObject() != null && feed.getFlow().getBaseObject() instanceof CommentPosition) {
            CommentPosition commentPos = (CommentPosition) feed.getFlow().getBaseObject();
            Page page = commentPos.getPage();
            if (page != null) {
                openEntity(feed, page);
                return;
            }
        }

        if (feed.getFile() == null) {
            EntityBase entity = feed.getFirstPage();
            openEntity(feed, entity);
            return;
        }

        // The loop resets pagePicked after each null or deleted page, so if all pages are deleted
        // or the list is empty, nothing opens.
        List<Page> pages = feed.getPages();
        Page pagePicked = null;
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                pagePicked = pages.get(i);
                if (pagePicked != null && !pagePicked.isDeleted()) {
                    break;
                }
                pagePicked = null;
            }
        }
        if (pagePicked != null) {
            openEntity(feed, pagePicked);
        }
    }

    @Override
    public void hideList() {
        getActivity().finish();
    }

    @Override
    public void showFileSizeError() {
        // The limit shown in the alert comes from the feature data's maximum file size, formatted
        // as a readable size.
        String size = FileUtils2.formatSize(MeetFeatureFlags.getMeetData().getMaxFileSize());
        String message = getString(R.string.file_size_not_allowed, size);
        MXAlertDialog.showAlert(getContext(), message, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {
            }
        });
    }

    @Override
    public void showFileTypeError() {
        String message = getString(R.string.file_type_not_allowed);
        MXAlertDialog.showAlert(getContext(), message, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {
            }
        });
    }

    @Override
    public void showErrorDialog(int code, String message) {
        AppUtils.showFileErrorDialog(getContext(), code, message);
    }

    @Override
    public void showEmptyState() {
        if (rootView != null) {
            SnackbarUtils.makeSnackbarFromRes(rootView, R.string.Request_completed, 0);
        }
    }

    @Override
    public void onDocsScanned(BinderFolder dest, List<String> items, boolean showNameEditor) {
        if (presenter != null)
            presenter.onPathsRequested(dest, items);
    }

    @Override
    public void onPhotosPicked(List<MediaPickResult.PhotoItem> items) {
        // One photo and several photos go to different presenter calls; an empty list takes the
        // several-photos path.
        int itemCount = items.size();
        if (itemCount == 1) {
            MediaPickResult.PhotoItem item = items.get(0);
            if (presenter != null)
                presenter.onAttachmentDeleted(item, null);
        } else {
            if (presenter != null)
                presenter.onAttachmentsRequested(items, null);
        }
    }

    @Override
    public void onVideoPicked(MediaPickResult.VideoItem item) {
        if (presenter != null)
            presenter.onAttachmentRequested(item, null);
    }

    /**
     * The position argument becomes the new request status. The options menu is invalidated so
     * onCreateOptionsMenu rebuilds its title and visibility, and the status views are updated at
     * once.
     */
    @Override
    public void onItemRemoved(int position) {
        requestStatus = position;
        getActivity().invalidateOptionsMenu();

        updateStatusViews();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The send button is shown only while the input holds text; any character counts,
        // whitespace included.
        if (sendButton != null) {
            sendButton.setVisibility(TextUtils.isEmpty(charSequence) ? View.GONE : View.VISIBLE);
        }

        // Fresh layout params are built on every change. With text, the send layout has no right
        // margin; when the input is empty it gets a 44 dp right margin.
        if (sendLayout != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            if (!TextUtils.isEmpty(charSequence)) {
                params.setMargins(0, 0, 0, 0);
            } else {
                params.setMargins(0, 0, UiUtils.dpToPx(getActivity(), 44.0f), 0);
            }

            sendLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onChooserShown() {
        if (chatButtonsLayout != null) {
            chatButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onChooserDismissed() {
        if (chatButtonsLayout != null) {
            chatButtonsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSubFiles(List<BinderFile> files) {
        // A null or empty list hides the attachment label, icon and count together. Otherwise all
        // three are shown, and the count is the list size, for example "3" for three files.
        if (files != null && files.size() > 0) {
            if (attachmentView != null) {
                attachmentView.setVisibility(View.VISIBLE);
            }

            if (attachmentIcon != null) {
                attachmentIcon.setVisibility(View.VISIBLE);
            }

            if (attachmentCountView != null) {
                attachmentCountView.setVisibility(View.VISIBLE);
                attachmentCountView.setText("" + files.size());
            }
        } else {
            if (attachmentView != null) {
                attachmentView.setVisibility(View.GONE);
            }

            if (attachmentIcon != null) {
                attachmentIcon.setVisibility(View.GONE);
            }

            if (attachmentCountView != null) {
                attachmentCountView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_send) {
            // Text that is empty after trimming is dropped, but the untrimmed text is what reaches
            // the presenter. Clearing the input afterwards fires onTextChanged, which hides the
            // send button again.
            String text = inputView.getText().toString();
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }

            presenter.onQueryChanged(text);

            if (inputView != null) {
                inputView.setText("");
            }
        } else if (view.getId() == R.id.iv_addbutton) {
            // The keyboard is hidden before the file selector opens, and the selector is scoped to
            // this binder's board id.
            UiUtils.hideKeyboard(getActivity());
            attachmentHelper.showFileSelector(getChildFragmentManager(), userBinder.getBoardId());
        } else if (view.getId() == R.id.tv_sr_attachment_count
                || view.getId() == R.id.iv_sr_attachment
                || view.getId() == R.id.tv_sr_attachment) {
            Bundle bundle = new Bundle();

            // The binder is copied into a parcelable UserBinderVO under the same "UserBinderVO"
            // key that onCreate reads, so the attachment screen can unwrap it the same way.
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);

            bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));

            UiUtils.startFragment(BinderAppManager.getContext(), ActivityNavigator.getActivityClass(8),
                    SrAttachmentActivity.class.getName(), bundle, SrAttachmentActivity.TAG);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results reach the attachment helper; cancelled or failed picks are
        // dropped here after the superclass call.
        if (resultCode == Activity.RESULT_OK) {
            if (attachmentHelper != null) {
                attachmentHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // The binder must be unwrapped before any of the steps below, because the status,
        // presenter, attachment helper and chat controller all read from it.
        UserBinderVO userBinderVO = Parcels.unwrap(args.getParcelable("UserBinderVO"));
        if (userBinderVO != null) {
            userBinder = userBinderVO.toUserBinder();
        }

        requestStatus = userBinder.getStatus();

        // The presenter exists from onCreate on, but it is attached to this view only at the end
        // of onViewCreated, after the adapter exists.
        presenter = new FeedPresenter();
        presenter.setBinder(userBinder);

        // This fragment is passed in its roles as the fragment and two callbacks, together with
        // the inherited permission helper.
        attachmentHelper = new AttachmentPresenter(this, mPermissionHelper,
                this, this);
        attachmentHelper.setBinderId(userBinder.getBoardId());

        chatController = new ChatControllerImpl(new ChatImpl(userBinder));
        configureChat();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_create_sr_submit, menu);

        MenuItem item = menu.findItem(R.id.menu_item_sr_submit);

        SpannableString s;
        // Status 20 or 10 labels the action "Complete" and any other status labels it "Reopen".
        // The span tints the whole title with the theme's primary color, and the item is hidden at
        // status 40.
        if (requestStatus == 20L || requestStatus == 10L) {
            s = new SpannableString(BinderAppManager.getString(R.string.Complete));
        } else {
            s = new SpannableString(BinderAppManager.getString(R.string.Reopen));
        }

        s.setSpan(new ForegroundColorSpan(ThemeManager.getInstance().getPrimaryColor()), 0, s.length(), 0);
        item.setTitle(s);
        item.setVisible(requestStatus != 40L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in rootView until initViews replaces it with the inner root_layout.
        rootView = inflater.inflate(R.layout.fragment_sr_detail, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The controller is cleaned up and cleared before super.onDestroy, so later code sees null
        // instead of a released controller.
        if (chatController != null) {
            chatController.cleanup();
            chatController = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both branches fall through to the superclass handler, so the return value always comes
        // from super.
        if (id == android.R.id.home) {
            getActivity().finish();
        } else if (id == R.id.menu_item_sr_submit) {
            if (presenter != null) {

                // At status 30 the action asks the presenter for status 10 with no confirmation.
                // Any other status first shows a confirmation dialog whose positive button hides
                // the keyboard, dismisses the chooser and asks for status 40.
                if (requestStatus == 30L) {
                    presenter.onItemRemoved(10);
                } else {
                    TintedAlertDialogBuilder alertDialogBuilder = new TintedAlertDialogBuilder(getContext());
                    alertDialogBuilder.setTitle(BinderAppManager.getString(R.string.Mark_as_complete));
                    alertDialogBuilder.setMessage(BinderAppManager.getString(R.string.You_are_unable_to_reopen_requests_once_marked_as_complete_Are_you_sure_you_want_to_continue));
                    alertDialogBuilder.setNegativeButton(BinderAppManager.getString(R.string.Cancel), null);
                    alertDialogBuilder.setPositiveButton(BinderAppManager.getString(R.string.Complete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            UiUtils.hideKeyboard(getActivity());
                            attachmentHelper.dismissChooser();
                            presenter.onItemRemoved(40);
                        }
                    }).show();
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        // setHasOptionsMenu is called only when the activity supplies a support action bar, so
        // without one the status action never appears.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setHomeAsUpIndicator(R.drawable.ic_close);
                setHasOptionsMenu(true);
            }
        }

        // Header views are set up before the adapter is built, and the show methods check for a
        // null adapter until it is set a few lines below.
        initViews(view);

        recyclerView = (RecyclerView) view.findViewById(R.id.sr_feed_recyclerview);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));

        feedAdapter = new FeedAdapter();
        feedAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(feedAdapter);

        // Attaching the presenter comes after the adapter is assigned, so feeds it delivers from
        // here on reach the list.
        presenter.attachView(this);

        if (attachmentHelper != null) {
            // Lets the attachment helper rebind its chooser to this fragment's child fragment
            // manager once the view exists.
            attachmentHelper.refreshChooser(getChildFragmentManager());
        }
    }
}
