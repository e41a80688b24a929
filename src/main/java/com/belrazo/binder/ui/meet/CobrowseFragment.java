/*
 * Co-browse screen. It shows the meeting session's view, or a WebView when the session has none,
 * below the status bar, with pen, arrow and eraser buttons and a header naming the shown
 * participant. Tool clicks and the erase-all dialog become page index values sent to
 * CobrowsePresenterImpl, and picking a name in the presenter popup asks it to show that
 * participant. The presenter is created and registered in onCreate, attached after all views are
 * bound in onViewCreated, detached in onDestroyView and cleaned up in onDestroy. It calls back
 * onViewReady to refresh the header.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.core.theme.ThemeManager;
import com.belrazo.binder.model.entity.RosterParticipant;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.ContactNameUtils;
import com.belrazo.common.framework.R;

import java.util.List;

public class CobrowseFragment extends BaseFragment implements CobrowseView {

    /**
     * Fixed filter that applyToolTint swaps with the theme filter between a tool's icon and its
     * background to mark the selected tool.
     */
    private static final ColorFilter darkFilter = new LightingColorFilter(0xFF000000, 0xFFFFFFFF);

    private CobrowsePresenter controller;
    private ConstraintLayout contentGroup;

    private ImageView penButton;
    private ImageView arrowButton;
    private ImageView eraserButton;

    private View presenterGroup;
    private TextView presenterName;
    private ImageView presenterDropdown;
    /**
     * The one tool currently highlighted, or null; toggleToolSelection keeps at most one tool
     * selected.
     */
    private ImageView selectedTool;

    private View viewerGroup;
    private TextView viewerName;

    /**
     * Uses the top of the window's visible display frame as the status bar height. The fragment
     * must be attached, since getActivity() is dereferenced.
     */
    private int getStatusBarHeight() {
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    /**
     * Example: with the pen selected, pressing the arrow untints the pen, tints the arrow and
     * makes the arrow selectedTool. Pressing the arrow again untints it and leaves null.
     */
    private void toggleToolSelection(ImageView tool) {
        if (selectedTool == tool) {
            applyToolTint(selectedTool, false);
            selectedTool = null;
        } else {
            if (selectedTool != null) {
                applyToolTint(selectedTool, false);
            }
            applyToolTint(tool, true);
            selectedTool = tool;
        }
    }

    /**
     * Selected and unselected states use the same two filters in swapped positions, so the icon
     * and its background trade colors.
     */
    private static void applyToolTint(ImageView image, boolean selected) {
        ThemeManager theme = ThemeManager.getInstance();
        ColorFilter filter = theme.getColorFilter();
        if (selected) {
            setTint(image, darkFilter, filter);
        } else {
            setTint(image, filter, darkFilter);
        }
    }

    /**
     * The image must have a background drawable, because its filter is set too.
     */
    private static void setTint(ImageView image, ColorFilter foreground, ColorFilter background) {
        image.setColorFilter(foreground);
        image.getBackground().setColorFilter(background);
    }

    /**
     * Skips the dialog when the fragment is detached. The fragment handles both buttons, and the
     * tag must match the one checked in onClickPositive.
     */
    private void showEraseAllDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(activity);
        builder.setTitle(R.string.Erase_all_annotations);
        builder.setMessage(R.string.This_will_erase_annotations_made_by_all_participants_);
        builder.setPositiveButton(R.string.ERASE_ALL, this, BinderAppManager.getColor2(R.color.mxColorDanger));
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.create(), "erase_all_dialog");
    }

    /**
     * Menu item ids are positions in the participants list captured here, so the click handler
     * maps an id back to the same entry even if the roster changes while the menu is open. The
     * entry whose id matches the current meet info gets a check-mark prefix, and the user's own
     * entry uses the You format.
     */
    private void showPresenterMenu() {
        final PopupMenu menu = new PopupMenu(getContext(), presenterGroup);
        Menu items = menu.getMenu();
        final List<RosterParticipant> participants = controller.getParticipants();
        RosterParticipant info = controller.getMeetInfo();
        for (int i = 0, N = participants.size(); i < N; ++i) {
            RosterParticipant item = participants.get(i);
            boolean myself = item.isMyself();
            final String name = myself
                    ? getString(R.string.x_You, ContactNameUtils.getNameOrDefault(item))
                    : ContactNameUtils.getNameOrDefault(item);
            items.add(0, i, 0, item.getParticipantId().equals(info.getParticipantId())
                    ? "\u2713 " + name : name);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                controller.onItemSelected(participants.get(item.getItemId()));
                return true;
            }
        });
        // Undoes the 180-degree dropdown rotation set when the header was clicked.
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                presenterDropdown.setRotation(0);
            }
        });
        menu.show();
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);

        // Only the erase-all dialog sends index 3; other dialogs this fragment handles do nothing
        // here.
        if ("erase_all_dialog".equals(dialog.getTag())) {
            controller.setPageIndex(3);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = new CobrowsePresenterImpl(this);
        controller.initialize(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cobrowse, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        controller.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes the session view out of this layout, since a View can have only one parent and the
        // next onViewCreated adds it again.
        contentGroup.removeAllViews();
        controller.detachView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentGroup = view.findViewById(R.id.cobrowse_content_group);
        penButton = view.findViewById(R.id.cobrowse_ctrl_pen);
        arrowButton = view.findViewById(R.id.cobrowse_ctrl_arrow);
        eraserButton = view.findViewById(R.id.cobrowse_ctrl_eraser);
        presenterGroup = view.findViewById(R.id.cobrowse_presenter_presenter_group);
        presenterName = view.findViewById(R.id.cobrowse_presenter_presenter_name);
        presenterDropdown = view.findViewById(R.id.cobrowse_presenter_dropdown);
        viewerGroup = view.findViewById(R.id.cobrowse_viewer_presenter_group);
        viewerName = view.findViewById(R.id.cobrowse_viewer_presenter_name);

        // With no session view, a new WebView loading a fixed page is shown instead, and its
        // client loads followed links in that same WebView.
        View content = controller.getVideoView();
        if (content == null) {
            WebView webView = new WebView(getContext());
            content = webView;
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    webView.loadUrl(url);
                    return true;
                }
            });
            webView.loadUrl("https://www.bing.com");
        }

        contentGroup.removeAllViews();

        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentGroup.addView(content, params);

        // Pushes the content below the status bar. The cast requires contentGroup's parent to be a
        // ConstraintLayout.
        params = (ConstraintLayout.LayoutParams) contentGroup.getLayoutParams();
        params.topMargin = getStatusBarHeight();
        contentGroup.setLayoutParams(params);

        applyToolTint(penButton, false);
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is computed from the old selection, before toggling. If the pen is
                // already selected, this sends 0 and deselects it; otherwise it sends 1 and
                // selects it. The arrow uses 2 the same way.
                controller.setPageIndex(selectedTool == penButton ? 0 : 1);
                toggleToolSelection(penButton);
            }
        });

        applyToolTint(arrowButton, false);
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.setPageIndex(selectedTool == arrowButton ? 0 : 2);
                toggleToolSelection(arrowButton);
            }
        });

        applyToolTint(eraserButton, false);
        eraserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEraseAllDialog();
            }
        });

        presenterGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPresenterMenu();
                presenterDropdown.setRotation(180f);
            }
        });

        // Attach last, because attachView calls onViewReady at once and that method uses the
        // header views bound above.
        controller.attachView(this);
    }

    /**
     * Shows the presenter header with its dropdown while screen sharing and the viewer header
     * otherwise. The label reads You when the shown participant is the user.
     */
    @Override
    public void onViewReady() {
        RosterParticipant info = controller.getMeetInfo();
        String name = info.isMyself()
                ? getString(R.string.You) : ContactNameUtils.getNameOrDefault(info);
        if (controller.isSharing()) {
            presenterGroup.setVisibility(View.VISIBLE);
            viewerGroup.setVisibility(View.GONE);
            presenterName.setText(name);
        } else {
            presenterGroup.setVisibility(View.GONE);
            viewerGroup.setVisibility(View.VISIBLE);
            viewerName.setText(name);
        }
    }
}
