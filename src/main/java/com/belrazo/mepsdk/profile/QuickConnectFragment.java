/*
 * Shows a QR code screen for quick connection. onCreate creates a ProfileQrCodePresenter, and
 * onViewCreated asks it whether to show the QR group, starts loading the code and fills the
 * caption with the app name. The bitmap arrives later through showQrCode, and errors go through
 * showErrorDialog, which leaves the screen when dismissed. attachView is called last, after the
 * views are bound.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.CommonUiUtils;

public class QuickConnectFragment extends BaseFragment implements QuickConnectView {
    private QuickConnectPresenter presenter;
    private View qrCodeGroup;
    private TextView qrCodeText;
    private ImageView qrCodeImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ProfileQrCodePresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_quick_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.quick_connect_toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        qrCodeGroup = view.findViewById(R.id.quick_connect_qr_code_group);
        // Visibility is decided once by the presenter when the view is created.
        qrCodeGroup.setVisibility(presenter.shouldShowQrCode() ? View.VISIBLE : View.GONE);

        qrCodeText = (TextView) view.findViewById(R.id.quick_connect_qr_code_text);
        qrCodeImage = (ImageView) view.findViewById(R.id.quick_connect_qr_code_image);
        presenter.loadQrCode();

        String appName = presenter.getAppName();
        // The presenter's app name is inserted into the localized hint about scanning with the
        // camera app.
        qrCodeText.setText(getResources().getString(R.string.Most_devices_can_scan_QR_codes_from_the_camera_app, appName));

        presenter.attachView(this);
    }

    @Override
    public void showLoading() {
        // Responds to the loading callback by showing the feature-unavailable notice.
        CommonUiUtils.showFeatureUnavailable(getContext());
    }

    @Override
    public void showErrorDialog() {
        // Without an attached activity no dialog can be shown, so the error is dropped.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AppUtils.showSomethingWentWrongAlert(activity, new MXAlertDialog.AlertCallback() {
            @Override
            public void onDismiss() {
                // Dismissing the alert closes the screen through the activity's back handling.
                activity.onBackPressed();
            }
        });
    }

    @Override
    public void showQrCode(Bitmap bitmap) {
        qrCodeImage.setImageBitmap(bitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow triggers the activity's back handling and counts as handled.
        if (item.getItemId() == android.R.id.home) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
