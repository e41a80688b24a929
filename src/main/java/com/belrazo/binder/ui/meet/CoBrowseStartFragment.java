/*
 * Takes a web address from the user and asks LiveMeetManager to start a co-browsing session on it.
 * The start button is enabled only while the trimmed input is non-empty. A click normalizes the
 * address, validates it, switches into a loading state and calls startCoBrowse2 with one shared
 * callback. That callback finishes the host activity on success; on failure it picks an inline or
 * dialog error by error code and leaves the loading state. The loading flag is shared between
 * setLoading and the text watcher, so typing during a request cannot re-enable the button.
 */
package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputLayout;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.common.framework.R;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetingUi;

public class CoBrowseStartFragment extends BaseFragment {
    private BrandingTextInputLayout urlInputLayout;
    private TextInputEditText urlInput;
    private Button startButton;
    private ProgressBar progressBar;
    /**
     * True from a valid start click until the callback reports failure; the text watcher reads it
     * to keep the button disabled in that time.
     */
    private boolean loading = false;

    /**
     * Returns the trimmed field text, or an empty string when the editable is null, so callers
     * never get null.
     */
    private String getUrlText() {
        Editable text = urlInput.getText();
        if (text == null)
            return "";
        return text.toString().trim();
    }

    /**
     * Used only for error code 2052: true only when screen sharing is off and a file presentation,
     * a meeting in progress or a co-browse is reported; otherwise the generic start error is
     * shown.
     */
    private boolean isOthersSharing() {
        LiveMeetManager manager = LiveMeetManager.getInstance();
        return !manager.isScreenSharing() && (manager.isFilePresenting() || LiveMeetManager.isMeetInProgress() || manager.isCoBrowsing());
    }

    /**
     * Swaps the button label for the spinner while a request runs. On leaving, the enabled state
     * is recomputed from the current text rather than restored, because the field stays editable
     * and may have been cleared meanwhile.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            startButton.setText("");
            startButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
            startButton.setText(R.string.Start);
            startButton.setEnabled(!TextUtils.isEmpty(getUrlText()));
        }
    }

    private void showStartError() {
        // The callback can arrive after the fragment detached; without an activity no dialog can
        // be shown, so it returns quietly.
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        AppUtils.showAlertDialog(activity, R.string.Something_went_wrong,
                R.string.We_were_unable_to_start_co_browsing_Please_try_again, R.string.Dismiss,
                null, 0, null, false);
    }

    private void showInvalidUrlError() {
        if (getActivity() == null)
            return;
        // Shown inline on the input layout; the next edit clears it through the text watcher.
        urlInputLayout.setError(getString(R.string.Invalid_URL_or_page_doesnt_exist));
        urlInputLayout.setErrorEnabled(true);
    }

    private void showOthersSharingWarning() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        AppUtils.showAlertDialog(activity, 0,
                R.string.Warning_Failed_Since_Others_Is_Sharing,
                R.string.OK, null, 0, null, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_cobrowse, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolBar = view.findViewById(R.id.start_cobrowse_toolbar);
        // Back navigation just finishes the hosting activity.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null)
                    activity.finish();
            }
        });

        urlInputLayout = view.findViewById(R.id.start_cobrowse_url_group);
        urlInput = view.findViewById(R.id.start_cobrowse_url);
        startButton = view.findViewById(R.id.start_cobrowse_start);
        progressBar = view.findViewById(R.id.start_cobrowse_progress);

        // Tints the spinner with the theme's primary color so it matches the rest of the screen.
        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        indeterminateDrawable.setColorFilter(ThemeManager.getInstance().getPrimaryColor(), android.graphics.PorterDuff.Mode.SRC_IN);

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Skipped while loading so edits can't re-enable the button mid-request; any edit
                // still clears a shown URL error.
                if (!loading)
                    startButton.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                urlInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Created once per view and reused for every start click.
        final MeetCallback<Void> callback = new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void data) {
                Activity activity = getActivity();
                if (activity != null)
                    activity.finish();
            }

            @Override
            public void onFailed(MeetError error) {
                // 2051 marks the URL as invalid inline, 2052 chooses between the others-sharing
                // warning and the generic dialog through isOthersSharing, and any other code gets
                // the generic dialog.
                switch (error.getErrorCode()) {
                    case 2051:
                        showInvalidUrlError();
                        break;
                    case 2052:
                        if (isOthersSharing())
                            showOthersSharingWarning();
                        else
                            showStartError();
                        break;
                    default:
                        showStartError();
                        break;
                }
                // Loading ends for every failure code, so the user can correct the address and
                // retry.
                setLoading(false);
            }
        };

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlText = getUrlText();
                if (!urlText.startsWith("http://") && !urlText.startsWith("https://"))
                    urlText = "https://" + urlText;
                // A failed pattern check shows the inline error and returns before loading starts,
                // so no request is sent.
                if (!Patterns.WEB_URL.matcher(urlText).matches()) {
                    showInvalidUrlError();
                    return;
                }

                setLoading(true);

                // The config carries the local participant's display name (or a default), the
                // brand color and the normalized URL.
                MeetingUi.MeetingConfig config = MeetingUi.MeetingConfig.create(
                        ContactNameUtils.getNameOrDefault(LiveMeetManager.getInstance().getMyRoster()),
                        ThemeManager.getInstance().getBrandColor(),
                        urlText);
                LiveMeetManager.getInstance().startCoBrowse2(config, callback);
            }
        });
    }
}
