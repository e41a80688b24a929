/*
 * Shows a splash screen with the account's brand name or logo while the user session loads, then
 * hands off to MepClientInternal.showWindow. The account comes in as a parcelled AccountVO set by
 * start(). In onStart, if the session is still loading, the screen waits for the load-finished
 * event; otherwise it waits one second before handing off. onStop removes both the listener and
 * any pending delayed handoff, so leaving the screen first cancels it, and the back button does
 * nothing meanwhile.
 */
package com.belrazo.mepsdk.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.interactor.BinderSessionInteractor;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.vo.AccountVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;
import qiu.niorgai.StatusBarCompat;

public class LoadingActivity extends BaseActivity {

    private ImageView logoImageView;
    private TextView hintView;
    private TextView nameView;
    private final Handler handler = new Handler();

    public static void start(Context context, AccountEntity account) {
        Intent intent = new Intent(context, LoadingActivity.class);
        // The account is wrapped with Parceler as an AccountVO under the "AccountVO" key, and
        // onCreate must read the same key.
        intent.putExtra("AccountVO", Parcels.wrap(AccountVO.fromAccount(account)));
        context.startActivity(intent);
    }

    private void showAccount(AccountEntity account) {
        String rectangleLogoUrl = account.getRectangleLogoUrl();
        Log.d("LoadingAccountActivity", "logoUrl={}", rectangleLogoUrl);
        // The brand name shows first as a fallback; the logo replaces it only once the image has
        // loaded, so an empty URL or a failed load leaves the name on screen.
        nameView.setVisibility(View.VISIBLE);
        logoImageView.setVisibility(View.GONE);
        nameView.setText(account.getBrandName());
        if (!TextUtils.isEmpty(rectangleLogoUrl)) {
            // Casting to Activity picks Glide's Activity overload, which ties the request to this
            // activity's lifecycle.
            Glide.with((Activity) this).load(rectangleLogoUrl)
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            LoadingActivity.this.nameView.setVisibility(View.GONE);
                            LoadingActivity.this.logoImageView.setVisibility(View.VISIBLE);
                            logoImageView.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        StatusBarCompat.setStatusBarColor(this, Color.WHITE);
        logoImageView = (ImageView) findViewById(R.id.iv_loading_icon);
        hintView = (TextView) findViewById(R.id.tv_loading_hint);
        nameView = (TextView) findViewById(R.id.tv_loading_icon);

        // When no AccountVO is available, neither the name nor the logo is set, and only the hint
        // text below is filled in.
        AccountVO accountVO = (AccountVO) Parcels.unwrap(getIntent().getParcelableExtra("AccountVO"));
        Log.d("LoadingAccountActivity", "onCreate: accountVO={}", accountVO);
        if (accountVO != null) {
            AccountEntity account = accountVO.toAccount();
            if (account != null) {
                showAccount(account);
            } else {
                // A VO that cannot be turned back into an account shows the Unknown string in
                // place of a brand name.
                nameView.setText(R.string.Unknown);
            }
        }

        hintView.setText(R.string.Loading_your_account);
    }

    /**
     * Left empty so the user cannot leave the screen while the account is loading.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onStart() {
        super.onStart();
        BinderSessionInteractor.LoadState loadState = SessionManager.getInstance().getUserLoadState();
        Log.d("LoadingAccountActivity", "user load status: {}", loadState);
        // Only the LOADING state waits for an event; every other state, including a finished load,
        // takes the delayed path.
        if (loadState == BinderSessionInteractor.LoadState.LOADING) {
            SessionManager.getInstance().addBinderListener(userLoadListener);
        } else {
            // Waits 1000 ms before handing off, so the splash stays visible for at least a second
            // when loading is already done.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MepClientInternal.showWindow(LoadingActivity.this);
                }
            }, 1000L);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, whether or not onStart added the listener.
        SessionManager.getInstance().removeBinderListener(userLoadListener);
        // A null token removes every pending callback and message, including the delayed
        // showWindow runnable.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Only onLoadFinished acts; the other events are ignored on this screen.
     */
    BinderSessionInteractor.BinderEventListener userLoadListener = new BinderSessionInteractor.BinderEventListener() {
        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onUpdated() {
            Log.d("LoadingAccountActivity", "onUserLoading()");
        }

        @Override
        public void onLoadFinished() {
            Log.d("LoadingAccountActivity", "onUserLoadCompleted()");
            MepClientInternal.showWindow(LoadingActivity.this);
        }

        @Override
        public void onSyncStarted() {

        }

        @Override
        public void onSyncFinished() {

        }

        @Override
        public void onBinderChanged(Board board) {

        }

        @Override
        public void onErrorReported() {

        }

        @Override
        public void onUpgradeStarted() {

        }

        @Override
        public void onUpgradeFinished() {

        }
    };
}
