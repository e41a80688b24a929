/*
 * Handles a meeting link given as a URI, a domain and a meeting id. It can first ask the user to
 * confirm a detected link, then checks the link's server by fetching its /group endpoint, may
 * switch to a stored account for that domain, and then asks the presenter to start the meeting.
 * The presenter reports back through the MeetJoinView methods: onMeetLoaded leads to
 * handleMeetingState, which chooses between opening the meeting, onboarding, or an error dialog,
 * and onJoinRequest joins the meeting or shows its details. The presenter must be created and
 * attached in onCreate before checkDomainAndJoin runs, because that method calls
 * presenter.isSiteName. meetId, domain and uri are shared by all these steps and are kept across
 * re-creation through the saved instance state.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.OrgEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.lifecycle.ActivityTracker;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.core.CoreSdk;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.mepsdk.MEPClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.util.MeetLinkHandler;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.anonymous.AnonymousEnterNameActivity;
import com.belrazo.mepwl.navigation.ContactUsConfig;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.onboarding.OnBoardingUtils;
import com.belrazo.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HandleJoinMeetActivity extends AppCompatActivity implements MeetJoinView {
    private MeetJoinPresenter presenter;
    /**
     * Built on the first showNoInternet call and reused by later calls.
     */
    private TintedAlertDialogBuilder noInternetDialog = null;
    private String meetId;
    private String domain;
    private Uri uri;

    // make sure the app core is initialized before this activity is used
    static {
        // Runs once, when the class is loaded, before any instance of this activity exists.
        BinderAppManager.getInstance().initialize();
    }

    /**
     * The extra keys are the ones onCreate reads. Without the detected-dialog flag, onCreate goes
     * straight to the domain check and join.
     */
    public static void launch(Context context, Uri uri, String domain, String meetId) {
        Intent intent = new Intent(context, HandleJoinMeetActivity.class);
        intent.putExtra("arg_meet_id", meetId);
        intent.putExtra("arg_domain", domain);
        intent.putExtra("arg_uri", uri);
        context.startActivity(intent);
    }

    /**
     * With detectMode true, onCreate first shows the "meeting link detected" dialog and joins only
     * if the user chooses Join.
     */
    public static void launchWithDetection(Context context, Uri uri, String domain, String meetId, boolean detectMode) {
        Intent intent = new Intent(context, HandleJoinMeetActivity.class);
        intent.putExtra("arg_meet_id", meetId);
        intent.putExtra("arg_domain", domain);
        intent.putExtra("arg_uri", uri);
        intent.putExtra("arg_show_detected_dialog", detectMode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        meetId = getIntent().getStringExtra("arg_meet_id");
        domain = getIntent().getStringExtra("arg_domain");
        uri = getIntent().getParcelableExtra("arg_uri");
        boolean showDetected = getIntent().getBooleanExtra("arg_show_detected_dialog", false);
        // Saved values are used only when the intent carries no meet id (null or empty). This
        // covers re-creation from an intent without extras.
        if (StringUtils.isEmpty(meetId) && savedInstanceState != null) {
            meetId = savedInstanceState.getString("arg_meet_id");
            domain = savedInstanceState.getString("arg_domain");
            uri = savedInstanceState.getParcelable("arg_uri");
        }
        if (savedInstanceState != null) {
            showDetected = false; // don't show detected dialog while re-created
        }

        // The presenter is created and attached before checkDomainAndJoin runs, since that method
        // calls presenter.isSiteName. initAnonymousTask is called with the domain.
        presenter = new HandleJoinMeetPresenterImpl();
        presenter.initAnonymousTask(domain);
        presenter.attachView(this);

        if (showDetected) {
            // show dialog for detected
            showMeetLinkDialog(this);
        } else {
            // checkDomainAndJoin shows its own dialogs on failure and only ever calls onCompleted,
            // so reaching onCompleted means the meeting can be started.
            checkDomainAndJoin(uri, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void r) {
                    presenter.startMeeting(domain);
                }

                @Override
                public void onError(int errorCode, String errorStr) {

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches this view from the presenter and closes any progress HUD still shown for this
        // activity.
        presenter.detachView();

        ProgressHud.dismiss(this);
    }

    @Override
    protected void onPause() {
        // no transition animation when leaving
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets a re-created activity restore the link when its intent lacks the meet id; see
        // onCreate.
        outState.putString("arg_meet_id", meetId);
        outState.putString("arg_domain", domain);
        outState.putParcelable("arg_uri", uri);
    }

    /**
     * Turns the loaded org into an action. Example: with the site-name flag off, a site-name
     * domain shows "invalid link". For a private meet, a linked client opens the meeting, unless
     * the flag is on and the domain is a site name, which shows "login required". An unlinked
     * client goes to onboarding. For a non-private meet on a site-name domain, a linked client
     * just finishes. An unlinked one sets up the domain when the flag is on and then opens the
     * meeting.
     */
    private void handleMeetingState(OrgEntity org) {
        boolean siteNameEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name);
        // check domain
        if (!siteNameEnabled && presenter.isSiteName(domain)) {
            showInvalidLink();
            return;
        }

        boolean privateMeet = org.isPrivateMeetEnabled();
        if (privateMeet) {
            if (MEPClient.isLinked()) {
                if (siteNameEnabled) {
                    // When logged in, show the "login required" info if the link domain is in site name mode.
                    if (presenter.isSiteName(domain)) {
                        showLoginRequired(org.getDisplayName());
                    } else {
                        // join the meeting
                        presenter.openMeeting(meetId, privateMeet);
                    }
                } else {
                    // join the meeting
                    presenter.openMeeting(meetId, privateMeet);
                }
            } else {
                startOnboarding(this, domain, org.getDisplayName());
            }
        } else {
            if (presenter.isSiteName(domain)) {
                if (MEPClient.isLinked()) {
                    finish();
                } else {
                    if (siteNameEnabled) {
                        // Configures the client for the link's domain before openMeeting, so an
                        // unlinked user joins against that domain.
                        MEPClient.setupDomain2(domain, ContactUsConfig.createLinkConfig());
                    }

                    presenter.openMeeting(meetId, privateMeet);
                }
            } else {
                // join the meeting
                presenter.openMeeting(meetId, privateMeet);
            }
        }
    }

    private void startOnboarding(Context context, String domain, String orgName) {
        // Mode 0 opens login for the link's domain; any other mode opens the deep-link onboarding.
        // Both paths finish this activity.
        int mode = OnBoardingUtils.getSiteNameMode(CoreSdk.getInstance().getGroupManager().getSettings(), true);
        if (mode == 0) {
            context.startActivity(OnBoardingActivity.createLoginIntent(context, domain, null, null, null, false));
            finish();
        } else {
            context.startActivity(OnBoardingActivity.createDeepLinkIntent(context, null, null));
            finish();
        }
    }

    /**
     * The dialog can't be cancelled; its only button finishes the activity. The same pattern is
     * used by the other error dialogs below.
     */
    private void showLoginRequired(String orgName) {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(this);
        builder.setTitle(R.string.Unable_to_Join)
                .setMessage(getResources().getString(R.string.Please_log_into_x_to_join_this_meeting, orgName))
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.show();
    }

    private void showInvalidLink() {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(this);
        builder.setTitle(R.string.Invalid_Link)
                .setMessage(R.string.We_could_not_recognize_this_link)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.show();
    }

    private void showPageNotFound() {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(this);
        builder.setTitle(R.string.This_page_doesnt_exist)
                .setMessage(getResources().getString(R.string.Check_that_you_have_the_correct_web_address_and_try_again))
                .setCancelable(false)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Calls back at once when already linked and the domain is not a site name. Otherwise it
     * checks the domain suffix, validates /group, and may switch to a stored account for the
     * domain. All failures end in showPageNotFound without calling the callback.
     */
    private void checkDomainAndJoin(Uri uri, ResultCallback<Void> callback) {
        boolean siteNameEnabled = FeatureFlags.getInstance().isEnabled(R.bool.enable_site_name);

        // already linked and the link is not a site name domain: continue directly
        if (MEPClient.isLinked() && !presenter.isSiteName(domain)) {
            callback.onCompleted(null);
            return;
        }

        // check domain first
        if (siteNameEnabled && !domain.endsWith(getResources().getString(R.string.moxo_domain_suffix))) {
            showPageNotFound();
            return;
        }

        // check /group
        showProgress();
        validateGroup2(uri, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (siteNameEnabled && presenter.isSiteName(domain)) {
                    // A stored account for this domain triggers the switch flow. When it is null,
                    // execution falls through to the plain completion below.
                    AccountEntity account = AccountManager.getInstance().getAccountByDomain(domain);
                    Log.d("HandleJoinMeetActivity", "Query domain[{}], account={}", domain, account);

                    if (account != null) {
                        MepClientInternal.checkSwitchConditions(HandleJoinMeetActivity.this, account, new MepClientInternal.AccountSwitchListener() {
                            @Override
                            public void onAccountSelected(AccountEntity account) {
                                // The switching snackbar needs a live activity, so it is shown
                                // only when the tracker has one.
                                Activity activity = ActivityTracker.getInstance().getCurrentActivity();
                                if (activity != null) {
                                    hideProgress();
                                    AccountManager.getInstance().showSwitchingSnackbar(activity);
                                }

                                // switch to the selected account
                                AccountManager.getInstance().switchAccount(account, new ResultCallback<Void>() {
                                    @Override
                                    public void onCompleted(Void aVoid) {
                                        hideProgress();

                                        // show the main window
                                        MepClientInternal.showWindow(ActivityTracker.getInstance().getCurrentActivity());

                                        // re-create with the switched account
                                        recreate();
                                    }

                                    @Override
                                    public void onError(int i, String s) {
                                        hideProgress();
                                        callback.onCompleted(null);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                hideProgress();
                                callback.onCompleted(null);
                            }
                        });
                        // The switch listener now owns the completion, so skipping the
                        // fall-through keeps the callback from firing twice.
                        return;
                    }
                }

                hideProgress();
                callback.onCompleted(null);
            }

            @Override
            public void onError(int i, String s) {
                // Any /group failure, whether network, non-200 or an invalid status, ends in the
                // page-not-found dialog.
                hideProgress();
                showPageNotFound();
            }
        });
    }

    private void validateGroup2(Uri uri, ResultCallback<Void> callback) {
        String path = uri.getPath();
        String urlString = uri.toString();
        final String groupUrl = urlString.substring(0, urlString.indexOf(path)) + "/group";

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        OkHttpClient client = clientBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(groupUrl);
        requestBuilder.get();
        Call call = client.newCall(requestBuilder.build());
        // OkHttp calls back on a background thread, so every result is handed to the UI thread
        // with runOnUiThread before the callback runs.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("HandleJoinMeetActivity", "validateGroup({}) failed with exception({})",
                        groupUrl, e);

                runOnUiThread(() -> callback.onError(-1, "can not open /group"));
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d("HandleJoinMeetActivity", "validateGroup({}), receive response({})",
                        groupUrl, response);
                // A 200 response counts as valid only when object.group.status is one of the two
                // subscription statuses. A parse exception leaves valid false, which is reported
                // as "invalid group".
                if (response.code() == 200) {
                    // got 200 response
                    boolean valid = false;
                    try {
                        JSONObject root = new JSONObject(response.body().string());
                        JSONObject object = root.optJSONObject("object");
                        if (object != null) {
                            JSONObject group = object.optJSONObject("group");
                            if (group != null) {
                                String status = group.optString("status");
                                if ("GROUP_NORMAL_SUBSCRIPTION".equals(status) ||
                                        "GROUP_TRIAL_SUBSCRIPTION".equals(status)) {
                                    valid = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (valid) {
                        // return success.
                        runOnUiThread(() -> callback.onCompleted(null));
                    } else {
                        // return fail.
                        runOnUiThread(() -> callback.onError(-1, "invalid group"));
                    }
                } else {
                    // The non-200 body is never read, so the response is closed here to release
                    // the connection. On the 200 path, reading body().string() consumes and closes
                    // it.
                    response.close();
                    // return fail.
                    runOnUiThread(() -> callback.onError(-1, "can not retrieve group object"));
                }
            }
        });
    }

    @Override
    public void showInvitationRequired() {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(this);
        builder.setTitle(R.string.Unable_to_Join)
                .setMessage(R.string.Please_contact_the_host_abd_request_an_invitation_to_join)
                .setCancelable(false)
                .setPositiveButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.show();
    }

    @Override
    public void onMeetLoaded(OrgEntity org) {
        // The presenter delivers the org here once the meeting is loaded; the rules that follow
        // live in handleMeetingState.
        handleMeetingState(org);
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    public void showProgress() {
        ProgressHud.show(this);
    }

    @Override
    public void hideProgress() {
        ProgressHud.dismiss2();
    }

    @Override
    public void showError(String message) {
        // ignore
    }

    @Override
    public void showMeetingNotExist() {
        // Only a single Dismiss action is set, and it finishes the activity.
        AppUtils.showAlertDialog(this,
                R.string.Meeting_Doesnt_Exist,
                R.string.This_meeting_was_likely_canceled_by_the_host,
                R.string.Dismiss, (dialog, which) -> {
                    finish();
                }, 0, null, false);
    }

    @Override
    public void showNoInternet() {
        // The builder is created once and shown again on each later call.
        if (noInternetDialog == null) {
            noInternetDialog = new TintedAlertDialogBuilder(this);
            noInternetDialog.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setCancelable(false)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
        }

        noInternetDialog.show();
    }

    @Override
    public void onJoinRequest(UserBinder binder, boolean detected) {
        // A meeting that has started is handed to MeetLinkHandler, which joins or prompts. One
        // that has not started opens MeetInfoActivity with the binder and domain, and then this
        // activity finishes.
        if (binder.isMeetStarted()) {
            // join the meeting
            MeetLinkHandler.getInstance().joinOrPromptMeet(this, uri, binder, detected, new MeetLinkHandler.MeetLinkListener() {
                @Override
                public void onMeetJoined() {
                    // finish with the meeting joined.
                    finish();
                }

                @Override
                public void onLoginRequired(Context context, String domain, UserBinder userBinder) {
                    // The anonymous name entry receives the binder passed into onJoinRequest, and
                    // this activity finishes.
                    AnonymousEnterNameActivity.start(context, domain, binder);
                    finish();
                }

                @Override
                public void onLinkAccepted(Context context, Uri uri, String domain, String meetId) {
                    // ignore it
                }
            });
        } else {
            MeetInfoActivity.start(this, binder, domain);
            finish();
        }
    }

    /**
     * Join runs the same domain check and start sequence as the non-detect path in onCreate.
     * Dismiss finishes the activity, and the dialog can't be cancelled otherwise.
     */
    public void showMeetLinkDialog(Context context) {
        TintedAlertDialogBuilder builder = new TintedAlertDialogBuilder(context);
        builder.setTitle(R.string.Meeting_Link_Detected)
                .setMessage(R.string.Do_you_want_to_use_this_link_to_join_the_meeting)
                .setPositiveButton(R.string.Join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // check the domain first
                        checkDomainAndJoin(uri, new ResultCallback<Void>() {
                            @Override
                            public void onCompleted(Void r) {
                                presenter.startMeeting(domain);
                            }

                            @Override
                            public void onError(int errorCode, String errorStr) {

                            }
                        });
                    }
                })
                .setCancelable(false)
                .setNegativeButton(R.string.Dismiss, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        builder.show();
    }
}
