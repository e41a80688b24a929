/*
 * Relays ActionPayload events from the default EventBus to one conversation listener. start
 * creates the single router on first use and registers it, and stop unregisters it. setListener
 * swaps the listener, which is held only weakly, so the screen behind it can be collected. Each
 * event from a MEET request is dropped, and the others are dispatched by type to the matching
 * listener method when a listener is still reachable. Type 121 is handled without a listener: the
 * router copies the selected files itself through a PublicLinkInteractorImpl.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.interactor.PublicLinkInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

/**
 * Forwards conversation events from the event bus to the current listener.
 */
public class ConversationEventRouter {
    private static final String TAG = "ConversationEventRouter";

    /**
     * Created lazily by start and kept after stop, so a later start re-registers the same object.
     */
    private static ConversationEventRouter instance;
    /**
     * Static and independent of registration: it survives stop. Once the listener is collected,
     * every dispatch below becomes a silent no-op.
     */
    private static WeakReference<ConversationEventListener> listenerRef;

    private ConversationEventRouter() {
    }

    /**
     * Does nothing if start was never called.
     */
    public static void stop() {
        if (instance != null) {
            instance.unregister2();
        }
    }

    public static ConversationEventListener getListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    private void register2() {
        Log.d(TAG, "register()");
        // Checking first keeps repeated start calls from registering this object twice, which
        // EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    public static void setListener(ConversationEventListener listener) {
        // Each call wraps the argument in a fresh weak reference; passing null makes getListener
        // return null.
        listenerRef = new WeakReference<>(listener);
    }

    public static void start() {
        if (instance == null) {
            instance = new ConversationEventRouter();
        }

        instance.register2();
    }

    private void unregister2() {
        Log.d(TAG, "unregister()");
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(ActionPayload actionPayload) {
        Bundle bundle = actionPayload.getExtras();
        // This check covers every type, so no MEET-originated payload reaches the switch.
        if (bundle != null && "MEET".equals(bundle.getString("REQUEST_FROM"))) {
            return; // ignore
        }
        int type = actionPayload.getType();
        ConversationEventListener listener;
        switch (type) {
            case 217:
                // The target is turned into a string and parsed. A Long 42 becomes "42" and then
                // 42, while a null target becomes "null" and is only logged.
                if (listenerRef == null || bundle == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                try {
                    listener.openItem(bundle.getString("kind"), Long.parseLong(String.valueOf(actionPayload.getTarget())),
                            bundle.getString("binder_id"));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "open item: bad sequence {}", actionPayload.getTarget());
                }
                break;
            case 165:
                // Each listener case follows this pattern: a missing reference or a collected
                // listener drops the event without a log.
                if (listenerRef == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                listener.onMeetingEvent(actionPayload);
                break;
            case 128:
                if (listenerRef == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                listener.onEventType128(actionPayload);
                break;
            case 129:
                if (listenerRef == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                listener.onEventType129(actionPayload);
                break;
            case 132:
                if (listenerRef == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                listener.onEventType132(actionPayload);
                break;
            case 136:
                if (listenerRef == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                listener.onEventType136(actionPayload);
                break;
            case 145:
                if (listenerRef == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                listener.onEventType145(actionPayload);
                break;
            case 162:
                if (listenerRef == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                listener.onEventType162(actionPayload);
                break;
            case 123:
                // Besides the MEET check, type 123 also drops payloads that have no extras.
                if (actionPayload.getExtras() == null || "MEET".equals(actionPayload.getExtras().getString
                        ("REQUEST_FROM"))) {
                    break;
                }
                if (listenerRef == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                listener.onEventType123(actionPayload);
                break;
            case 121: // Event ID of import pages from binder
                // Unchecked casts: the target must be a list of FileItem, and the data a Bundle
                // holding binder_id, BinderFolderVO and sourceBoardId.
                List<FileItem> selectedFiles = (List<FileItem>) actionPayload.getTarget();
                String binderId = ((Bundle) actionPayload.getData()).getString("binder_id", null);

                if (selectedFiles == null || binderId == null) {
                    Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                    break;
                }

                List<BinderFile> files = new ArrayList<>();
                for (FileItem fileItem : selectedFiles) {
                    // Every selected item's entity must be a BinderFile, or the cast throws.
                    files.add((BinderFile) fileItem.getEntity());
                }

                final SignatureInteractor2 interactor = new PublicLinkInteractorImpl();
                Board board = new Board();
                // The board passed to init carries only binder_id as its object id.
                board.setObjectId(binderId);

                final BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(
                        ((Bundle) actionPayload.getData()).getParcelable("BinderFolderVO"));
                // A missing BinderFolderVO yields a null folder, which is passed to copyFiles as
                // is.
                final BinderFolder folder = folderVO != null ?
                        folderVO.toBinderFolder() : null;
                final String sourceBoardId = ((Bundle) actionPayload.getData()).getString
                        ("sourceBoardId", null);
                // The feature flag decides the suppress-feed argument of copyFiles.
                boolean isEnableSuppressFeed = FeatureFlags.getInstance()
                        .isEnabled(R.bool.enable_suppress_feed_for_copy_file);

                interactor.init(board, null, null);

                // Names come from the extras' arg_file_list, so this case needs non-null extras.
                // Both callback paths call cleanup, releasing the interactor once the copy ends
                // either way.
                interactor.copyFiles(files, sourceBoardId,
                        folder, EntityNames.getNames(files, actionPayload.getExtras().getStringArrayList(
                                "arg_file_list")), isEnableSuppressFeed, false,
                        new ResultCallback<List<BinderFile>>() {
                            @Override
                            public void onCompleted(List<BinderFile> result) {
                                if (interactor != null) {
                                    interactor.cleanup();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode,
                                        errorMsg);
                                if (interactor != null) {
                                    interactor.cleanup();
                                }
                            }
                        });

                break;

            case 198: {
                // Types 198 and 183 follow the same listener pattern.
                if (listenerRef == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                listener.onEventType198(actionPayload);
                break;
            }
            case 183: {
                if (listenerRef == null) break;
                listener = listenerRef.get();
                if (listener == null) break;
                listener.onEventType183(actionPayload);
                break;
            }
            default:
                // Unknown types are ignored.
                break;
        }
    }
}
