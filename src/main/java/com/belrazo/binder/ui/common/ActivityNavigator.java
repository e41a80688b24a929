/*
 * Starts the app's screens from any Context by building Intents or argument bundles and handing
 * them to the target activity. A static table maps integer panel types to activity classes.
 * getActivityClass reads that table and registerActivityClass can add or replace entries, so
 * fragment-hosting screens find their container through key 8. Every page-view launcher except the
 * clip one runs through startActivityWith2FACheck, which hands the launch to a two-factor listener
 * registered for the binder when there is one. Flow navigation picks a detail fragment from the
 * flow's base object type, then opens a page view, notifies a meet listener, or starts a container
 * activity.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.call.uc.IncomingCallActivity;
import com.belrazo.binder.ui.files.FileListAdapter;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.flow.file2.BinderFileFragment;
import com.belrazo.binder.ui.flow.file.FileDetailsFragment;
import com.belrazo.binder.ui.flow.general.GeneralFlowFragment;
import com.belrazo.binder.ui.flow.todo.TodoDetailFragment2;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailFragment;
import com.belrazo.binder.ui.imagepicker.MultiImagePickerActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.AbstractRingActivity;
import com.belrazo.binder.ui.meet.ring.MeetRingActivity;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.binder.ui.meet.waitingroom.WaitingRoomFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.todo.TodoDetailActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.MeetBinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.parceler.Parcels;

/**
 * <p>
 * Navigation helpers for starting the app's activities.
 */
public class ActivityNavigator {

	/**
	 * Launches a screen with the given parameters.
	 */
	public interface Launcher {
		/**
		 * Receives the caller's context and the argument bundle to start a screen with;
		 * startFlowNavigation hands a bundle holding the flow's BinderFlowVO to the app UI
		 * handler's launch method.
		 */
		void launch(Context context, Bundle params);
	}

	private static final String logTag = ActivityNavigator.class.getSimpleName();

	/**
	 * Shared, mutable table from panel type to activity class, read by getActivityClass. Nothing
	 * synchronizes it, so registerActivityClass and lookups from different threads are not
	 * coordinated by this class.
	 */
	private static SparseArray<Class> activityClasses = new SparseArray<Class>();
	static {
		// Filled once when the class loads; registerActivityClass can later overwrite any of these
		// keys, and every lookup after that returns the new class.
		activityClasses.put(2, MXFileBrowserActivity.class);
		activityClasses.put(4, LiveMeetActivity.class);
		activityClasses.put(5, MeetRingActivity.class);
		activityClasses.put(6, MultiImagePickerActivity.class);
		activityClasses.put(7, PagerActivity.class);
		activityClasses.put(8, MXStackActivity.class);
		activityClasses.put(9, WebClipActivity.class);
		activityClasses.put(10, WebNoteActivity.class);
		activityClasses.put(17, IncomingCallActivity.class);
		activityClasses.put(18, TodoDetailActivity.class);
	}

	/**
	 * Drops the request with only a warning while a meet is running or already ringing, so a
	 * second incoming call never stacks a new screen over the first. A null context is also a
	 * silent no-op.
	 */
	public static void navigateToIncomingCall(Context context, Call call, Bundle params) {
		if (LiveMeetManager.isMeetInProgress() || LiveMeetManager.isAlreadyRinging()) {
			Log.w(logTag, "navigateToIncomingCall: meet existing");
			return;
		}
		Log.i(logTag, "navigateToIncomingCall");
		if (context != null) {
			Intent intent = IncomingCallActivity.createIntent(context, call);
			// putExtras runs after createIntent, so any key in params with the same name replaces
			// the extra createIntent set.
			if (params != null)
				intent.putExtras(params);
			context.startActivity(intent);
		}
	}

	public static void navigateToLiveMeet(Context context, Bundle params) {
		// In the waiting-room branch params is not used; the stack activity (panel type 8) hosts
		// WaitingRoomFragment with only the current meet binder, copied into a BinderObjectVO.
		if (context != null && LiveMeetManager.isWaitingToBeLetIn()) {
			// The host has not let the user in yet: the waiting room shows (as for a ring) until they do.
			BinderObjectVO binderObjectVO = new BinderObjectVO();
			binderObjectVO.copyFrom(LiveMeetManager.getInstance().getBinder());
			Bundle bundle = new Bundle();
			bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
			UiUtils.startFragment(context, getActivityClass(8), WaitingRoomFragment.class.getName(), bundle);
		} else if (context != null) {
			// Only reached when the user is not waiting to be let in; the third createIntent
			// argument is 2 here, 1 in navigateToLiveMeetWithCall and 0 in navigateToMeet.
			context.startActivity(LiveMeetActivity.createIntent(context, params, 2));
		}
	}

	public static void navigateToLiveMeetWithCall(Context context, Call call, Bundle params) {
		if (context != null) {
			Intent intent = LiveMeetActivity.createIntent(context, params, 1);
			if (call != null) {
				// The same "call_item" key carries a Call here and a Meet in navigateToMeet, so
				// the receiving activity gets one or the other depending on the entry point.
				intent.putExtra("call_item", call);
			}
			context.startActivity(intent);
		}
	}

    public static void navigateToPageView2(Context context, Board board, EntityBase openedEntity) {
        navigateToPageViewWithSort(context, board, openedEntity, null, null);
    }

    public static void navigateToPageViewWithSort(Context context, Board board, EntityBase openedEntity,
                                                  FileListAdapter.SortField sortFiled, FileListAdapter.SortOrder sortOrder) {
        Log.i(logTag, "navigateToPageView()");
        // instanceof is false for null, so a null entity is rejected here with the same warning as
        // a wrong type.
        if (!(openedEntity instanceof Page)
                && !(openedEntity instanceof BinderFile)) {
            Log.w(logTag, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createViewIntent(context, board, openedEntity);
            // Sort extras follow three cases: no field gives sortType -1 and no sortOrdering; a
            // field without an order gives its value with sortOrdering 0; a field and an order
            // give both values. For example, a null field yields only sortType = -1.
            if (sortFiled != null) {
                intent.putExtra("sortType", sortFiled.getValue());
                if (sortOrder != null) {
                    intent.putExtra("sortOrdering", sortOrder.getValue());
                } else {
                    intent.putExtra("sortOrdering", 0);
                }
            } else {
                intent.putExtra("sortType", -1);
            }

            // board is dereferenced here, so once the entity check passes and the context is
            // non-null, a null board throws instead of returning quietly.
            startActivityWith2FACheck(context, board.getObjectId(), intent);
        }
    }

    /**
     * Opens the page view and optionally asks it to refresh.
     */
    public static void navigateToPageViewRefresh(Context context, Board board, EntityBase openedEntity, boolean refresh) {
        Log.i(logTag, "navigateToPageView()");
        if (!(openedEntity instanceof Page)
                && !(openedEntity instanceof BinderFile)) {
            Log.w(logTag, "openedPage need instanceof BinderPage or BinderFile");
            return;
        }
        if (context != null) {
            Intent intent = PagerActivity.createViewIntent(context, board, openedEntity);
            // Without refresh the intent carries neither the refresh extra nor the flags, so a new
            // page view starts as usual.
            if (refresh)
                intent.putExtra("@pageview_refresh@", true);
            // With it, the page view open under the caller (the screens above it closed) takes the intent.
            if (refresh) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityWith2FACheck(context, board.getObjectId(), intent);
        }
    }

    /**
     * Opens a file of the board in the page view; with refresh, a page view already open shows it.
     */
    public static void openFile(Context context, Board board, EntityBase file, boolean refresh) {
        navigateToPageViewRefresh(context, board, file, refresh);
    }

	/**
	 * Passes a null account, so the busy-meet check in navigateToRingWithAccount always applies to
	 * this entry point.
	 */
	public static void navigateToRing(Context context, EntityBase binderObject, RingCallManager.CallType callType, boolean autoAccept) {
		navigateToRingWithAccount(context, binderObject, null, callType, autoAccept, false);
	}

	public static void navigateToRingWithAccount(Context context, EntityBase binderObject, String accountId, RingCallManager.CallType callType, boolean autoAccept, boolean isFromNormalMIA) {
		// Only a UserBinder or a MeetBinderObject can supply a meet id; any other type, or null,
		// gets a null id and ends at the check below without a screen.
		String meetId = null;
		if (binderObject instanceof UserBinder) {
			meetId = ((UserBinder) binderObject).getMeetSessionKey();
		} else if (binderObject instanceof MeetBinderObject) {
			meetId = ((MeetBinderObject) binderObject).getSessionKey();
		}
		if (meetId == null) {
			Log.w(logTag, "navigateToRing: invalid meet object!");
			return;
		}

		// The busy check only runs when no account id is given. With an account id the ring screen
		// starts even during a meet. Without one, the running meet is told about the call through
		// checkReceivedCall instead.
		if (TextUtils.isEmpty(accountId) && (LiveMeetManager.isMeetInProgress() || LiveMeetManager.isAlreadyRinging())) {
			Log.w(logTag, "navigateToRing: meet existing");
			LiveMeetManager.checkReceivedCall(meetId);
			return;
		}

		Log.i(logTag, "navigateToRing: accountId={}, type={}, autoAccept={}, isFromNormalMIA={}", accountId, callType, autoAccept, isFromNormalMIA);

		if (context != null) {
			Intent intent = AbstractRingActivity.createIntent(context, accountId);
			// setFlags replaces every flag createIntent may have set with FLAG_ACTIVITY_NEW_TASK
			// alone; the new task is what lets this start from a non-activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The VO extra key matches the object type that produced the meet id above, so the
			// ring screen gets exactly one of "UserBinderVO" or "MeetBinderObjectVO".
			if (binderObject instanceof UserBinder) {
				UserBinderVO vo = new UserBinderVO();
				vo.copyFrom((UserBinder) binderObject);
				intent.putExtra("UserBinderVO", Parcels.wrap(vo));
			} else if (binderObject instanceof MeetBinderObject) {
				intent.putExtra("MeetBinderObjectVO", Parcels.wrap(MeetBinderObjectVO.copyFrom((MeetBinderObject) binderObject)));
			}
			// The account id goes both to createIntent and, when non-empty, to the "account_id"
			// extra; an empty string is left out just like null.
			if (!TextUtils.isEmpty(accountId)) {
				intent.putExtra("account_id", accountId);
			}
			intent.putExtra("ring_type", callType);
			intent.putExtra("auto_accept", autoAccept);
			intent.putExtra("fromNormalMIA", isFromNormalMIA);
			context.startActivity(intent);
		}
	}

	public static void navigateToSignAtFile2(Context context, Board board, SignatureFile signatureFile, boolean callFromAnnotationSDK) {
		Log.i(logTag, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}", context, board, signatureFile, callFromAnnotationSDK);
		if (context != null) {
			// The three signature launchers differ only in SignMode (SIGN here, VIEW and PREPARING
			// below) and in the comment flag and extra bundle passed on.
			Intent intent = PagerActivity.createSignIntent(context, board, signatureFile, PagerActivity.SignMode.SIGN, callFromAnnotationSDK, false, null);
			startActivityWith2FACheck(context, board.getObjectId(), intent);
		}
	}

	/**
	 * Unlike the other navigators this one has no null-context guard: a null context fails on
	 * startActivity, and a null fragmentClazz fails on getName.
	 */
	public static void navigateToFullscreenFragment(Context context, Class<? extends Fragment> fragmentClazz, Bundle bundleFragmentArgs) {
		Intent intent = new Intent(context, getActivityClass(8));
		intent.putExtra("force_fullscreen", true);

		String clazz = fragmentClazz.getName();
		if (!TextUtils.isEmpty(clazz)) {
			// The container reads its fragment class and arguments from the same two keys
			// startFlowNavigation uses for flow details.
			intent.putExtra("primary_fragment_clazz", clazz);
		}
		if (bundleFragmentArgs != null) {
			intent.putExtra("primary_fragment_args", bundleFragmentArgs);
		}
		// An Application context has no activity task to join, so Android requires
		// FLAG_ACTIVITY_NEW_TASK for a start from it; an Activity context keeps the caller's task.
		if (context instanceof Application) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void navigateToViewSignatureFile(Context context, Board board, SignatureFile signatureFile, boolean callFromAnnotationSDK) {
		navigateToViewSignatureFileWithOptions(context, board, signatureFile, callFromAnnotationSDK, false, null);
	}

	/**
	 * Same as navigateToViewSignatureFile: VIEW mode, comments not auto-enabled, no extra bundle.
	 */
	public static void openSignatureFile(Context context, Board board, SignatureFile signatureFile,
			boolean callFromAnnotationSDK) {
		navigateToViewSignatureFile(context, board, signatureFile, callFromAnnotationSDK);
	}

	/**
	 * startFlowNavigation uses this with showComment true and the caller's flow bundle to open
	 * type-50 flows.
	 */
	public static void navigateToViewSignatureFileWithOptions(Context context, Board board, SignatureFile signatureFile, boolean callFromAnnotationSDK, boolean showComment, Bundle bundle) {
		Log.i(logTag, "navigateToSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}, autoEnableComment = {}", context, board, signatureFile, callFromAnnotationSDK, showComment);
		if (context != null) {
			Intent intent = PagerActivity.createSignIntent(context, board, signatureFile, PagerActivity.SignMode.VIEW, callFromAnnotationSDK, showComment, bundle);
			startActivityWith2FACheck(context, board.getObjectId(), intent);
		}
	}

	/**
	 * Overwrites any existing class for the panel type, built-in ones included, and affects every
	 * later getActivityClass call.
	 */
	public static void registerActivityClass(int panelType, Class clazz) {
		activityClasses.put(panelType, clazz);
	}

	public static void navigateToLiveMeetByType(Context context, Bundle params, int type) {
		if (context != null) {
			// The three by-type variants differ only in the last argument to
			// createIntentWithFloatingOrientation: 0 here, 2 and 1 in the two below.
			context.startActivity(LiveMeetActivity.createIntentWithFloatingOrientation(context, params, type, 0));
		}
	}

	public static void navigateToLiveMeetByTypeWithFlag2(Context context, Bundle params, int type) {
		if (context != null) {
			context.startActivity(LiveMeetActivity.createIntentWithFloatingOrientation(context, params, type, 2));
		}
	}

	public static void navigateToLiveMeetByTypeWithFlag1(Context context, Bundle params, int type) {
		if (context != null) {
			context.startActivity(LiveMeetActivity.createIntentWithFloatingOrientation(context, params, type, 1));
		}
	}

	/**
	 * Looks up the ChatControllerImpl stored for this binder id under "ChatController". If it has
	 * a two-factor listener, the listener decides whether the intent starts; otherwise it starts
	 * at once. On the listener path, onError only logs, so a failed check opens nothing.
	 */
	private static void startActivityWith2FACheck(Context context, String binderId, Intent intent) {
		Log.i(logTag, "check2FA() called with: context = {}, binderId = {}, intent = {}", context, binderId, intent);
		ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderId, "ChatController");
		if (chatController != null && chatController.get2FAActionListener() != null) {
			// The listener gets the activity's root content view when the context is an Activity,
			// and null for any other context, for example an Application.
			chatController.get2FAActionListener().onAction(context != null && context instanceof Activity ? ((Activity) context).findViewById(android.R.id.content) : null, new ApiCallback<Boolean>() {
				@Override
				public void onCompleted(Boolean result) {
					Log.i(logTag, "check2FA: onCompleted() called with: result = {}", result);
					// The launch happens only when the listener reports true; false leaves the
					// caller where it is.
					if (result) {
						context.startActivity(intent);
					}
				}

				@Override
				public void onError(int errorCode, String errorMsg) {
					Log.e(logTag, "check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
				}
			});
		} else {
			Log.i(logTag, "check2FA: No 2FA required");
			// This path has no null check, so the callers' context guards are what keep a null
			// context away from startActivity.
			context.startActivity(intent);
		}
	}

	public static void navigateToLiveMeetTask() {
		// Uses the application context, so NEW_TASK is required. CLEAR_TOP, when a
		// LiveMeetActivity already exists in the target task, removes the activities above it, and
		// the intent carries no extras.
		Context context = BinderAppManager.getAppContext();
		Intent intent = new Intent(context, LiveMeetActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		BinderAppManager.getAppContext().startActivity(intent);
	}

	public static void exitApp(Context context) {
		ExitActivity.finishApp(context);
	}

	/**
	 * Throws instead of returning null. For example getActivityClass(3) throws "Class not found
	 * for #3" unless something registered key 3, because the static block never fills it.
	 */
	public static Class getActivityClass(int panelType) {
		Class clazz = activityClasses.get(panelType);
		if (clazz == null) {
			throw new IllegalArgumentException(String.format("Class not found for #%d", panelType));
		}
		return clazz;
	}

	public static void navigateToAnnotationAtPageView2(Context context, Board board, EntityBase openedEntity, boolean callFromAnnotationSDK) {
		Log.i(logTag, "navigateToAnnotationAtPageView()");
		if (!(openedEntity instanceof Page) && !(openedEntity instanceof BinderFile)) {
			Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
			return;
		}

		if (context != null) {
			// Same entity check and 2FA path as the plain page view; only the PagerActivity intent
			// factory differs.
			Intent intent = PagerActivity.createAnnotationIntent(context, board, openedEntity, callFromAnnotationSDK);
			startActivityWith2FACheck(context, board.getObjectId(), intent);
		}
	}

	public static void navigateToAttachmentsInFlowPageView(Context context, Board board, BinderFlow flow, EntityBase openedAttachment) {
		Log.i(logTag, "navigateToAttachmentsPageView()");
		if (!(openedAttachment instanceof Page) && !(openedAttachment instanceof BinderFile)) {
			Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
			return;
		}

		if (context != null) {
			// The flow opened with the attachment is passed to createFlowIntent; the attachment
			// must be a Page or BinderFile or nothing opens.
			Intent intent = PagerActivity.createFlowIntent(context, board, flow, openedAttachment);
			startActivityWith2FACheck(context, board.getObjectId(), intent);
		}
	}

    public static void navigateToAttachmentsPageView2(Context context, Board board, TodoItem2 todoItem2, EntityBase openedAttachment) {
        Log.i(logTag, "navigateToAttachmentsPageView()");
        if (!(openedAttachment instanceof Page) && !(openedAttachment instanceof BinderFile)) {
            Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createTodoIntent(context, board, todoItem2, openedAttachment);
            startActivityWith2FACheck(context, board.getObjectId(), intent);
        }
    }

    public static void navigateToMandatoryReadPageView(Context context, Board binder, WorkflowTask task, EntityBase openedAttachment,
                                                       MandatoryReadAttachmentVO vo, boolean hasReadLog, boolean annoatate, boolean downloadable) {
        Log.i(logTag, "navigateToAttachmentsPageView()");
        if (!(openedAttachment instanceof Page) && !(openedAttachment instanceof BinderFile)) {
            Log.w(logTag, "navigateToAttachmentsPageView: the openedAttachment is invalid!");
            return;
        }

        if (context != null) {
            // The read-log, annotate and download flags and the mandatory-read VO are all passed
            // straight to createTransactionIntent, and the binder id keys the 2FA lookup.
            Intent intent = PagerActivity.createTransactionIntent(context, binder, task, openedAttachment, vo, hasReadLog, annoatate, downloadable);
            startActivityWith2FACheck(context, binder.getObjectId(), intent);
        }
    }

    public static void navigateToMeet(Context context, Meet meet, Bundle params) {
		if (context != null) {
			Intent intent = LiveMeetActivity.createIntent(context, params, 0);
			if (meet != null) {
				intent.putExtra("call_item", meet);
			}
			context.startActivity(intent);
		}
	}

	public static void navigateToAutoRecordingAtPageView2(Context context, Board board, EntityBase openedEntity) {
		Log.i(logTag, "navigateToAutoRecordingAtPageView()");
		if (!(openedEntity instanceof Page) && !(openedEntity instanceof BinderFile)) {
			Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
			return;
		}

		if (context != null) {
			Intent intent = PagerActivity.createRecordingIntent(context, board, openedEntity);
			startActivityWith2FACheck(context, board.getObjectId(), intent);
		}
	}

	/**
	 * The only page-view launcher here with no entity check and no 2FA step; it starts
	 * PagerActivity directly.
	 */
	public static void navigateToBinderClipAtPageView2(Context context, UserBinder targetBoard, BinderFolder startingFolder) {
		Log.i(logTag, "navigateToBinderClipAtPageView()");
		if (context != null) {
			context.startActivity(PagerActivity.createClipIntent(context, targetBoard, startingFolder));
		}
	}

    public static void navigateToCommentAtPageView2(Context context, Board board, BinderFolder folder, EntityBase entity) {
        navigateToCommentAtPageViewWithBundle(context, board, folder, entity, null);
    }

    /**
     * Entry point for type-20 and type-70 flows from startFlowNavigation, which passes its
     * caller's bundle through to createCommentIntent.
     */
    public static void navigateToCommentAtPageViewWithBundle(Context context, Board board, BinderFolder folder, EntityBase entity, Bundle bundle) {
        Log.i(logTag, "navigateToCommentAtPageView()");
        if (!(entity instanceof Page) && !(entity instanceof BinderFile)) {
            Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
            return;
        }

        if (context != null) {
            Intent intent = PagerActivity.createCommentIntent(context, board, folder, entity, bundle);
            startActivityWith2FACheck(context, board.getObjectId(), intent);
        }
    }

    public static void navigateToContinuePrepareSignAtFile2(Context context, Board board, SignatureFile signatureFile, boolean callFromAnnotationSDK) {
        Log.i(logTag, "navigateToContinuePrepareSignAtFile() called with: context = {}, binderObject = {}, signatureFile = {}, callFromAnnotationSDK = {}", context, board, signatureFile, callFromAnnotationSDK);
        if (context != null) {
            Intent intent = PagerActivity.createSignIntent(context, board, signatureFile, PagerActivity.SignMode.PREPARING, callFromAnnotationSDK, false, null);
            startActivityWith2FACheck(context, board.getObjectId(), intent);
        }
    }

	public static void navigateToEditAtPageView2(Context context, Board objectDelegate, EntityBase openedEntity, boolean callFromAnnotationSDK) {
		Log.i(logTag, "navigateToEditAtPageView()");
		if (!(openedEntity instanceof Page)
				&& !(openedEntity instanceof BinderFile)) {
			Log.w(logTag, "entity need instanceof BinderPage or BinderFile");
			return;
		}

		if (context != null) {
			// The 2FA lookup uses objectDelegate's object id, so objectDelegate must be non-null
			// once the entity check passes.
			Intent intent = PagerActivity.createEditWebDocIntent(context, objectDelegate, openedEntity, callFromAnnotationSDK);
			startActivityWith2FACheck(context, objectDelegate.getObjectId(), intent);
		}
	}

	/**
	 * Only a feed of type 102 adds a BinderFeedVO; any other type sends just the keyboard flag.
	 * Special types are always checked, so a file or signature flow opens its page view.
	 */
	public static void navigateToFlowDetailWithFeed(Context context, Feed feed, boolean showKeyboard) {
		Bundle bundle = new Bundle();
		BinderFlow flow = feed.getFlow();
		if (feed.getType() == 102) {
			BinderFeedVO feedvo = new BinderFeedVO();
			feedvo.copyFrom(feed);
			bundle.putParcelable("BinderFeedVO", Parcels.wrap(feedvo));
		}
		bundle.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
		startFlowNavigation(context, flow, bundle, true);
	}

    public static void navigateToFlow(Context context, BinderFlow flow, Bundle bundle) {
        startFlowNavigation(context, flow, bundle, true);
    }

    /**
     * With checkSpecialType true, types 20 and 70 go to the comment page view and type 50 to the
     * signature viewer, and the method returns without starting a flow fragment. The switch below
     * then maps the remaining types to a fragment class. Type 60 is handed to the meet listener or
     * the app UI handler. Any other type opens the chosen fragment in the stack activity. The
     * caller's bundle is changed in place.
     */
    public static void startFlowNavigation(Context context, BinderFlow flow, Bundle bundle, boolean checkSpecialType) {
        Log.i(logTag, "navigateToFlow");
        if (flow == null) {
            Log.w(logTag, "navigateToFlow: no binder flow object!");
            return;
        }
        String clazz = null;
        String tag = AbsFlowDetailsFragment.TAG;
        int flowType = flow.getBaseObjectType();
        if (checkSpecialType) {
            if (flowType == 20 || flowType == 70) {
                Board board = new Board();
                board.setObjectId(flow.getBinderId());

                // Both the entity and the folder get the flow's binder id as their object id
                // before the page view opens, so the page view receives them with the binder id
                // set.
                EntityBase entity = flow.getEntity();
                BinderFile file = null;
                if (entity instanceof Page) {
                    file = ((Page) entity).getFile();
                } else if (entity instanceof BinderFile) {
                    file = (BinderFile) entity;
                }
                BinderFolder folder = null;
                if (file != null) {
                    folder = file.getFolder();
                    if (folder != null) folder.setObjectId(flow.getBinderId());
                }
                entity.setObjectId(flow.getBinderId());
                ActivityNavigator.navigateToCommentAtPageViewWithBundle(context, board, folder, entity, bundle);
                return;

            } else if (flowType == 50) {
                Board board = new Board();
                board.setObjectId(flow.getBinderId());

                EntityBase entity = flow.getEntity();
                entity.setObjectId(flow.getBinderId());
                // A type-50 flow whose entity is not a SignatureFile still returns here, so
                // nothing opens at all.
                if (entity instanceof SignatureFile) {
                    ActivityNavigator.navigateToViewSignatureFileWithOptions(context, board, (SignatureFile) entity, false, true, bundle);
                }
                return;
            }
        }

        // A type not listed, 60 and 90 for example, leaves clazz null. For 60 that is fine because
        // it is handled below. For 90 nothing starts unless the unsaved-flow override below sets a
        // class.
        switch (flowType) {
            case 0:
                clazz = GeneralFlowFragment.class.getName();
                tag = AbsFlowDetailsFragment.TAG;
                break;
            case 10:
                clazz = GeneralFlowFragment.class.getName();
                tag = AbsFlowDetailsFragment.TAG;
                break;
            case 20:
                clazz = BinderFileFragment.class.getName();
                tag = BinderFileFragment.TAG;
                break;
            case 30:
                clazz = GeneralFlowFragment.class.getName();
                tag = AbsFlowDetailsFragment.TAG;
                break;
            case 40:
                clazz = TodoDetailFragment2.class.getName();
                tag = TodoDetailFragment2.TAG4;
                break;
            case 50:
                clazz = GeneralFlowFragment.class.getName();
                tag = AbsFlowDetailsFragment.TAG;
                break;
            case 70:
                clazz = FileDetailsFragment.class.getName();
                tag = FileDetailsFragment.TAG;
                break;
            case 80:
                clazz = TransactionDetailFragment.class.getName();
                tag = TransactionDetailFragment.TAG;
                break;
        }

        // The flow is not saved in DB
        if (TextUtils.isEmpty(flow.getId()) && bundle != null && bundle.containsKey("x")) {
            clazz = GeneralFlowFragment.class.getName();
            tag = AbsFlowDetailsFragment.TAG;
        }

        BinderFlowVO flowvo = new BinderFlowVO();
        flowvo.copyFrom(flow);
        // A caller-supplied bundle is reused, so after this call it holds the BinderFlowVO and the
        // focus flag too.
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(flowvo));
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        // The meet listener is fetched with a null id under "MeetViewListener". It is only
        // notified when the entity is a UserBinder; otherwise the app UI handler, if set, gets the
        // context and the flow bundle.
        if (flowType == 60) {
            EntityBase entity = flow.getEntity();
            ActionListener meetViewListener = (ActionListener) ActionListenerManager.getInstance().getObject(null, "MeetViewListener");
            if (meetViewListener != null && entity instanceof UserBinder) {
                Log.i(logTag, "Show meet detail: notify callback");
                meetViewListener.onAction(null, new MeetImpl((UserBinder) entity));
            } else {
                if (BinderAppManager.getInstance().getAppUiHandler() != null) {
                    BinderAppManager.getInstance().getAppUiHandler().launch(context, bundle);
                }
            }
        } else if (clazz != null) {
            Intent intent = new Intent(context, getActivityClass(8));
            if (!TextUtils.isEmpty(clazz)) {
                intent.putExtra("primary_fragment_clazz", clazz);
            }
            if (bundle != null) {
                intent.putExtra("primary_fragment_args", bundle);
            }
            if (context instanceof Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (flowType == 20
                    || flowType == 70
                    || flowType == 30) {
                startActivityWith2FACheck(context, flow.getBinderId(), intent);
            } else {
                context.startActivity(intent);
            }
        }
    }

	public static void navigateToFlowWithKeyboard(Context context, BinderFlow flow, boolean showKeyboard) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
		startFlowNavigation(context, flow, bundle, true);
	}

    /**
     * Always passes false for the binder-name flag and leaves special-type handling to the
     * caller's choice.
     */
    public static void navigateToFlowWithOptions(Context context, BinderFlow flow, boolean showKeyboard, boolean checkSpecialType) {
        navigateToFlowWithBinderName(context, flow, showKeyboard, checkSpecialType, false);
    }

    /**
     * With checkSpecialType false, types 20, 50 and 70 skip the page-view redirects and open their
     * detail fragments in the stack activity. Types 20 and 70 then pass the 2FA check; type 50
     * starts without it.
     */
    public static void navigateToFlowWithBinderName(Context context, BinderFlow flow, boolean showKeyboard, boolean checkSpecialType, boolean showBinderName) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("arg_flow_detail_show_keyboard", showKeyboard);
        bundle.putBoolean("arg_flow_detail_show_binder_name", showBinderName);
        startFlowNavigation(context, flow, bundle, checkSpecialType);
    }

    /**
     * Opens only three flow types, 20, 50 and 70, plus unsaved flows matching the override below.
     * Any other type ends with no screen. Unlike startFlowNavigation there is no 2FA step and no
     * special-type redirect, and the tag goes along to the host activity.
     */
    public static void navigateToHalfFlow(Context context, BinderFlow flow, Bundle bundle) {
        Log.i(logTag, "navigateToHalfFlow");
        if (flow == null) {
            Log.w(logTag, "navigateToHalfFlow: no binder flow object!");
            return;
        }
        String clazz = null;
        String tag = AbsFlowDetailsFragment.TAG;
        int flowType = flow.getBaseObjectType();
        switch (flowType) {
            case 20:
                clazz = BinderFileFragment.class.getName();
                tag = BinderFileFragment.TAG;
                break;
            case 50:
                clazz = GeneralFlowFragment.class.getName();
                tag = AbsFlowDetailsFragment.TAG;
                break;
            case 70:
                clazz = FileDetailsFragment.class.getName();
                tag = FileDetailsFragment.TAG;
                break;
        }

        // The flow is not saved in DB
        if (TextUtils.isEmpty(flow.getId()) && bundle != null && bundle.containsKey("x")) {
            clazz = GeneralFlowFragment.class.getName();
            tag = AbsFlowDetailsFragment.TAG;
        }

        BinderFlowVO flowvo = new BinderFlowVO();
        flowvo.copyFrom(flow);
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable("BinderFlowVO", Parcels.wrap(flowvo));
        // Unlike full flow details, the half screen is told to hide base info and is marked as
        // half with "arg_flow_show_is_half".
        bundle.putBoolean("arg_flow_show_base_info", false);
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("arg_flow_show_is_half", true);
        if (clazz != null) {
            // HalfFlowDetailActivity is named directly instead of going through the panel-type
            // table, so registerActivityClass cannot replace it.
            UiUtils.startActivityWithFragment(context, HalfFlowDetailActivity.class, clazz, bundle, tag);
        }
    }
}
