/*
 * Reacts to a quick link being selected. The factory picks a generator; app-scheme links are
 * handed off with no callback, and every other kind shows a progress HUD while the generator
 * produces a link. On success the link is put into a QuickLinkBrowser intent, which is launched
 * for result from the fragment when one is given and from the stored context otherwise. On failure
 * a main-thread alert is shown. For JWT links, attachUserInfo first writes the user's claims into
 * the data's label, which the JWT generator then reads.
 */
package com.belrazo.mepsdk.quicklink;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.common.TintedAlertDialogBuilder;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Handles the quick link click action.
 */
public class QuickLinkClickHandler implements MepClientInternal.QuickLinkListener {

    /**
     * Fallback context for building and starting the browser intent when no fragment is passed.
     */
    private final Context context;

    public QuickLinkClickHandler(Context context) {
        this.context = context;
    }

    /**
     * Builds a JSON claims object and stores its string as the label, replacing whatever label the
     * link had. It holds the binder id when present, the user's email or, only if the email is
     * empty, the unique id, and always the org id. For example, an empty binder id and a user with
     * an email give a label with email and org_id but no binder_id.
     */
    private void attachUserInfo(String binderId, QuickLinkData data) {
        JSONObject jwt = new JSONObject();
        try {
            if (!TextUtils.isEmpty(binderId)) {
                jwt.put("binder_id", binderId);
            }
            OrgMember member = SessionManager.getInstance().getCurrentUser();
            if (!TextUtils.isEmpty(member.getEmail())) {
                jwt.put("email", member.getEmail());
            } else if (!TextUtils.isEmpty(member.getUniqueId())) {
                jwt.put("unique_id", member.getUniqueId());
            }
            jwt.put("org_id", member.getOrgId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data.setLabel(jwt.toString());
    }

    @Override
    public void onQuickLinkSelected(
            final String chatId,
            final BinderFolder folder,
            final QuickLinkData data,
            final Fragment fragment) {

        final QuickLinkGenerator generator = QuickLinkGeneratorFactory.forType(data);
        if (generator == null) {
            return;
        }

        // App-scheme links open an external app directly and yield no link, so there is no HUD to
        // show and no callback to wait for.
        if ("app".equals(data.getIdentity())) {
            generator.generate(data, null);
            return;
        }


        // isJwt is captured before generation because the success path treats results differently.
        // A JWT result is a token passed as the jwt extra while the URL stays as it is; any other
        // non-empty result replaces the URL.
        final boolean isJwt = "JWT".equals(data.getIdentity());
        if (isJwt) {
            attachUserInfo(chatId, data);
        }

        // Both callback paths dismiss the HUD first, so a generator must eventually call back or
        // the HUD stays on screen.
        ProgressHud.show(BinderAppManager.getCurrentActivity());
        generator.generate(data, new ApiCallback<String>() {
            @Override
            public void onCompleted(String link) {
                ProgressHud.dismiss();

                if (!isJwt && !TextUtils.isEmpty(link)) {
                    data.setUrl(link);
                }

                // The fragment's context is preferred so that the browser is launched from the
                // hosting screen.
                Intent intent = QuickLinkBrowser.createIntent(
                        fragment != null ? fragment.getContext() : context,
                        data);
                intent.putExtra("chatId", chatId);
                if (isJwt) {
                    intent.putExtra("jwt", link);
                }

                if (folder != null) {
                    BinderFolderVO binderFolderVO = new BinderFolderVO();
                    binderFolderVO.copyFrom(folder);
                    intent.putExtra("folder", Parcels.wrap(binderFolderVO));
                }

                // With a fragment, the browser is started for result with request code 301 and an
                // action extra, so the fragment's onActivityResult receives the outcome; otherwise
                // it is a plain start from the stored context.
                if (fragment != null) {
                    intent.putExtra(
                            "action",
                            "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                    fragment.startActivityForResult(intent, 301);
                } else {
                    context.startActivity(intent);
                }
            }

            @Override
            public void onError(final int errorCode, String errorMsg) {

                Log.e("QuickLinkCallback", "onQuickLinkClick: errorCode={}, errorMsg={}",
                        errorCode, errorMsg);

                ProgressHud.dismiss();

                // The error can arrive on a background thread, for example from OkHttp in
                // SrlTokenLinkGenerator. For that reason the dialog is built in handleMessage of a
                // main-looper Handler, triggered by sending an empty message.
                new Handler(Looper.getMainLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        // A converted code of 2 gets the no-connection title and message; every
                        // other code gets the generic retry dialog. Both dialogs offer only an OK
                        // button, which dismisses them.
                        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        TintedAlertDialogBuilder dialog = new TintedAlertDialogBuilder(
                                BinderAppManager.getCurrentActivity());

                        if (code == 2) {
                            dialog.setTitle(BinderAppManager
                                    .getLocalizedString(R.string.No_Internet_Connection))
                                    .setMessage(BinderAppManager.getLocalizedString(
                                            R.string.Please_try_again_once_you_have_a_network_connection))
                                    .setNegativeButton(BinderAppManager.getLocalizedString(R.string.OK),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                        } else {
                            dialog.setTitle(BinderAppManager
                                    .getLocalizedString(R.string.Something_went_wrong))
                                    .setMessage(BinderAppManager.getLocalizedString(
                                            R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue))
                                    .setNegativeButton(BinderAppManager.getLocalizedString(R.string.OK),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                        }
                        dialog.show();
                    }
                }.sendEmptyMessage(0);
            }
        });
    }
}
