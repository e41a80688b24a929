/*
 * A binder's page screen. It adds a bottom tool bar and a hidden comment panel to the base layout,
 * and rebuilds the bar for each mode: viewing, annotating, preparing a signature file, signing,
 * and viewing a signed file. The shared AnnotationManager mode is set to 0, 1, 2 or 3 alongside
 * each mode. Sign work goes through a SignFileControllerImpl that is built in onCreate when there
 * is a binder and attached to this view. Showing a signature file reloads the pager with only that
 * file's pages. Voice recordings use MediaRecorder; clip mode instead records the screen through
 * bound services and waits for consent in onActivityResult. Both end in the clip preview.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.common.page.PageFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureSigner;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.clip2.FloatingWindowService;
import com.belrazo.binder.ui.clip2.RecordService;
import com.belrazo.binder.ui.files.sign.DeclineReasonFragment;
import com.belrazo.binder.ui.files.sign.SignatureStatusFragment;
import com.belrazo.binder.ui.pageview.clippreview.ClipPreviewFragment;
import com.belrazo.binder.ui.pageview.sign.SignatureActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureView;
import com.belrazo.binder.ui.pageview.signature.presenter.SignatureFragment;
import com.belrazo.binder.ui.util.ClipboardUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.common.framework.R;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The page screen: pages through a binder's files (or a flow's, to-do's or transaction's
 * attachments) and lets the user annotate, comment, record, edit a web page and work on a
 * signature file (prepare its fields, sign my part, view it). The sign work runs through a
 * SignFileControllerImpl; the tools sit in a bar at the bottom.
 */
public class PageViewFragment extends AbstractPageViewFragment implements PageView {
    private static final String TAG = "PageViewFragment";
    /**
     * Colours of the signees' fields: frame (level) and fill (rank), in the order they sign.
     */
    private static final String[] LEVEL_COLORS = {"#1F5FAD", "#2E7D32", "#C62828", "#6A1B9A", "#EF6C00"};
    /**
     * Entry i of each array belongs to the i-th signee. Both arrays hold five entries and are
     * always passed together, to setSignerFields and applySignatureFields.
     */
    private static final String[] RANK_COLORS = {"#D6E4F5", "#DCEFDD", "#F8DADA", "#E8DAF0", "#FDE5CC"};

    /**
     * Set only when a binder exists at onCreate. onDestroy detaches it, cleans it up and clears
     * it.
     */
    private SignFileController controller;
    /**
     * Its children are removed and re-added by each show*Tools method. The order of the addTool
     * calls becomes the child order that selectTool indexes.
     */
    private LinearLayout toolbar;
    /** Signing: saves the field being filled, as a tap away from it does; shown as setTextEditing says. */
    private Button signDone;
    private LinearLayout commentPanel;
    private EditText commentInput;
    /**
     * Set by showCommentPanel: the page that the next sent comment goes to.
     */
    private Page commentPage;
    /**
     * The point reported by the comment drag listener. When it is set, sendComment takes the
     * controller path and then clears it.
     */
    private float[] commentPin;
    /**
     * Set by showSignaturePages. While it is set, pickPage lists this file's pages, finish and
     * decline act on it, and the decline result is saved against it.
     */
    private SignatureFile signFile;
    /**
     * Read from the "extra_is_view_only" argument; when true the viewing bar stays empty.
     */
    private boolean viewOnly;
    /**
     * Non-null only while a voice recording runs; stopRecording stops it, releases it and clears
     * it.
     */
    private MediaRecorder recorder;
    private String recordingPath;
    /**
     * Shared by both kinds of recording. stopRecording turns the path and the elapsedRealtime
     * start into the preview's arguments.
     */
    private long recordingStart;
    /**
     * From the "binder-clip" argument. It makes recording start when the view is created, and
     * selects screen capture over voice.
     */
    private boolean clipMode;
    /** A binder clip records the screen (RecordService) with the camera in a floating window (FloatingWindowService). */
    private RecordService recordService;
    /**
     * A new connection is made for each screen recording and unbound in stopRecording.
     */
    private ServiceConnection recordConnection;
    /**
     * One connection, reused each time. It is bound before the capture consent is asked, and
     * unbound when consent is refused, when the capture fails to start, or when recording stops.
     */
    private final ServiceConnection cameraConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Max brings the recorded pages back to the front (the user may have left the app while recording).
            ((FloatingWindowService.LocalBinder) service).getService().setOnMaxClickListener((v, facing) -> {
                if (getActivity() != null) {
                    // FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running instance of this
                    // activity class forward instead of starting a new one.
                    startActivity(new Intent(getContext(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };
    /**
     * Set by showMembers; pickSignee does nothing until it holds at least one member.
     */
    private List<Member> members;
    /**
     * 1 when a page's link was asked for and 2 for a file's (set in shareCurrent). It is sent as
     * "email_public_link_type" with the emailed link.
     */
    private int emailLinkType;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_page_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AnnotationManager is a shared singleton, so a mode left by an earlier screen is reset to
        // 0 (viewing) here.
        AnnotationManager.getInstance().setMode(0);
        if (binder != null) {
            // The signee colours are handed over before initialize, so they are in place when the
            // controller starts on the binder.
            SignFileControllerImpl impl = new SignFileControllerImpl();
            impl.setSignerFields(LEVEL_COLORS, RANK_COLORS);
            impl.initialize(binder);
            controller = impl;
        }
        if (getArguments() != null) {
            viewOnly = getArguments().getBoolean("extra_is_view_only", false);
            clipMode = getArguments().getBoolean("binder-clip", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The cast needs the layout's root to be a FrameLayout; any other root throws
        // ClassCastException.
        FrameLayout frame = (FrameLayout) root;
        // The bar scrolls sideways because the annotate bar has more buttons than fit across a
        // phone.
        HorizontalScrollView scroller = new HorizontalScrollView(inflater.getContext());
        toolbar = new LinearLayout(inflater.getContext());
        toolbar.setBackgroundColor(Color.WHITE);
        scroller.addView(toolbar);
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        frame.addView(scroller, barParams);

        commentPanel = new LinearLayout(inflater.getContext());
        commentPanel.setBackgroundColor(Color.WHITE);
        commentInput = new EditText(inflater.getContext());
        commentInput.setId(R.id.et_comment);
        // Width 0 with weight 1 gives the input all the width that the Send button leaves.
        commentPanel.addView(commentInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(inflater.getContext());
        send.setText(R.string.Send);
        send.setOnClickListener(v -> sendComment());
        commentPanel.addView(send);
        // Stays hidden until showCommentPanel opens it; refreshView hides it again.
        commentPanel.setVisibility(View.GONE);
        frame.addView(commentPanel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The viewing bar is built here because the toolbar exists only from this point on.
        showViewTools();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (controller != null) {
            // The controller is attached only once the view exists, so its callbacks can reach the
            // toolbar and the pager.
            controller.attachView(this);
        }
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean("autoEnableComment", false)) {
                // The flag is removed from the arguments so that a re-created view does not open
                // the panel again. Posting runs it after layout, so getView has a size for the
                // centred pin.
                args.remove("autoEnableComment");
                view.post(() -> showCommentPanel(null));
            }
            // Unlike the removed startRecording flag, clipMode stays set, so in clip mode
            // recording starts on every creation of the view.
            if (args.getBoolean("startRecording", false) || clipMode) {
                args.remove("startRecording");
                view.post(this::startRecording);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Ends any running recording without opening the preview, since the screen is going away.
        stopRecording(false);
        if (controller != null) {
            controller.detachView();
            controller.cleanup();
            controller = null;
        }
        // Leaves the shared AnnotationManager in viewing mode for the next screen.
        AnnotationManager.getInstance().setMode(0);
        super.onDestroy();
    }

    // tool bars

    private Button addTool(int label, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(listener);
        // Buttons are appended, so each bar reads left to right in the order of its addTool calls.
        toolbar.addView(button);
        return button;
    }

    /**
     * Viewing: annotate, comment and record (unless the file is shown view only).
     */
    private void showViewTools() {
        toolbar.removeAllViews();
        // A view-only file gets an empty bar; the cleared bar is still shown.
        if (viewOnly) {
            return;
        }
        addTool(R.string.Annotate, v -> enableAnnotation(true));
        addTool(R.string.Comment, v -> showCommentPanel(null));
        addTool(R.string.Record, v -> {
            // One button both starts and stops, deciding by whether either kind of recording runs.
            if (!isCameraRecording()) {
                startRecording();
            } else {
                stopRecording(true);
            }
        });
        addTool(R.string.Share, v -> shareCurrent());
        addTool(R.string.Select_Page, v -> pickPage());
        addTool(R.string.Signature, v -> pickSignee());
    }

    /**
     * Asks a member of the binder to sign the file shown: the one picked goes to the controller
     * (ActionPayload 163), which makes the signature file with that signee and opens it to prepare,
     * or adds the signee to the file being prepared.
     */
    private void pickSignee() {
        // Without members, or once detached, there is no one to offer, so nothing is shown.
        if (members == null || members.isEmpty() || getContext() == null) {
            return;
        }
        // names[i] is the display name of members.get(i), so the picked index maps straight back
        // to the member posted.
        String[] names = new String[members.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ContactNameUtils.getDisplayName(members.get(i));
        }
        new AlertDialog.Builder(getContext()).setTitle(R.string.Signature)
                .setItems(names, (dialog, which) -> EventBus.getDefault().post(new ActionPayload(members.get(which), 163)))
                .show();
    }

    /** The drawing tools of a page's annotate bar (the meet's sharing panel offers them too), and their labels. */
    public static final AnnotationType[] ANNOTATION_TOOLS = {AnnotationType.Points, AnnotationType.Highlight,
            AnnotationType.Line, AnnotationType.ArrowLine, AnnotationType.Rect, AnnotationType.Ellipse,
            AnnotationType.Text, AnnotationType.Image, AnnotationType.AudioBubble, AnnotationType.Eraser,
            AnnotationType.Select};
    /**
     * Entry i labels ANNOTATION_TOOLS[i]. Both arrays hold eleven entries, and showAnnotationTools
     * pairs them by index.
     */
    public static final int[] ANNOTATION_TOOL_LABELS = {R.string.Pen, R.string.Highlighter, R.string.Line,
            R.string.Arrow, R.string.Rectangle, R.string.Ellipse, R.string.Text, R.string.Image, R.string.Audio,
            R.string.Eraser, R.string.Select};

    /**
     * Annotating: the drawing tools, undo, redo and done.
     */
    private void showAnnotationTools() {
        toolbar.removeAllViews();
        ThemeManager theme = ThemeManager.getInstance();
        // A ColorStateList takes the first state set that matches, and the empty set matches every
        // state. A selected button therefore gets the primary colour and any other button gets the
        // second colour.
        int[][] selected = {{android.R.attr.state_selected}, {}};
        for (int i = 0; i < ANNOTATION_TOOLS.length; i++) {
            final AnnotationType tool = ANNOTATION_TOOLS[i];
            Button button = addTool(ANNOTATION_TOOL_LABELS[i], v -> selectTool(tool));
            // the tool chosen (the pen at first) shows in the brand's colour
            button.setBackgroundTintList(new ColorStateList(selected,
                    new int[] {theme.getPrimaryColor(), theme.getUncheckedColor()}));
            button.setTextColor(new ColorStateList(selected,
                    new int[] {theme.getOnPrimaryColor(), theme.getTextColor()}));
            // The pen starts selected, matching enableAnnotation(true), which starts annotating
            // with Points.
            button.setSelected(tool == AnnotationType.Points);
        }
        addTool(R.string.Undo, v -> {
            // Undo and redo act on whichever page fragment is shown; nothing happens when there is
            // none.
            if (getPageFragment() != null) {
                getPageFragment().undo();
            }
        });
        addTool(R.string.Redo, v -> {
            if (getPageFragment() != null) {
                getPageFragment().redo();
            }
        });
        addTool(R.string.Done, v -> enableAnnotation(false));
    }

    /**
     * Preparing a signature file: the fields to drag onto the page, a member to add as the signee of
     * the fields dropped next, and send.
     */
    private void showPrepareTools() {
        toolbar.removeAllViews();
        // Column 0 is the field kind given to SignatureView and column 1 is its shown label. There
        // are five kinds, each a draggable source.
        String[][] fields = {{"signature", getString(R.string.Signature)}, {"ab", getString(R.string.Initials)},
                {"date", getString(R.string.Date)}, {"text", getString(R.string.Text)},
                {"checkbox", getString(R.string.Checkbox)}};
        // The sizes are given in dp and converted to pixels; the 8 passed to setMargins below is
        // taken as raw pixels.
        int width = UiUtils.dpToPx(getContext(), 96);
        int height = UiUtils.dpToPx(getContext(), 40);
        for (String[] field : fields) {
            SignatureView source = new SignatureView(getContext(), field[0], field[1]);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
            lp.setMargins(8, 8, 8, 8);
            toolbar.addView(source, lp);
        }
        addTool(R.string.Assign_to, v -> pickSignee());
        addTool(R.string.Send, v -> {
            if (controller != null) {
                controller.hideProgress();
            }
        });
    }

    /**
     * Signing my part: done (saves the field being filled), finish (submits when every field of mine is
     * signed) and decline.
     */
    private void showSignTools() {
        toolbar.removeAllViews();
        // Hidden until setTextEditing(true) shows it while a field is being typed into.
        signDone = addTool(R.string.Done, v -> getPageFragment().done());
        signDone.setVisibility(View.GONE);
        addTool(R.string.Finish, v -> finishSigning());
        addTool(R.string.Decline, v -> declineSigning());
        addTool(R.string.Select_Page, v -> pickPage());
    }

    /**
     * Lists the pages of the file shown to pick one (SignFileFragment); the pick comes back to the
     * controller (ActionPayload 169), which shows that page.
     */
    private void pickPage() {
        EntityBase current = getCurrentPageItem();
        // A shown signature file wins. Otherwise the current page's file is used, or the current
        // file itself; anything else gives null and nothing opens.
        BinderFile file = signFile != null ? signFile : current instanceof Page ? ((Page) current).getFile()
                : current instanceof BinderFile ? (BinderFile) current : null;
        if (file == null || getActivity() == null) {
            return;
        }
        BinderFileVO vo = new BinderFileVO();
        vo.setObjectId(file.getObjectId());
        vo.setItemId(file.getId());
        // Marks the value object as a sign file only when the file really is a SignatureFile.
        vo.setSignFile(file instanceof SignatureFile);
        Bundle args = new Bundle();
        args.putParcelable("vo", Parcels.wrap(vo));
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), SignFileFragment.class.getName(), args);
    }

    private void selectTool(AnnotationType tool) {
        for (int i = 0; i < ANNOTATION_TOOLS.length; i++) {
            // Indexes the bar's first eleven children, which are the tool buttons only while the
            // annotate bar built by showAnnotationTools is shown.
            toolbar.getChildAt(i).setSelected(ANNOTATION_TOOLS[i] == tool);
        }
        PageFragment page = getPageFragment();
        if (page != null && page.getAnnotationView() != null) {
            // The tool changes only on a page that has an annotation view; otherwise just the
            // buttons change.
            page.getAnnotationView().setShapeDrawTool(tool);
        }
    }

    /**
     * Starts annotating the page shown with the pen (true) or ends it, keeping what was drawn.
     */
    public void enableAnnotation(boolean enable) {
        PageFragment page = getPageFragment();
        // The bar is switched before annotating starts, so the pen button is already selected when
        // the page starts with Points.
        if (enable) {
            showAnnotationTools();
            if (page != null) {
                page.startAnnotation(AnnotationType.Points);
            }
        } else {
            if (page != null) {
                // The true argument keeps what was drawn (see the method comment); the viewing bar
                // comes back afterwards.
                page.stopAnnotation(true);
            }
            showViewTools();
        }
    }

    // comments

    private void showCommentPanel(CommentPosition position) {
        EntityBase current = getCurrentPageItem();
        // A comment on a file goes to its first page. Any other entity gives null and the panel
        // stays closed.
        commentPage = current instanceof Page ? (Page) current : current instanceof BinderFile ? ((BinderFile) current).getFirstPage() : null;
        if (commentPage == null) {
            return;
        }
        commentPanel.setVisibility(View.VISIBLE);
        commentInput.requestFocus();
        // Every call in this file passes null. The drag listener records where the pin is left,
        // and the pin first appears at the centre of the view.
        if (getPageFragment() != null && position == null && getView() != null) {
            getPageFragment().getAnnotationView().setPositionCommentDragListener((x, y) -> commentPin = new float[]{x, y});
            getPageFragment().showCommentAt(getView().getWidth() / 2f, getView().getHeight() / 2f);
        }
    }

    public boolean isCommentPanelVisible() {
        return commentPanel != null && commentPanel.getVisibility() == View.VISIBLE;
    }

    public void hidePositionComment() {
        PageFragment page = getPageFragment();
        if (page != null && page.getAnnotationView() != null) {
            // Passing an empty list shows no comment pins.
            page.getAnnotationView().showComments(new ArrayList<CommentPosition>());
        }
    }

    /**
     * Sends the text typed as a comment on the page, at its pin when one was dropped.
     */
    private void sendComment() {
        final String text = commentInput.getText().toString().trim();
        // The text is trimmed, so input that is only whitespace is ignored just like empty input.
        if (TextUtils.isEmpty(text) || commentPage == null) {
            return;
        }
        // With a pin and a controller, the text and the pin point (truncated to whole numbers) go
        // to the controller. Without a controller the text is posted below.
        if (commentPin != null && controller != null) {
            controller.addSignatureField(commentPage, (int) commentPin[0], (int) commentPin[1], text, null, 0, null);
            commentPin = null;
            commentInput.setText(null);
            refreshView();
            return;
        }
        // A fresh interactor is made for each comment, bound to the comment page, and cleaned up
        // in both outcomes.
        final BoardInteractor interactor = new ElementsInteractorImpl();
        interactor.registerListener(commentPage, null);
        interactor.createPage(text, null, null, 0, new ResultCallback<PostEntity>() {
            @Override
            public void onCompleted(PostEntity comment) {
                interactor.cleanup();
                // On success the input is cleared and the panel closed. On error the text stays so
                // it can be sent again.
                commentInput.setText(null);
                refreshView();
            }

            @Override
            public void onError(int errorCode, String message) {
                interactor.cleanup();
                showError(message);
            }
        });
    }

    // recording

    public boolean isCameraRecording() {
        // True for either kind: a voice recorder or a bound screen recording.
        return recorder != null || recordService != null;
    }

    /**
     * Records the voice over the pages shown; the clip opens in the clip preview when it ends.
     */
    private void startRecording() {
        // Returns while a voice recording runs or when the fragment is detached; the recording
        // itself starts from the permission callback.
        if (recorder != null || getActivity() == null) {
            return;
        }
        mPermissionHelper.requestPermission(getActivity(), 20190, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(int requestCode) {
                if (clipMode) {
                    // the camera floats over the pages while the screen is recorded, after the user's consent
                    Intent camera = new Intent(getContext(), FloatingWindowService.class);
                    camera.putExtra("cameraId", MXCamerasUtil.getFrontCameraId());
                    getContext().bindService(camera, cameraConnection, Context.BIND_AUTO_CREATE);
                    MediaProjectionManager projections =
                            (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(projections.createScreenCaptureIntent(), 8210);
                    return;
                }
                // Each recording gets its own file in the app's cache, named by the current time
                // in milliseconds.
                File file = new File(getContext().getCacheDir(), "page_clip_" + System.currentTimeMillis() + ".m4a");
                MediaRecorder mr = new MediaRecorder();
                try {
                    // MediaRecorder needs this order: source, output format, encoder, output file,
                    // prepare, start. Out of order, the calls throw IllegalStateException.
                    mr.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    mr.setOutputFile(file.getPath());
                    mr.prepare();
                    mr.start();
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "startRecording", e);
                    // On failure the recorder is released and no field is set, so
                    // isCameraRecording stays false.
                    mr.release();
                    return;
                }
                // The fields are set only after start succeeded, so stopRecording never finds a
                // recorder that was not started.
                recorder = mr;
                recordingPath = file.getPath();
                recordingStart = SystemClock.elapsedRealtime();
                setFullScreen(true);
            }
        });
    }

    /** The screen-capture consent given: the screen is recorded into a video clip. */
    private void startScreenRecording(int resultCode, Intent data) {
        recordConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                RecordService recording = ((RecordService.LocalBinder) service).getService();
                // The consent result and its data go to the service, which builds the screen
                // capture from them.
                recording.setMediaProjection(getContext(), resultCode, data);
                // The capture uses the full display size and density in pixels.
                android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
                recording.setVideoParameters(metrics.widthPixels, metrics.heightPixels, metrics.densityDpi, 30);
                File file = new File(getContext().getCacheDir(), "page_clip_" + System.currentTimeMillis() + ".mp4");
                // The recording counts as running only once the service reports that capture
                // started.
                if (recording.startRecording(file.getPath())) {
                    recordService = recording;
                    recordingPath = file.getPath();
                    recordingStart = SystemClock.elapsedRealtime();
                    setFullScreen(true);
                } else {
                    // If capture does not start, both services are unbound and recordService stays
                    // null, so nothing counts as recording.
                    getContext().unbindService(this);
                    getContext().unbindService(cameraConnection);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        getContext().bindService(new Intent(getContext(), RecordService.class), recordConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopRecording(boolean preview) {
        // Safe to call at any time; it does nothing when neither kind of recording runs.
        if (!isCameraRecording()) {
            return;
        }
        if (recordService != null) {
            recordService.stopRecording();
            recordService = null;
            // The recording service is stopped before both services are unbound.
            getContext().unbindService(recordConnection);
            getContext().unbindService(cameraConnection);
        } else {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
                // for example when it is stopped right after starting. The file is then unusable,
                // so no preview opens.
                recorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "stopRecording", e);
                preview = false;
            }
            // The recorder is released in both cases, because its native resources outlast a
            // failed stop.
            recorder.release();
            recorder = null;
        }
        setFullScreen(false);
        // elapsedRealtime is monotonic, so a change of the wall clock does not skew the duration;
        // a start at 10000 and a stop at 25500 give 15500 ms.
        long duration = SystemClock.elapsedRealtime() - recordingStart;
        if (preview && getActivity() != null) {
            Bundle args = new Bundle();
            args.putLong("duration", duration);
            args.putString("path", recordingPath);
            args.putString("recordName", new File(recordingPath).getName());
            // The folder this screen was opened with is passed on to the preview.
            if (getArguments() != null && getArguments().getParcelable("folder") != null) {
                args.putParcelable("folder", getArguments().getParcelable("folder"));
            }
            if (binder != null && !TextUtils.isEmpty(binder.getObjectId())) {
                // The clip preview shares the clip into this binder (its chat).
                EntityVO chat = new EntityVO();
                chat.setObjectId(binder.getObjectId());
                args.putParcelable("entity", Parcels.wrap(chat));
            }
            UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), ClipPreviewFragment.class.getName(), args);
        }
    }

    // web page editing

    /**
     * Edits the web page: takes the page's editor lock, then loads its html to edit.
     */
    public void editWebDoc(Page page) {
        if (controller != null) {
            // Nothing happens without a controller. The true call with the page name pairs with
            // the false call with null in showRename.
            controller.updatePageAnnotation(page, page.getName(), true);
        }
    }

    // signature files

    private void showSignaturePages(SignatureFile file) {
        signFile = file;
        // The pager opens at the file's first page, or at the file itself when it has no first
        // page.
        sortOptions.setCurrentEntity(file.getFirstPage() != null ? file.getFirstPage() : file);
        // With this flag set, a PageLoaderImpl started from these options lists only this file's
        // pages.
        sortOptions.setJustShowThisFile(true);
        // Reattaching the loader reloads the pager with the options just set.
        pager.attachPageLoader();
    }

    /**
     * Continues preparing the file: its signees get their colours, the first one is chosen for the
     * fields dropped on the page, then send finishes it.
     */
    public void showSignFile(SignatureFile file) {
        // Mode 1 is preparing. The fields get their signee colours before the pages are shown.
        AnnotationManager.getInstance().setMode(1);
        controller.applySignatureFields(file, LEVEL_COLORS, RANK_COLORS);
        List<SignatureSigner> signees = file.getSignees();
        if (signees != null && !signees.isEmpty()) {
            // With no signees, the AnnotationManager signee is left as it was.
            AnnotationManager.getInstance().setSignee(signees.get(0).getActor());
        }
        showSignaturePages(file);
        // The controller works on this file: send finalizes it.
        controller.removeSignature(file);
        showPrepareTools();
    }

    /**
     * Signs my part of the file: my fields are collected, tapping one puts my signature (or
     * initials, or the date) in it, and finish submits.
     */
    public void startMySignFile(SignatureFile file) {
        // Mode 2 is signing. The current user is set before the fields are applied, so that my
        // fields are told apart.
        AnnotationManager.getInstance().setMode(2);
        // my fields are those of my signee's actor (the member the page maps each field to)
        SignatureSigner mine = file.getMySignee();
        // Falls back to the session's user when the file has no signee for me.
        AnnotationManager.getInstance().setCurrentUser(mine != null ? mine.getActor() : SessionManager.getInstance().getCurrentUser());
        controller.applySignatureFields(file, LEVEL_COLORS, RANK_COLORS);
        // The controller is set to sign this file and records when the signee viewed it, before
        // the pages are shown.
        controller.initSign(file, null);
        controller.submitSigneeViewTime();
        showSignaturePages(file);
        showSignTools();
    }

    public void startMySign(Page page) {
        SignatureFile file = page.getSignatureFile();
        // A page that is not part of a signature file is ignored.
        if (file != null) {
            startMySignFile(file);
        }
    }

    /**
     * Shows the signed file; nothing on it can be changed.
     */
    public void startSignEditing(SignatureFile file) {
        // Mode 3 is viewing a signed file; hasImage answers false in this mode.
        AnnotationManager.getInstance().setMode(3);
        clearSelectionBox();
        if (getPageFragment() != null) {
            // a field taken up while preparing is put down: the page no longer annotates with the sign tool
            getPageFragment().stopAnnotation(true);
        }
        controller.applySignatureFields(file, LEVEL_COLORS, RANK_COLORS);
        showSignaturePages(file);
        // The only tool left is Status. showSigneeDetails reads only the file, so the name passed
        // and the two nulls are unused.
        toolbar.removeAllViews();
        addTool(R.string.Status, v -> showSigneeDetails(file, file.getName(), null, null));
    }

    private void finishSigning() {
        if (signFile != null) {
            controller.deleteBinderFile(signFile);
        }
    }

    /**
     * Asks the reason on its own screen, as Documents to Sign does; onActivityResult declines with it.
     */
    private void declineSigning() {
        // The decline screen gets the sign file and the binder and answers under request code 125,
        // which onActivityResult handles.
        if (signFile != null && binder != null) {
            Bundle args = new Bundle();
            args.putParcelable("KEY_SIGN_FILE", signFile);
            BinderObjectVO vo = new BinderObjectVO();
            vo.copyFrom(binder);
            args.putParcelable("BinderObjectVO", Parcels.wrap(vo));
            UiUtils.startFragmentForResult(getActivity(), this, 125, ActivityNavigator.getActivityClass(8),
                    DeclineReasonFragment.class.getName(), args);
        }
    }

    /**
     * The signature to put in a signature field: the one drawn, else the typed one.
     */
    private String getMySignature() {
        String path = AnnotationManager.getInstance().getSignature();
        return TextUtils.isEmpty(path) ? AnnotationManager.getInstance().getSignatureImagePath() : path;
    }

    @Override
    public String getSignaturePath() {
        return getMySignature();
    }

    @Override
    public String getInitialsPath() {
        return AnnotationManager.getInstance().getInitials();
    }

    /**
     * A signature field was tapped: my signature goes in, or the signature pad opens to make one.
     */
    @Override
    public void refreshPage() {
        String path = getMySignature();
        // The signature counts as present only if its path is not empty and the file exists on
        // disk. Otherwise the signature pad opens under request code 202.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            getPageFragment().addSignature(path);
        } else {
            UiUtils.startFragmentForResult(getActivity(), this, 202, SignatureActivity.class,
                    SignatureFragment.class.getName(), new Bundle());
        }
    }

    /**
     * An initials field was tapped: my initials go in.
     */
    @Override
    public void onSelectionCleared() {
        String path = getInitialsPath();
        // Initials go in only while signing (mode 2), when initials exist and a page is shown;
        // other taps are ignored.
        if (AnnotationManager.getInstance().getMode() == 2 && !TextUtils.isEmpty(path) && getPageFragment() != null) {
            getPageFragment().addSignature(path);
        }
    }

    private void shareCurrent() {
        EntityBase current = getCurrentPageItem();
        // A page shares the page's link (type 1) and a file shares the file's link (type 2). Any
        // other item shares nothing.
        if (current instanceof Page) {
            emailLinkType = 1;
            controller.requestPagePublicViewUrl((Page) current);
        } else if (current instanceof BinderFile) {
            emailLinkType = 2;
            controller.fetchPublicViewUrl((BinderFile) current);
        }
    }

    // BinderPagerView.OnCorePagerListener

    @Override
    public void onListItemsChanged(List<EntityBase> pages) {
        // The listener may sort the list in place before the pager shows it, so sorting is done
        // here.
        sortPages(pages);
    }

    @Override
    public void onCurrentPageChanged(int position) {
        onPageChosen(position);
    }

    @Override
    public boolean onCurrentItemNotFound() {
        // False: the missing item is not dealt with here.
        return false;
    }

    @Override
    public void onEmptyList() {
        showEmptyState();
    }

    @Override
    public void onFileChanged(BinderFile file) {
        Log.d(TAG, "onFileChanged {}", file);
    }

    // PageControl

    @Override
    public void setTextEditing(boolean isTextEditing) {
        if (signDone != null) {
            // The Done button exists only once the sign bar was built; before that the call does
            // nothing.
            signDone.setVisibility(isTextEditing ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onElementEdited(app.annotation.element.SvgElement svgElement) {
    }

    @Override
    public void hideKeyboard() {
        UiUtils.hideKeyboard(getActivity());
    }

    @Override
    public void scrollPageTo(float scrollOffsetX, float scrollOffsetY) {
    }

    /**
     * Whether the element may be picked: not while a signed file is only viewed.
     */
    @Override
    public boolean hasImage(String imgPath) {
        // Any element may be picked except while a signed file is viewed (mode 3).
        return AnnotationManager.getInstance().getMode() != 3;
    }

    @Override
    public void removeElement(BinderFile binderFile) {
        controller.loadBinderFile(binderFile);
    }

    @Override
    public void onElementSaved(SvgTag tag) {
    }

    @Override
    public void addSignatureElement(String signTagId, String scalePath, String origPath, long createTime, String creator, String creatorId) {
    }

    @Override
    public int getBrandingColor() {
        // The theme's primary colour is used as the branding colour.
        return ThemeManager.getInstance().getPrimaryColor();
    }

    @Override
    public void showMessage(String message) {
        // Empty messages and calls made while detached show nothing.
        if (getContext() != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onElementSelected(CommentPosition position) {
        if (controller != null) {
            // A tapped comment position opens its flow details.
            controller.openFlowDetails(position, null, false);
        }
    }

    @Override
    public void clearSelectionBox() {
        // Clearing the selection is treated as a change to the drawing.
        onDrawingChanged();
    }

    @Override
    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    // PageView

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onLoadFinish() {
        if (getActivity() != null && signFile != null) {
            getActivity().finish();
        }
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Routes the loading flag to the base class's progress display.
        if (isLoading) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    @Override
    public void showNoPermission() {
        showMessage(getString(R.string.Signature_request_sent));
    }

    @Override
    public void showEmptyState() {
        Log.i(TAG, "showEmptyState");
    }

    /**
     * The page picker for a new signature file: the arguments come from the controller.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        Log.i(TAG, "restoreState {}", savedInstanceState);
    }

    @Override
    public void setBookmarkActivated(boolean activated) {
    }

    @Override
    public void showBookmarks() {
    }

    @Override
    public void showMembers(List<Member> members) {
        // The list reference is kept for pickSignee.
        this.members = members;
    }

    @Override
    public void showItems(List<Bot> items) {
    }

    /**
     * Closes the comment panel and shows the page again.
     */
    @Override
    public void refreshView() {
        if (commentPanel != null) {
            // The panel is hidden and the keyboard closed before the state change is announced.
            commentPanel.setVisibility(View.GONE);
        }
        hideKeyboard();
        notifyStateChanged();
    }

    @Override
    public void openPageWithArgs(BinderFlow flow, Bundle args, boolean add) {
    }

    @Override
    public void setStatus(int status) {
    }

    @Override
    public void showPageDetails(UserBinder userBinder) {
        showMessage(getString(R.string.Done));
    }

    @Override
    public void clearPages() {
        notifyStateChanged();
    }

    @Override
    public void refreshUIState(EntityBase page) {
    }

    @Override
    public void dismissDialog() {
        hideProgress();
    }

    @Override
    public void showSignature(BinderFile item) {
        showProgress();
    }

    @Override
    public void showFolderList(List<EntityBase> folders) {
        // The given folders become the pager's list directly, without the loader.
        pager.setListItems(folders);
    }

    @Override
    public void showEntityDetails(Page item, String image, String title, String createdDate) {
    }

    @Override
    public void showEntity(Page page) {
        if (page == null) {
            return;
        }
        // A page already in the adapter (matched by equals) is jumped to. Otherwise it becomes the
        // current entity and the loader reloads so that it is listed.
        if (pagerAdapter != null && pagerAdapter.indexOf(page) >= 0) {
            pager.jumpTo(page);
        } else {
            sortOptions.setCurrentEntity(page);
            pager.attachPageLoader();
        }
    }

    /**
     * The web page's editor lock was taken: load its html to edit.
     */
    @Override
    public void showEntityWithName(Page page, String entityName) {
        controller.addPage(page);
    }

    /**
     * The web page's html: edited in a dialog, saved to the page, and the editor lock let go.
     */
    @Override
    public void showRename(final Page page, String html) {
        if (getContext() == null) {
            return;
        }
        final EditText editor = new EditText(getContext());
        // The html is edited as plain text in a single EditText.
        editor.setText(html);
        MXAlertDialog.showCustomViewDialog(getContext(), null, editor, R.string.Done,
                new MXAlertDialog.ConfirmCallback() {
                    @Override
                    public void onPositive() {
                        // The edited text is saved before the lock is let go.
                        controller.updatePageText(page, editor.getText().toString());
                        controller.updatePageAnnotation(page, null, false);
                    }

                    @Override
                    public void onDismiss() {
                        // The lock is also let go from the dismiss callback, so closing the dialog
                        // without saving does not leave the page locked.
                        controller.updatePageAnnotation(page, null, false);
                    }
                });
    }

    @Override
    public void showDeleteEntity(Page item) {
    }

    @Override
    public void onSignatureFileInserted(SignatureFile signatureFile) {
        // Both inserted and saved files open the preparing screen.
        showSignFile(signatureFile);
    }

    @Override
    public void onSignatureFileSaved(SignatureFile signatureFile) {
        showSignFile(signatureFile);
    }

    @Override
    public void showSignatureName(String link, String fileName, BinderFile binderFile) {
        // The same link serves as both the view and the download URL, with no picture.
        showPublicViewUrl(binderFile, link, null, link);
    }

    @Override
    public void showSigneeDetails(BinderFile binderFile, String fileName, String thumbPath, String createdOn) {
        if (getActivity() == null || binder == null) {
            return;
        }
        // the signees of the file and where each stands (SignatureStatusFragment)
        BinderFileVO vo = new BinderFileVO();
        vo.setObjectId(binderFile.getObjectId());
        vo.setItemId(binderFile.getId());
        vo.setSignFile(true);
        Bundle args = new Bundle();
        args.putParcelable("BinderFileVO", Parcels.wrap(vo));
        // The status screen gets the file and this user's binder as value objects.
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder.getUserBoard())));
        UiUtils.startFragment(getActivity(), ActivityNavigator.getActivityClass(8), SignatureStatusFragment.class.getName(), args);
    }

    @Override
    public void showSigneeNotice(BinderFile binderFile, String original, String others) {
    }

    @Override
    public void showSignees(List<BinderFile> binderFiles) {
    }

    @Override
    public void showSignee(BinderFile binderFile) {
        hideProgress();
    }

    @Override
    public void showSignatureFileDeleted(SignatureFile signatureFile) {
        if (getContext() == null) {
            return;
        }
        // A null file is named as an empty string in the alert; closing the alert closes the
        // activity.
        String name = signatureFile != null ? signatureFile.getName() : "";
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, name), R.string.OK, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
    }

    @Override
    public void showSignatureFileCreated(SignatureFile signatureFile) {
    }

    @Override
    public void showSignatureFileUpdated(SignatureFile signatureFile) {
        // An updated file goes back to the preparing screen.
        showSignFile(signatureFile);
    }

    @Override
    public void showErrorMessage(int errorCode, String errorMessage) {
        showError(errorMessage);
    }

    @Override
    public void showRenameError(int errorCode, String errorMessage) {
        showError(errorMessage);
    }

    @Override
    public void showSaveError(int errorCode, String errorMessage) {
        showError(errorMessage);
    }

    @Override
    public void showWarning(int errorCode, String errorMessage) {
        // Warnings are shown as plain messages; the other failures above and below go through
        // showError.
        showMessage(errorMessage);
    }

    @Override
    public void showPermissionError(int errorCode, String errorMessage) {
        showError(errorMessage);
    }

    @Override
    public void showFailure(int errorCode, String errorMessage) {
        showError(errorMessage);
    }

    /**
     * A signature step failed.
     */
    @Override
    public void onDrawingStarted() {
        showMessage(getString(R.string.Failed));
    }

    @Override
    public void showPageItem(UserBinder selectPage) {
    }

    /**
     * The signature file was sent (or my part submitted): it is shown as it now is, and told
     * completed once all have signed.
     */
    @Override
    public void showSignatureOnPage(SignatureFile file, boolean showFillTip) {
        hideProgress();
        // The completed notice appears only once the file reports that it is signed. Either way
        // the file is then shown read-only.
        if (file != null && file.isSigned()) {
            showMessage(getString(R.string.Signature_of_this_document_completed));
        }
        if (file != null) {
            startSignEditing(file);
        }
    }

    @Override
    public void showProgress3() {
    }

    @Override
    public void showFolderDetail(EntityBase folder) {
    }

    @Override
    public void showFlowDetails(BinderFlow flow, Bundle args, boolean editMode) {
        // Flow details open in the half-screen flow view.
        ActivityNavigator.navigateToHalfFlow(getActivity(), flow, args);
    }

    @Override
    public void refreshCurrentPage() {
        notifyStateChanged();
    }

    /**
     * The link is copied and shown; the addresses typed under it are emailed the link (the
     * controller's ActionPayload 112).
     */
    @Override
    public void showPublicViewUrl(BinderFile file, String viewUrl, String pictureUrl, String downloadUrl) {
        hideProgress();
        // Progress is hidden first, so an empty link still ends the spinner; nothing else happens
        // without a link.
        if (getContext() == null || TextUtils.isEmpty(viewUrl)) {
            return;
        }
        // The link is on the clipboard before the dialog shows, so it stays copied even if the
        // dialog is dismissed.
        ClipboardUtils.copyToClipboard(getContext(), viewUrl);
        final EditText emails = new EditText(getContext());
        emails.setHint(R.string.Email_Address);
        MXAlertDialog.showCustomViewDialog(getContext(), getString(R.string.Link_copied) + "\n" + viewUrl, emails, R.string.Send,
                new MXAlertDialog.ConfirmCallback() {
                    @Override
                    public void onPositive() {
                        List<ContactInfo> contacts = new ArrayList<>();
                        for (String email : emails.getText().toString().split("[,;\\s]+")) {
                            if (!email.isEmpty()) {
                                LocalContact contact = new LocalContact();
                                contact.setEmail(email);
                                contacts.add(new ContactInfo<>(contact));
                            }
                        }
                        // Nothing is posted when no address was typed. The link type set in
                        // shareCurrent travels with the posted payload.
                        if (!contacts.isEmpty()) {
                            ActionPayload payload = new ActionPayload(contacts, 112);
                            Bundle extras = new Bundle();
                            extras.putInt("email_public_link_type", emailLinkType);
                            payload.setExtras(extras);
                            EventBus.getDefault().post(payload);
                        }
                    }

                    @Override
                    public void onDismiss() {
                    }
                });
    }

    @Override
    public void showPublicViewUrlError(int errorCode, String message) {
        showError(message);
    }

    @Override
    public void showPagePublicViewUrl(Page page, String viewUrl, String pictureUrl, String downloadUrl) {
        // A page's link is handled as the link of the page's file.
        showPublicViewUrl(page.getFile(), viewUrl, pictureUrl, downloadUrl);
    }

    @Override
    public void showPagePublicViewUrlError(int errorCode, String message) {
        showError(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult {} {}", requestCode, resultCode == Activity.RESULT_OK);
        // Code 8210 is the screen-capture consent. If it is given, capture starts; if refused,
        // only the camera bound beforehand is unbound.
        if (requestCode == 8210 && resultCode == Activity.RESULT_OK) {
            startScreenRecording(resultCode, data);
        } else if (requestCode == 8210) {
            getContext().unbindService(cameraConnection);
        } else if (requestCode == 125 && resultCode == Activity.RESULT_OK && signFile != null) {
            controller.saveSignature(signFile, data.getStringExtra("KEY_DECLINE_REASON"));
        }
    }
}
