/*
 * Hosts a stack of child fragments in its R.id.layout_stack container and keeps the hosting
 * ActionBarView in step with whichever child currently fills that container. onCreate registers
 * the fragment as a back-stack listener on its child FragmentManager. After that, every push or
 * pop, and each onResume, runs refreshActionBar. Activity results arriving here are passed on to
 * that same current child.
 */
package com.belrazo.binder.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.core.base.ActionBarConfig;
import com.belrazo.binder.core.base.ActionBarProvider;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.common.framework.R;

public class StackFragment
    extends android.support.v4.app.DialogFragment
    implements FragmentManager.OnBackStackChangedListener {

    /**
     * Looked up in onViewCreated. It stays null if the layout has no R.id.action_bar, which is why
     * configureActionBar checks it before each use.
     */
    protected ActionBarView actionBar;
    protected View stackView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        forwardActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackStackChanged() {
        refreshActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with the removal in onDestroy, so the child manager holds no listener after this
        // fragment is destroyed.
        getChildFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        stackView = inflater.inflate(R.layout.fragment_stack, container, false);
        return stackView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getChildFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppUtils.recycleView(stackView);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActionBar();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        actionBar = (ActionBarView) view.findViewById(R.id.action_bar);
    }

    protected void refreshActionBar() {
        // When the container is empty this is null, and null matches no instanceof test below, so
        // nothing is configured.
        Fragment frag = getChildFragmentManager().findFragmentById(R.id.layout_stack);
        configureActionBar(frag);
    }

    private void configureActionBar(Fragment currentFrag) {

        if (super.isDetached()) {
            return;
        }

        if (actionBar != null && currentFrag instanceof View.OnClickListener) {
            actionBar.setOnClickListener((View.OnClickListener) currentFrag);
        }

        if (currentFrag instanceof ActionBarProvider) {
            ActionBarProvider provider = (ActionBarProvider) currentFrag;
            boolean isTopLevel = isTopLevel();
            ActionBarConfig config = provider.getActionBarConfig(isTopLevel);

            // A null config leaves whatever configuration the bar already shows.
            if (config != null && actionBar != null) {
                actionBar.setActionBarConfiguration(config);
            }
        }
    }

    protected void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment frag = getChildFragmentManager().findFragmentById(R.id.layout_stack);

        if (frag != null) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isTopLevel() {
        // True with zero or one back-stack entry. A count of 1 gives true, so the provider is
        // asked for its top-level config; a count of 2 gives false.
        return getChildFragmentManager().getBackStackEntryCount() <= 1;
    }
}
