package com.belrazo.binder.ui.meet;

import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.PowerManager;
import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;
import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.config.MeetConfigLoader;
import com.belrazo.binder.config.MeetFeatureFlags;
import com.belrazo.binder.config.MeetSettingsHolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ForegroundTracker;
import com.belrazo.binder.ui.meet.floating.FloatingMeetController;
import com.belrazo.binder.ui.notification.BinderNotificationManager;
import com.belrazo.binder.ui.util.UsageLimitUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingPanel;
import com.belrazo.meetsdk.MeetingParticipant;
import com.belrazo.meetsdk.MeetingSdk;
import com.belrazo.meetsdk.ParticipantList;
import com.belrazo.meetsdk.audio.DeviceManager;
import com.belrazo.meetsdk.error.MeetErrors;
import com.belrazo.meetsdk.presenter.MeetContentController;
import com.belrazo.meetsdk.screenshare.LayoutManager;
import com.belrazo.meetsdk.session.MeetSessionCore;
import com.belrazo.meetsdk.session.MeetSessionFactory;
import com.belrazo.meetsdk.session.MeetSessionModel;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the state of the current meet session and listens for foreground changes and sensor
 * readings. With no session, most calls log, fail through their callback, or return a default
 * value.
 */
public class LiveMeetManager implements ForegroundTracker.ForegroundListener, SensorEventListener {
   private static volatile LiveMeetManager instance;
   private static final List<String> floatViewClassNames = new ArrayList<>();
   private MeetSessionListener activeSession;
   private PowerManager.WakeLock wakeLock;
   private boolean connected;
   private boolean sensorRegistered;
   private MeetSessionCore meetSession;
   private ParticipantList chatSession;
   private MeetContentController filePresenter;
   private DeviceManager audioProvider;
   private LayoutManager layoutManager;
   private boolean enabled;
   private MeetSettingsHolder.SessionFeatures audioHelper;
   private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;
   private Object lock = new Object();
   private AtomicInteger requestCounter = new AtomicInteger(0);
   private boolean autoRejoinDisabled = false;
   private Map<String, List<String>> allowedOrgUsers = new HashMap<>();
   private long lastActionTime = 0L;
   private long joinTime = 0L;
   private Application application;
   private ForegroundTracker commonUi;

   public void setTimestamp(long timestamp) {
      this.joinTime = timestamp;
   }

   public void acquireWakeLock() {
      // Acquiring only when the lock is not already held keeps repeated near readings from
      // stacking acquires.
      if (this.wakeLock != null && !this.wakeLock.isHeld()) {
         this.wakeLock.acquire();
      }

   }

   public String getSessionCode() {
      // With no session this returns an empty string, not null.
      return this.getMeetSession() == null ? "" : this.getMeetSession().getSessionCode();
   }

   /**
    * Joins with audio on and no binder id.
    */
   public void joinMeet(String meetId, final JoinListener listener, final AudioJoinCallback joinListener) {
      this.prepareAndJoinMeet(meetId, null, true, listener, joinListener);
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void releaseWakeLock() {
      if (this.wakeLock != null) {
         // With reference counting off, one release drops the lock however many acquires came
         // before it. A release on a lock that is not held also does not throw.
         this.wakeLock.setReferenceCounted(false);
         this.wakeLock.release();
      }

   }

   public String getMeetUrl() {
      if (this.getMeetSession() == null) {
         Log.e("LiveMeetManager", "getMeetUrl failed for session provider is null!");
         return null;
      } else {
         // With server url S and session id 42, the result is "S/42".
         return String.format("%s/%s", BinderAppManager.getInstance().getServerUrl(),
            this.getMeetSession().getSessionId());
      }
   }

   public void joinMeetInBinder(String meetId, String binderId, final JoinListener listener, final AudioJoinCallback joinListener) {
      this.prepareAndJoinMeet(meetId, binderId, true, listener, joinListener);
   }

   public void stopSession(ResultCallback<Void> callback) {
      // With no session the callback is never invoked.
      if (this.getMeetSession() != null) {
         this.getMeetSession().setChatLock(callback);
      }

   }

   public Bitmap getMonitorBitmap() {
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "getMonitorBitmap failed for session provider is null!");
         return null;
      } else {
         return this.getMeetSession().getScreenShareBitmap();
      }
   }

   /**
    * The meet binder is looked up only to decide inSameOrg. The join runs whether the lookup
    * succeeds or fails.
    */
   public void prepareAndJoinMeet(final String meetId, final String binderId, final boolean audioOn, final JoinListener listener, final AudioJoinCallback joinListener) {
      this.retrieveMeetBinder(meetId, false, true, new ResultCallback<UserBinder>() {
         @Override
         public void onCompleted(UserBinder userBinder) {
            // inSameOrg is true only when the binder and its host are present and the two org ids
            // match. TextUtils.equals also counts two null ids as a match.
            boolean inSameOrg = userBinder != null && userBinder.getHost() != null
               ? TextUtils.equals(CoreSdk.getInstance().getUserManager().getCurrentUser().getOrgId(),
                  userBinder.getHost().getOrgId())
               : false;
            Log.i("LiveMeetManager", "retrieveMeetBinder: inSameOrg={}", inSameOrg);
            LiveMeetManager.this.joinMeetWithCheck(meetId, binderId, audioOn, listener, inSameOrg, joinListener);
         }

         @Override
         public void onError(int errorCode, String errorMessage) {
            // A failed lookup still goes on to join, treating the user as outside the host's org.
            Log.e("LiveMeetManager", "retrieveMeetBinder: errorCode={}, message={}", errorCode, errorMessage);
            LiveMeetManager.this.joinMeetWithCheck(meetId, binderId, audioOn, listener, false, joinListener);
         }
      });
   }

   public void setPresenterTo(RosterParticipant rosterInfo) {
      logFormatted("LiveMeetManager", "setPresenterTo(), roster={}", rosterInfo);
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "setPresenterTo failed for session provider is null!");
      } else {
         Log.i("LiveMeetManager", "set presenter to " + rosterInfo);
         this.getMeetSession().setPresenterTo(rosterInfo);
      }
   }

   public void unmutePeers(List<MeetingParticipant> rosters, MeetCallback<Void> callback) {
      logInfo("LiveMeetManager", "unmutePeers()");
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "unmutePeers failed for session provider is null!");
         if (callback != null) {
            callback.onFailed(MeetErrors.create(259));
         }

      } else {
         this.getMeetSession().unmutePeers(rosters, callback);
      }
   }

   public MeetSessionModel.RecordingState getSessionStatus() {
      // No session is reported as STOPPED.
      return this.getMeetSession() == null
         ? MeetSessionModel.RecordingState.STOPPED
         : this.getMeetSession().getRecordingStatus();
   }

   public void joinMeetWithAudio(String meetId, boolean audioOn, final JoinListener listener, final AudioJoinCallback joinListener) {
      this.prepareAndJoinMeet(meetId, null, audioOn, listener, joinListener);
   }

   public void setProximityEnabled(boolean enable) {
      Log.i("LiveMeetManager", "setProximityEnabled: enabled={}", enable);
   }

   public void syncMeetSettings() {
      if (this.getMeetSession() != null) {
         Board binder = this.getMeetSession().getBinderInfo();
         BinderInteractor interactor = new BinderInteractorImpl(binder);
         MeetConfigLoader.MeetRestrictions restrictions = MeetConfigLoader.getInstance().loadFeaturesFromSession();
         Map<String, String> attrs = new HashMap<>();
         // For every restriction, 2 leaves its key out of the update, and any other value writes
         // "1" or "0".
         if (restrictions.shareFileRestriction != 2) {
            attrs.put("MEET_WITHOUT_SHARE_FILE", restrictions.shareFileRestriction == 1 ? "1" : "0");
         }

         if (restrictions.sharingRestriction != 2) {
            attrs.put("MEET_WITHOUT_SHARING", restrictions.sharingRestriction == 1 ? "1" : "0");
         }

         if (restrictions.attendeeAnnotateRestriction != 2) {
            attrs.put("MEET_ATTENDEE_WITHOUT_ANNOTATE",
               restrictions.attendeeAnnotateRestriction == 1 ? "1" : "0");
         }

         if (restrictions.inviteRestriction != 2) {
            attrs.put("MEET_WITHOUT_INVITE", restrictions.inviteRestriction == 1 ? "1" : "0");
         }

         if (restrictions.videoRestriction != 2) {
            attrs.put("MEET_WITHOUT_VIDEO", restrictions.videoRestriction == 1 ? "1" : "0");
         }

         if (restrictions.audioRestriction != 2) {
            attrs.put("MEET_WITHOUT_AUDIO", restrictions.audioRestriction == 1 ? "1" : "0");
         }

         if (restrictions.attendeeInviteRestriction != 2) {
            attrs.put("MEET_ATTENDEE_WITHOUT_INVITE",
               restrictions.attendeeInviteRestriction == 1 ? "1" : "0");
         }

         // Five keys invert the mapping. For this key and for autoJoinAudio, attendeeMuteOnEntry,
         // hostUnmuteAll and presenterUnmuteAll, a value of 0 writes "1". So
         // participantListRestriction 0 gives MEET_WITHOUT_PARTICIPANT "1", while
         // shareFileRestriction 0 gives MEET_WITHOUT_SHARE_FILE "0".
         if (restrictions.participantListRestriction != 2) {
            attrs.put("MEET_WITHOUT_PARTICIPANT", restrictions.participantListRestriction == 0 ? "1" : "0");
         }

         if (restrictions.autoJoinAudio != 2) {
            attrs.put("MEET_AUTO_JOIN_AUDIO", restrictions.autoJoinAudio == 0 ? "1" : "0");
         }

         if (restrictions.attendeeUnmuteRestriction != 2) {
            attrs.put("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE",
               restrictions.attendeeUnmuteRestriction == 1 ? "1" : "0");
         }

         if (restrictions.attendeeMuteOnEntry != 2) {
            attrs.put("MEET_ATTENDEE_AUDIO_MUTEONENTRY", restrictions.attendeeMuteOnEntry == 0 ? "1" : "0");
         }

         if (restrictions.attendeeVideoRestriction != 2) {
            attrs.put("MEET_ATTENDEE_WITHOUT_VIDEO",
               restrictions.attendeeVideoRestriction == 1 ? "1" : "0");
         }

         if (restrictions.hostUnmuteAll != 2) {
            attrs.put("MEET_HOST_ENABLE_UNMUTE_ALL", restrictions.hostUnmuteAll == 0 ? "1" : "0");
         }

         if (restrictions.presenterUnmuteAll != 2) {
            attrs.put("MEET_PRESENTER_ENABLE_UNMUTE_ALL", restrictions.presenterUnmuteAll == 0 ? "1" : "0");
         }

         // The profile is written only when at least one key was set. Both outcomes of the update
         // are ignored, so callers never learn whether it was stored.
         if (attrs.size() > 0) {
            interactor.updateProfile(attrs, new ResultCallback<Void>() {
               @Override
               public void onCompleted(Void aVoid) {
               }

               @Override
               public void onError(int errorCode, String errorMessage) {
               }
            });
         }

      }
   }

   public RosterParticipant getMyRoster() {
      // Unlike the other getters, this reads the field directly under the lock. The cast requires
      // getMyself() to return a RosterParticipant.
      synchronized (this.lock) {
         if (this.meetSession == null) {
            Log.e("LiveMeetManager", "getMyRoster failed for session provider is null!");
            return null;
         } else {
            return (RosterParticipant) this.meetSession.getMyself();
         }
      }
   }

   public void joinMeetWithAccount(final String meetId, final String meetKey, final boolean speakOn, final JoinListener listener, final AudioJoinCallback callback) {
      logFormatted("LiveMeetManager", "joinMeetWithAccount(), meetId={}, speakOn={}", meetId, speakOn);
      // This reads the static instance rather than this and calls equals on getMeetId(), so both
      // must be non-null. A matching meet only switches to full screen and then carries on
      // joining. The precondition check runs only for a different meet.
      if (instance.getMeetId().equals(meetId)) {
         FloatingMeetController.getInstance().showFullScreen();
      } else {
         MeetError error = this.checkMeetPreconditions(null);
         if (error != null) {
            if (listener != null) {
               listener.onError(error.getErrorCode(), error.getMessage());
            }

            return;
         }
      }

      MeetSessionModel.JoinOptions options = new MeetSessionModel.JoinOptions();
      options.meetId = meetId;
      options.password = meetKey;

      try {
         Log.i("LiveMeetManager", "joinMeetWithAccount begin!");
         MeetSessionFactory.getInstance().joinSessionWithAccountForApp(this.application, "https://www.meetserver.example",
            SessionManager.getSessionData(), options, this.rosterEventsListener, new MeetCallback<MeetSessionCore>() {
               @Override
               public void onCompleted(MeetSessionCore data) {
                  Log.i("LiveMeetManager", "joinMeetWithAccount successfully!");
                  LiveMeetManager.logInfo("LiveMeetManager", "joinMeetWithAccount() onCompleted");
                  LiveMeetManager.this.commonUi.addListener(LiveMeetManager.this);
                  // The session is stored before listeners are attached and before the caller is
                  // told, so callbacks and getters already see it.
                  LiveMeetManager.this.meetSession = data;
                  data.setPresenterListener(LiveMeetManager.this.presenterEventsListener);
                  data.setSessionListener(LiveMeetManager.this.sessionEventsListener);
                  LiveMeetManager.this.setProximityEnabled(true);
                  if (listener != null) {
                     // This fires before the host check, so a listener can receive onJoinCompleted
                     // and then onJoinStatus(WAITING) for the same join.
                     listener.onJoinCompleted(data.getSessionId());
                  }

                  // The pending join is built before the personal-room check. When the join stops
                  // at WAITING, executePendingSession can finish it later.
                  LiveMeetManager.this.activeSession = LiveMeetManager.this.new MeetSessionListener(data, listener, speakOn, callback);
                  BinderNotificationManager.getInstance().notifyNotificationOpened(meetId);
                  List<MeetingParticipant> participants = LiveMeetManager.this.meetSession.getParticipants();
                  // isHost becomes true if any participant is a host, not only the current user.
                  boolean isHost = false;
                  if (participants != null) {
                     for (MeetingParticipant p : participants) {
                        if (p != null && ((RosterParticipant) p).isHost()) {
                           isHost = true;
                           break;
                        }
                     }
                  }

                  // A personal room without a host present reports waiting instead of finishing the join.
                  Board binder = data.getBinderInfo();
                  if (binder != null && binder.isPersonalRoom() && !isHost) {
                     Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
                     if (listener != null) {
                        listener.onJoinStatus(JoinStatus.WAITING);
                     }

                     return;
                  }

                  // Clearing right after execute makes the pending join run at most once.
                  LiveMeetManager.this.activeSession.execute();
                  LiveMeetManager.this.activeSession = null;
               }

               @Override
               public void onFailed(MeetError error) {
                  Log.e("LiveMeetManager", "JoinSessionWithAccountForApp failed and error code is " + error.getErrorCode() + ", error message is " + error.getMessage());
                  LiveMeetManager.logFormatted("LiveMeetManager", "joinMeetWithAccount() onFailed, error={}", error);
                  if (listener != null) {
                     listener.onError(error.getErrorCode(), error.getMessage());
                  }

                  // On failure the caller hears first. Then the audio and video flags are cleared
                  // and the error code goes to usage-limit handling.
                  LiveMeetManager.this.resetAudioOnFlag();
                  LiveMeetManager.this.resetVideoOnFlag();
                  UsageLimitUtils.handleJoinError(meetId, error.getErrorCode());
               }
            });
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void setRecordingStatus(MeetSessionModel.RecordingState newStatus) {
      Log.i("LiveMeetManager", "setRecordingStatus(), newStatus=" + newStatus);
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "setRecordingStatus(), session provider cannot be null!");
      } else {
         // Recording calls pass no callback, so their results are not reported. Any state outside
         // these four does nothing.
         if (newStatus == MeetSessionModel.RecordingState.STARTED) {
            this.getMeetSession().startRecording(null);
         } else if (newStatus == MeetSessionModel.RecordingState.RESUMED) {
            this.getMeetSession().resumeRecording(null);
         } else if (newStatus == MeetSessionModel.RecordingState.PAUSED) {
            this.getMeetSession().pauseRecording(null);
         } else if (newStatus == MeetSessionModel.RecordingState.STOPPED) {
            this.getMeetSession().stopRecording(null);
         }

      }
   }

   public void updateVector(Page vector, String json) {
      // Needs a page and non-empty json. Otherwise only a warning is logged.
      if (vector != null && !StringUtils.isEmpty(json)) {
         BoardInteractor interactor = new ElementsInteractorImpl();
         interactor.registerListener(vector, null);
         interactor.setNotification(json, true, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void param) {
               Log.i("LiveMeetManager", "updateVector(), completed!");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
               Log.e("LiveMeetManager", "updateVector(), errorCode={}, message={}", errorCode, errorMsg);
            }
         });
      } else {
         Log.w("LiveMeetManager", "updateWebNote(), <page> or <path> cannot be null!");
      }

   }

   /**
    * Runs a join held back at the WAITING stage once and then clears it. Does nothing when no join
    * is pending.
    */
   public void executePendingSession() {
      if (this.activeSession != null) {
         this.activeSession.execute();
         this.activeSession = null;
      }

   }

   public boolean isAutoStartVideoEnabled() {
      // Session features, when present, override the global feature flag. isAutoJoinVoipEnabled
      // follows the same rule.
      return this.audioHelper != null ? this.audioHelper.autoStartVideo : MeetFeatureFlags.isAutoStartVideoAllowed();
   }

   public RosterParticipant getHostRoster() {
      return this.getMeetSession() == null ? null : this.getMeetSession().getHostUser();
   }

   public void joinPbxCall(Call call, ApiCallback<CallSession> callback) {
      Log.i("LiveMeetManager", "joinPBXCall, call={}", call);
      // A null call is ignored and the callback is never invoked.
      if (call != null) {
         ChatClientImpl.getInstance().joinCall(call, callback);
      }

   }

   public MeetingSdk.SessionState getRecordingStatus() {
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "Get recording status failed for session provider is null!");
         return MeetingSdk.SessionState.None;
      } else {
         return this.getMeetSession().getRecordingState();
      }
   }

   public void joinScheduledMeet(UserBinder meet, JoinListener listener) {
      if (meet == null) {
         Log.w("LiveMeetManager", "joinScheduledMeet(), <meet> cannot be null!");
      } else {
         // Switches to full screen only when the meet has started and its session key is the
         // current meet id. Otherwise it joins with audio on and no audio callback.
         if (meet.isMeetStarted() && StringUtils.equals(meet.getMeetSessionKey(), this.getMeetId())) {
            Log.i("LiveMeetManager", "joinScheduledMeet(), the meet has already started, swith to fullscreen.");
            FloatingMeetController.getInstance().showFullScreen();
            return;
         }

         this.joinMeet(meet.getMeetSessionKey(), listener, null);
      }
   }

   public LayoutManager getScreenShare() {
      return this.layoutManager;
   }

   public void joinScreenShare(final MeetCallback<Void> callback) {
      logInfo("LiveMeetManager", "joinScreenShare()");
      if (this.getMeetSession() == null) {
         Log.e("LiveMeetManager", "Failed to join screen share for has not joined session yet!");
         if (callback != null) {
            callback.onFailed(MeetErrors.create(274));
         }

      } else if (this.getScreenShare() != null) {
         // A non-null layout manager counts as already joined, so the caller gets success without
         // a second join.
         Log.w("LiveMeetManager", "Join screen share failed for we has joined screen share already!");
         if (callback != null) {
            callback.onCompleted(null);
         }

      } else {
         try {
            Log.i("LiveMeetManager", "join screen share begin!");
            this.getMeetSession().joinScreenShare(new MeetingPanel.PanelListener() {
               @Override
               public void onStopped(MeetingPanel panel) {
                  Log.i("LiveMeetManager", "join screen share=>screen share stopped!");
                  LiveMeetManager.this.onScreenShareEnded(null);
               }

               @Override
               public void onDisconnected(MeetingPanel panel, MeetError error) {
                  Log.e("LiveMeetManager", "join screen share=>screen share disconnected and error is " + error);
                  LiveMeetManager.this.onScreenShareEnded(error);
               }
            }, new MeetCallback<MeetingPanel>() {
               @Override
               public void onCompleted(MeetingPanel panel) {
                  Log.i("LiveMeetManager", "Join screen share successfully!");
                  LiveMeetManager.logInfo("LiveMeetManager", "joinScreenShare() onCompleted");
                  if (callback != null) {
                     callback.onCompleted(null);
                  }

                  // The caller is told of success before the panel is handed to
                  // onScreenShareStarted.
                  LiveMeetManager.this.onScreenShareStarted(panel);
                  // autoRejoinDisabled may have been set while the join was pending. Leaving right
                  // after the start keeps screen share from staying on.
                  if (LiveMeetManager.this.autoRejoinDisabled) {
                     Log.i("LiveMeetManager", "Screen share was blocked while joining; exiting to avoid race condition.");
                     LiveMeetManager.this.quitScreenShare(null);
                  }

               }

               @Override
               public void onFailed(MeetError error) {
                  Log.e("LiveMeetManager", "Join screen failed and error code is " + error.getErrorCode() + ", error message is " + error.getMessage());
                  LiveMeetManager.logFormatted("LiveMeetManager", "joinScreenShare() onFailed, error={}", error);
                  if (callback != null) {
                     callback.onFailed(error);
                  }

               }
            });
            // The state listener is added as soon as the join is requested, not on completion, and
            // only when a provider already exists.
            if (this.getMeetSession().getScreenShareProvider() != null) {
               this.getMeetSession().getScreenShareProvider().addStateListener(this.screenShareStateListener);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public boolean isAutoJoinVoipEnabled() {
      return this.audioHelper != null ? this.audioHelper.autoJoinVOIP : MeetFeatureFlags.isVoipAutoJoinAllowed();
   }

   @Deprecated
   public void joinMeetLegacy(String meetId, String meeKey, final JoinListener listener) {
      this.joinSessionAsAnonymous(meetId, meeKey, null, null, listener);
   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      float[] values = event.values;
      // Type 8 is the proximity sensor. Only an exact reading of 0 holds the wake lock, and any
      // other distance releases it.
      if (event.sensor.getType() == 8) {
         if (values[0] == 0.0F) {
            this.acquireWakeLock();
         } else {
            this.releaseWakeLock();
         }
      }

   }

   @Subscribe
   public void onSubscribeEvent(ActionPayload event) {
      if (event.getAction() == 167) {
         this.resetSessionWithNewProxy();
      }

   }

   public Page getSharingPage() {
      if (this.getMeetSession() == null) {
         Log.w("LiveMeetManager", "getSharingPage failed for session provider is null!");
         return null;
      } else {
         return this.getMeetSession().getSharingPage();
      }
   }

   /**
    * Callbacks for a join. onJoinStatus(WAITING) reports a personal room whose host is not
    * present.
    */
   public interface JoinListener {
      void onJoinCompleted(String sessionId);

      void onJoinStatus(JoinStatus status);

      void onError(int errorCode, String message);
   }

   public enum JoinStatus {
      WAITING,
      HOST_NOT_AVAILABLE,
      HOST_JOINED
   }

   public interface AudioJoinCallback {
      void onError(MeetError error);

      void onSuccess();
   }
}
