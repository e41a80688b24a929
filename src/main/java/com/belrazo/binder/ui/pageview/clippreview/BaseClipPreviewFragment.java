/*
 * Builds the preview screen for a freshly recorded video clip. It reads the clip path, duration
 * and name, plus an optional chat and folder, from the fragment arguments. Once the view exists,
 * it pulls duration, dimensions and a still frame from the video file, saves a background image
 * and a thumbnail next to it, and shows the thumbnail with a duration and size line. A presenter
 * is created only when a chat entity arrived; it is attached after binding, detached in
 * onDestroyView, cleaned up in onDestroy, and calls back here to open the uploaded file, show
 * errors or dismiss. Back and discard both delete the recorded file, and play hands the file URI
 * to a video player.
 */
package com.belrazo.binder.ui.pageview.clippreview;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.media.MediaPickResult;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.FilePathUtils;
import com.belrazo.binder.ui.util.ImageUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ClipVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import org.apache.commons.io.FileUtils;
import org.parceler.Parcels;

import java.io.File;
import java.io.IOException;

/**
 * create video clips preview screen layout
 */
public abstract class BaseClipPreviewFragment extends BaseFragment
        implements ClipPreviewView, ActionBarProvider, View.OnClickListener, BaseActivity.ItemChangeListener {

    private static final String TAG = BaseClipPreviewFragment.class.getSimpleName();
    /**
     * Stays null unless readArguments found a chat entity, so every use is null-checked;
     * subclasses use it to start the upload.
     */
    protected ClipPreviewPresenter presenter;
    private ImageView thumbnailView;
    private TextView infoView;
    private Button shareButton;
    private Button discardButton;
    /* variable needs when open UserChat record */
    private Board chat = null;
    /**
     * Built fresh in readArguments, then filled with metadata and generated image paths by
     * extractClipMetadata before the presenter sends it.
     */
    protected ClipVO clip;
    /* variable needs when open BinderFolder record */
    protected BinderFolder folder = null;

    /**
     * Looked up by the chat's board id and only asked for its chat config; stays null when nothing
     * is registered under that id.
     */
    private ChatControllerImpl chatController;

    /**
     * Fills duration, width, height, background path and thumbnail path on the given clip from its
     * video file. It returns early, leaving the clip untouched, when the path is empty or the file
     * is missing. A failed duration parse keeps the duration read from the arguments. Any other
     * exception is logged, and fields already set stay as they are.
     */
    private void extractClipMetadata(ClipVO clip) {
        if (TextUtils.isEmpty(clip.getPath())) {
            return;
        }

        File file = new File(clip.getPath());
        if (!file.exists()) {
            return;
        }
        // Generated images are written into the same folder as the video.
        File parentFolder = file.getParentFile();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(clip.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try {
                long milliSecond = Long.parseLong(duration);
                clip.setDuration(milliSecond);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Asks for the frame at 500,000 microseconds (half a second), then at -500,000, then
            // the retriever's default frame; size and images are only written when one of these
            // yields a bitmap.
            Bitmap bitmap = retriever.getFrameAtTime(500 * 1000);
            if (bitmap == null) {
                bitmap = retriever.getFrameAtTime(-500 * 1000);
                if (bitmap == null) {
                    bitmap = retriever.getFrameAtTime();
                }
            }
            if (bitmap != null) {
                // Missing or unparseable metadata throws NumberFormatException (parseInt of null
                // included), so width and height each fall back to 1024 and the scaling below
                // always gets numbers.
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                try {
                    clip.setWidth(Integer.parseInt(width));
                } catch (NumberFormatException e) {
                    clip.setWidth(1024);
                }
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                try {
                    clip.setHeight(Integer.parseInt(height));
                } catch (NumberFormatException e) {
                    clip.setHeight(1024);
                }

                // save background
                String baseName = String.valueOf(System.currentTimeMillis());
                // Both images share one millisecond timestamp prefix, so the background and
                // thumbnail from one extraction are named as a pair.
                file = new File(parentFolder, baseName + "background.jpg");
                // do resize
                int[] size = MediaPickResult.getScaledSize(clip.getWidth(), clip.getHeight(), 1024, 1024);
                clip.setBackgroundPath(ImageUtils.saveBitmap(bitmap, file, size[0], size[1], 85));
                // save thumbnail
                file = new File(file.getParentFile(), baseName + "thumbnail.jpg");
                // do resize
                size = MediaPickResult.getScaledSize(clip.getWidth(), clip.getHeight(), 380, 336);
                // The thumbnail comes from the same frame, scaled inside a smaller 380 by 336
                // bound, and goes into the same folder as the background.
                clip.setThumbnailPath(ImageUtils.saveBitmap(bitmap, file, size[0], size[1], 90));
            }
        } catch (Exception e) {
            Log.e(TAG, "createRecord()", e);
        } finally {
            // Release runs whether extraction succeeded or threw; a failed release is only logged.
            try { retriever.release(); } catch (IOException e) { Log.w(TAG, "createRecord: release failed", e); }
        }
    }

    /**
     * Removes only the recorded video from disk; the generated background and thumbnail are left.
     * A failed delete is printed and ignored.
     */
    private void deleteClip() {
        if (clip != null && !TextUtils.isEmpty(clip.getPath())) {
            Log.i(TAG, "deleting clip: {}", clip.getPath());
            try {
                FileUtils.forceDelete(new File(clip.getPath()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds clip from the arguments, defaulting to 0 and empty strings, and unwraps
     * Parceler-wrapped chat and folder entities. Of the chat entity only its object id is kept, in
     * a new Board.
     */
    private void readArguments() {
        clip = new ClipVO();
        Bundle arguments = super.getArguments();
        if (arguments != null) {
            clip.setDuration(arguments.getLong("duration", 0));
            clip.setName(arguments.getString("recordName", ""));
            clip.setPath(arguments.getString("path", ""));

            // get chat entity from arguments
            Parcelable parcelable = arguments.getParcelable("entity");
            Object object = Parcels.unwrap(parcelable);
            // instanceof is false for null, so a missing entity leaves chat null and no presenter
            // is created.
            if (object instanceof EntityVO) {
                chat = new Board();
                chat.setObjectId(((EntityVO) object).getObjectId());
            }

            // get folder entity from arguments
            parcelable = arguments.getParcelable("folder");
            object = Parcels.unwrap(parcelable);
            if (object != null && object instanceof BinderFolderVO) {
                folder = ((BinderFolderVO) object).toBinderFolder();
            }
        }
        // if the chat exists, create the presenter for it
        if (chat != null) {
            // The presenter exists only with a chat, so without one, sharing does nothing.
            presenter = new ClipPreviewPresenterImpl();
            presenter.initialize(chat);
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(chat.getUserBoard().getId(), "ChatController");
            if (chatController != null) {
                chatController.getChatConfig();
            }
        }
    }

    private void loadClip() {
        // Extraction runs synchronously on the calling thread, here the one delivering
        // onViewCreated, so file reads and image writes finish before binding.
        extractClipMetadata(clip);
        bindClipInfo();
    }

    /**
     * Shows the thumbnail and a line joining the formatted duration and the file size from Commons
     * IO; for example, a 3,500,000-byte file shows as "3 MB". A missing file shows size "0".
     */
    private void bindClipInfo() {
        if (clip == null || super.isDetached()) {
            return;
        }
        // Drawable.createFromPath returns null for a null path, which leaves the view with no
        // image when no thumbnail was saved.
        thumbnailView.setImageDrawable(Drawable.createFromPath(clip.getThumbnailPath()));
        String size = null;
        if (!TextUtils.isEmpty(clip.getPath())) {
            File recordFile = new File(clip.getPath());
            if (recordFile.exists()) {
                size = FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(recordFile));
            }
        }
        if (TextUtils.isEmpty(size)) {
            size = "0";
        }
        infoView.setText(String.format("%s | %s", AppUtils.formatDuration(clip.getDuration()), size));
    }

    @Override
    public boolean onBackPressed() {
        // Backing out deletes the recorded file before false is returned to the host.
        deleteClip();
        return false;
    }

    @Override
    public void openFile(BinderFile file) {
        // The uploaded file can only be opened within a chat; without one, or with a null file,
        // the call is ignored.
        if (chat != null && file != null) {
            ActivityNavigator.openFile(this.getActivity(), chat, file, true);
        }
    }

    @Override
    public void showError(int errCode, String errMessage) {
        AppUtils.showFileErrorDialog(getContext(), errCode, errMessage);
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isResume) {
        // Wraps configureActionBar so subclasses can change the bar by overriding one method;
        // isResume is not used here.
        ActionBarConfig config = new ActionBarConfig() {

            @Override
            public void configure(ActionBarView actionBarView) {
                configureActionBar(actionBarView);
            }
        };
        return config;
    }

    protected void configureActionBar(ActionBarView actionBarView) {
        // Resets the bar before setting the title so no earlier configuration carries over.
        actionBarView.reset();
        actionBarView.setTitle(R.string.Preview);
    }

    @Override
    public void dismiss() {
        // Closes the whole hosting activity, not just this fragment.
        UiUtils.finishActivity(getActivity());
    }

    //
    // implement, View.OnClickListener
    //
    @Override
    public void onClick(View view) {
        // Discard deletes the file and closes the screen; play opens the file URI with the
        // application context. The share button is registered here but only subclasses handle it.
        int id = view.getId();
        if (id == R.id.clip_discard_button) {
            deleteClip();
            dismiss();
        } else if (id == R.id.image_play) {
            // play the clip file
            if (!TextUtils.isEmpty(clip.getPath())) {
                UiUtils.playVideo(BinderAppManager.getAppContext(),
                        FilePathUtils.getFileUri(BinderAppManager.getAppContext(), new File(clip.getPath())));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before the view exists, because onViewCreated needs clip and
        // presenter.
        readArguments();
        String message = null;
        if (getArguments() != null) {
            message = getArguments().getString("message");
        }
        // An optional "message" argument is shown in an alert with an OK button when the fragment
        // is created.
        if (message != null && !message.isEmpty()) {
            CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(getActivity());
            builder.setMessage(message);
            builder.setPositiveButton(R.string.OK, this);
            this.showDialog(builder.create(), "dialog_message");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_clip_preview, container, false);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after cleanup so later lifecycle calls skip the presenter.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Detaching before the base tears down the view makes late presenter callbacks find a
            // null view and do nothing.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        thumbnailView = (ImageView) view.findViewById(R.id.iv_thumbnail);
        infoView = (TextView) view.findViewById(R.id.tv_info);

        View playView = view.findViewById(R.id.image_play);
        playView.setOnClickListener(this);

        shareButton = (Button) view.findViewById(R.id.clip_share_button);
        shareButton.setOnClickListener(this);

        discardButton = (Button) view.findViewById(R.id.clip_discard_button);
        discardButton.setOnClickListener(this);
        // The clip is populated and shown before the presenter is attached.
        loadClip();
        if (presenter != null) {
            presenter.attachView(this);
        }
    }
}
