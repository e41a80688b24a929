/*
 * Hosts a pager of binder pages and files and relays annotation actions from the pager's primary
 * PageFragment to popups, editors and pickers. onCreate turns the fragment arguments, or the saved
 * "entity", into the PageItem held in sortOptions; pageComparator reads that PageItem whenever
 * sortPages runs. onCreateView then wires the BinderPager and a BinderPagerAdapter, so
 * getPageFragment, which every annotation action goes through, works only after the view exists.
 * Selection, text style, bubble text and play indicator popups are kept in fields, created lazily,
 * and dismissed in onDestroy. Results of the editors and pickers come back through
 * onActivityResult, keyed by request code.
 */
package com.belrazo.binder.ui.pageview;

import app.annotation.element.SignAnnotation;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.coderhour.tooltip.Tooltip;
import com.belrazo.binder.core.base.BaseFragment;
import com.belrazo.binder.flags.FeatureFlags;
import com.belrazo.binder.common.page.PageFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.WorkflowTask;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.widget.BubbleTextView;
import com.belrazo.binder.ui.app.BinderAppManager;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.BinderPagerAdapter;
import com.belrazo.binder.ui.pager.BinderPagerView;
import com.belrazo.binder.ui.pager.PageItem;
import com.belrazo.binder.ui.pageview.annotation.bubble.AudioBubbleCreator;
import com.belrazo.binder.ui.pageview.annotation.bubble.AudioBubbleEditor;
import com.belrazo.binder.ui.pageview.annotation.bubble.BubbleEditor;
import com.belrazo.binder.ui.pageview.annotation.widget.TextStyleSelectView;
import com.belrazo.binder.ui.pageview.sign.SignatureView;
import com.belrazo.binder.ui.util.AppUtils;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.EntityNames;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses provide the layout through getLayoutResId and override the many no-op callbacks
 * below. This class answers PageControl calls from the PageFragments, pager events from
 * BinderPager, drag events on the pager, and clicks in the selection context menu.
 */
public abstract class AbstractPageViewFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
        BinderPager.OnPageContainerListener, View.OnClickListener, BinderPagerView.OnCorePagerListener,
        PageControl, CommonDialog.CommonViewListener, View.OnDragListener {
    private static final String LOG_TAG = AbstractPageViewFragment.class.getSimpleName();
    /**
     * Built in onCreate only when the fragment has arguments, and left null otherwise. It is also
     * set as the pager's tag and read by every comparator below for sort type and ordering.
     */
    protected PageItem sortOptions;
    protected BinderPager pager;
    protected BinderPagerAdapter pagerAdapter;
    /**
     * Created in onCreate, registered in onCreateView before the adapter is attached, and
     * unregistered in onDestroyView, so each view lifetime has exactly one registration.
     */
    private DataSetObserver pagerObserver;
    protected Board binder;
    /**
     * Rebuilt in onCreate from a page or file VO; only the id and objectId are copied into the new
     * entity.
     */
    protected EntityBase currentEntity;
    private BinderFolder folder;

    /**
     * Shared by all instances and used only to post the page name toast one second after a page
     * change.
     */
    private static Handler uiHandler = new Handler();
    private boolean fullScreen;

    /**
     * File of the page that was selected last; showPageNameToast compares the new page against it
     * before onPageSelected overwrites it.
     */
    private BinderFile currentFile;
    private Toast toast;
    /**
     * The views below are inflated once by onSelectionChanged and reused, so visibility set in one
     * call stays for later calls that do not touch that view.
     */
    private View contextMenuView;
    private Tooltip contextMenuTooltip;
    private Tooltip bubbleTooltip;
    private Button bringToFrontButton;
    private Button editButton;
    private View bringToFrontDivider;
    private View editDivider;
    private ImageView playIndicatorView;
    private PopupWindow indicatorPopup;
    /**
     * Screen position of the text style popup's top-left corner; set when the popup is placed and
     * changed while the user drags it.
     */
    private int popupX;
    private int popupY;
    private PopupWindow textStylePopup;

    // If you need custom the sort operation, please add your comparator here...
    public Comparator<EntityBase> pageComparator = new Comparator<EntityBase>() {
        @Override
        public int compare(EntityBase item1, EntityBase item2) {
            int sortType = sortOptions.getSortType();
            if (sortType == 0) {
                return compareByName(item1, item2);
            } else if (sortType == 2) {
                return compareByDisplayName(item1, item2);
            } else {
                return compareByUpdatedTime(item1, item2);
            }
        }
    };

    /**
     * Returns true only when the type starts with "image/" and exactly matches an entry of the
     * supported MIME types array. Every false result shows the unsupported file alert first; for
     * example, null or "application/pdf" fails the prefix test, and "image/png" fails when it is
     * missing from the array.
     */
    private boolean isSupportedImageType(String mimeType) {
        boolean supported = false;
        if (mimeType == null || !mimeType.startsWith("image/")) {
            showUnsupportedFileAlert();
            return false;
        }

        String[] supportedImageMimeTypes = getSupportedImageMimeTypes();
        for (String supportedType : supportedImageMimeTypes) {
            if (TextUtils.equals(supportedType, mimeType)) {
                supported = true;
                break;
            }
        }

        if (!supported) {
            showUnsupportedFileAlert();
        }

        return supported;
    }

    private String[] getSupportedImageMimeTypes() {
        return getResources().getStringArray(R.array.supported_image_mime_types_for_annotation);
    }

    private void showUnsupportedFileAlert() {
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_not_support), null);
    }

    /**
     * editButton must already be inflated by onSelectionChanged. A selected element whose
     * getDefaultSize is 100, the same value a dropped "checkbox" passes to addAnnotation, is cast
     * to SignAnnotation and its checked state picks Uncheck or Check. Any other selection, or no
     * selection, shows Edit.
     */
    private void updateEditButtonText() {
        if (AnnotationManager.getInstance().getSelectedElement() != null
                && AnnotationManager.getInstance().getSelectedElement().getDefaultSize() == 100) {
            if (((SignAnnotation) AnnotationManager.getInstance().getSelectedElement()).isCheckedSign()) {
                editButton.setText(R.string.Uncheck);
            } else {
                editButton.setText(R.string.Check);
            }
        } else {
            editButton.setText(R.string.Edit);
        }
    }

    @Override
    public void sortPages(List<EntityBase> pages) {
        // TODO check here, why is the sort options not inited?
        if (sortOptions == null) {
            return;
        }

        // TODO do we do the sort here?
        if (sortOptions.getSortType() != -1) {
            Collections.sort(pages, pageComparator);
        }
    }

    /**
     * The no-op PageControl callbacks here and below can be overridden by subclasses.
     */
    @Override
    public void setRedoEnabled(boolean enabled) {

    }

    @Override
    public void setUndoEnabled(boolean enabled) {

    }

    /**
     * Shows the file name only when the page at position belongs to a different file than the last
     * selected one and a neighbouring page belongs to that same file, so that file spans several
     * pages. For example, going from file A to position 5 while position 6 is also in file B posts
     * a toast "B". A file whose neighbours are both other files gets no toast. Returning to a page
     * of the same file hides a toast that is on screen.
     */
    private void showPageNameToast(int position) {
        if (pagerAdapter == null) {
            return;
        }

        final EntityBase prevPage = getFileOf(pagerAdapter.getEntity(position - 1));
        final EntityBase nextPage = getFileOf(pagerAdapter.getEntity(position + 1));

        final BinderFile currentFile = getFileOf(pagerAdapter.getEntity(position));
        if (currentFile != null && !currentFile.equals(this.currentFile)) {
            boolean isValidIndex = (prevPage != null && prevPage.equals(currentFile))
                    || (nextPage != null && nextPage.equals(currentFile));
            if (isValidIndex) {
                final String name = currentFile.getName();
                if (!TextUtils.isEmpty(name)) {
                    // The toast is built with the application context and reused afterwards, so
                    // later posts only change its text.
                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (toast == null) {
                                toast = Toast.makeText(BinderAppManager.getAppContext(), name, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                            } else {
                                toast.setText(name);
                            }
                            toast.show();
                        }
                    }, 1000);
                }
            }
        } else {
            // Reached when the page's file is unchanged or null; the toast is hidden only when the
            // file matches the one already remembered.
            if (this.currentFile != null && this.currentFile.equals(currentFile) && toast != null) {
                toast.cancel();
            }
        }
    }

    /**
     * Takes the time from a Page's file or from a BinderFile directly, and uses 0 for other
     * entities and for pages without a file. Sort ordering 0 puts older items first. Any other
     * ordering, or null sortOptions, puts newer items first. For example, times 100 and 200 give
     * -1 with ordering 0 and 1 otherwise.
     */
    private int compareByUpdatedTime(EntityBase item1, EntityBase item2) {
        long time1 = 0;
        long time2 = 0;

        if (item1 instanceof Page) {
            BinderFile file = ((Page) item1).getFile();
            if (file != null) {
                time1 = file.getUpdatedTime();
            }
        } else if (item1 instanceof BinderFile) {
            time1 = ((BinderFile) item1).getUpdatedTime();
        }

        if (item2 instanceof Page) {
            BinderFile file = ((Page) item2).getFile();
            if (file != null) {
                time2 = file.getUpdatedTime();
            }
        } else if (item2 instanceof BinderFile) {
            time2 = ((BinderFile) item2).getUpdatedTime();
        }

        if (time1 < time2) {
            return (sortOptions == null || sortOptions.getSortOrdering() != 0) ? 1 : -1;
        } else if (time1 > time2) {
            return (sortOptions != null && sortOptions.getSortOrdering() == 0) ? 1 : -1;
        } else
            return 0;
    }

    /**
     * Two non-empty names that differ, ignoring case, decide the order: ascending for ordering 0
     * and reversed for any other ordering. For example, "apple" against "Banana" is negative, so
     * apple comes first with ordering 0. Equal or empty names fall back to update time.
     */
    private int compareByName(EntityBase item1, EntityBase item2) {
        final String name1 = EntityNames.getName(item1);
        final String name2 = EntityNames.getName(item2);
        if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
            int ret = name1.compareToIgnoreCase(name2);
            if (ret != 0)
                return (sortOptions == null || sortOptions.getSortOrdering() != 0) ? -ret : ret;

        }
        return compareByUpdatedTime(item1, item2);
    }

    /**
     * getEntityName gives "UNKNOWN" for entities that are neither pages nor files, and for pages
     * without a file, so such items sort under that text instead of falling back to time.
     */
    private int compareByDisplayName(EntityBase item1, EntityBase item2) {
        final String name1 = getEntityName(item1);
        final String name2 = getEntityName(item2);
        if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
            int ret = name1.compareToIgnoreCase(name2);
            if (ret != 0)
                return (sortOptions == null || sortOptions.getSortOrdering() != 0) ? -ret : ret;
        }
        return compareByUpdatedTime(item1, item2);
    }

    @Override
    public String formatDate(Date date) {
        if (Locale.getDefault().getLanguage().equals(new Locale("en").getLanguage())) {
            return new SimpleDateFormat("MM/dd/yyyy").format(date);
        } else if (Locale.getDefault().getLanguage().equals(new Locale("zh").getLanguage())) {
            return new SimpleDateFormat("yyyy/MM/dd").format(date);
        } else {
            return android.text.format.DateFormat.getDateFormat(getContext()).format(date);
        }
    }

    /**
     * The inflated layout is expected to contain a BinderPager with id pager; onCreateView looks
     * it up and wires it.
     */
    protected abstract int getLayoutResId();

    @Override
    public void onDrawingStarted() {

    }

    /**
     * Dropping the tooltip reference makes the next onSelectionChanged build a new tooltip
     * anchored at the new selection rectangle.
     */
    @Override
    public void onDrawingChanged() {
        if (contextMenuTooltip != null && contextMenuTooltip.isShowing()) {
            Log.d(LOG_TAG, "hideSelectContextMenu()");
            contextMenuTooltip.dismiss();
            contextMenuTooltip = null;
        }
    }

    @Override
    public void onSelectionChanged(RectF rectF, AnnotationType shapeDrawStyle, boolean isMultipleSelect) {
        if (shapeDrawStyle == AnnotationType.Sign && AnnotationManager.getInstance().getMode() == 2) {
            return;
        }

        // Every button in the menu calls onClick, which forwards the action to the primary
        // PageFragment.
        if (contextMenuView == null) {
            contextMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_annotation_select_context_control, null);
            contextMenuView.findViewById(R.id.btnDelete).setOnClickListener(this);
            contextMenuView.findViewById(R.id.btnDone).setOnClickListener(this);
            bringToFrontDivider = contextMenuView.findViewById(R.id.btnBringToFrontSplit);
            editDivider = contextMenuView.findViewById(R.id.btnEditSplit);
            bringToFrontButton = (Button) contextMenuView.findViewById(R.id.btnBringToFront);
            editButton = (Button) contextMenuView.findViewById(R.id.btnEdit);
            bringToFrontButton.setOnClickListener(this);
            editButton.setOnClickListener(this);
        }

        if (contextMenuTooltip != null && contextMenuTooltip.isShowing()) {
            // TODO update the context menu position.
            return;
        }

        Log.d(LOG_TAG, "showSelectContextMenu called with: rectF = {}, shapeDrawStyle = {}, isMultipleSelect = {}", rectF,
                shapeDrawStyle, isMultipleSelect);

        // These three types allow both bring-to-front and edit.
        if (shapeDrawStyle == AnnotationType.Signature || shapeDrawStyle == AnnotationType.Text
                || shapeDrawStyle == AnnotationType.AudioBubble) {
            bringToFrontButton.setVisibility(View.VISIBLE);
            bringToFrontDivider.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            editDivider.setVisibility(View.VISIBLE);
        } else if (shapeDrawStyle == AnnotationType.Sign) {
            bringToFrontButton.setVisibility(View.GONE);
            bringToFrontDivider.setVisibility(View.GONE);
            contextMenuView.findViewById(R.id.btnDone).setVisibility(View.GONE);

            // Modes 1 and 4 relabel Delete as Remove and hide the edit button; mode 4 also
            // refreshes the edit button text.
            if (AnnotationManager.getInstance().getMode() == 1) {
                contextMenuView.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
                ((Button) contextMenuView.findViewById(R.id.btnDelete)).setText(R.string.Remove);

                contextMenuView.findViewById(R.id.btnDeleteSplit).setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                editDivider.setVisibility(View.GONE);
            } else if (AnnotationManager.getInstance().getMode() == 4) {
                contextMenuView.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
                ((Button) contextMenuView.findViewById(R.id.btnDelete)).setText(R.string.Remove);

                contextMenuView.findViewById(R.id.btnDeleteSplit).setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                editDivider.setVisibility(View.GONE);

                updateEditButtonText();
            } else if (AnnotationManager.getInstance().getMode() == 2) {
                contextMenuView.findViewById(R.id.btnDelete).setVisibility(View.GONE);

                contextMenuView.findViewById(R.id.btnDeleteSplit).setVisibility(View.GONE);
                editDivider.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                updateEditButtonText();
            }
        } else {
            bringToFrontButton.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            bringToFrontDivider.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            editButton.setVisibility(View.GONE);
            editDivider.setVisibility(View.GONE);
        }

        // The anchor is set only when the tooltip is created, from the selection rectangle shifted
        // to screen coordinates.
        if (contextMenuTooltip == null) {
            RectF screenRect = toScreenRect(rectF);
            contextMenuTooltip = new Tooltip(contextMenuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            contextMenuTooltip.setSide(4);
            contextMenuTooltip.setAnchorRect(screenRect);
            contextMenuTooltip.setBackgroundColor(0xFF000000);
        }
        contextMenuTooltip.show(getActivity().getWindow().getDecorView());
    }

    @Override
    public void onFinishDrawing() {
        MXAlertDialog.showAlertWithTitle(getActivity(), getString(R.string.No_Internet_Connection),
                getString(R.string.Please_try_again_once_you_have_a_network_connection), R.string.OK,
                new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onDismiss() {
                    }
                });
    }

    @Override
    public void onSelectionCleared() {

    }

    protected boolean checkBinder() {
        return ConversationUtils.isNotBlocked(binder);
    }

    protected boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Orientation stays locked for as long as full screen is on and is released when it is turned
     * off.
     */
    protected void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        if (this.fullScreen) {
            AppUtils.lockOrientation(true, getActivity());
        } else {
            AppUtils.lockOrientation(false, getActivity());
        }
    }

    /**
     * Jumps without animation and does nothing before onCreateView has set the pager.
     */
    protected void setCurrentPage2(int page) {
        if (pager != null) {
            pager.setCurrentItem(page, false);
        }
    }

    @Override
    public boolean hasPendingChanges() {
        return sortOptions != null && sortOptions.getCurrentEntity() != null;
    }

    @Override
    public void addShapeAt(final TextTagData textTagData, float x, float y) {
        Log.d(LOG_TAG, "showTextStyleSelectView() called with: " + "textTagData = [" + textTagData + "], x = [" + x
                + "], y = [" + y + "]");

        final TextStyleSelectView textStyleSelectView = new TextStyleSelectView(getActivity());
        textStyleSelectView.initViews();
        // set touch listener
        textStyleSelectView.setOnTouchListener(new View.OnTouchListener() {
            private float startX;
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Saves the offset from the finger to the popup corner so the popup keeps its
                    // grip point. For example, popupX 350 with rawX 400 stores -50, and a finger
                    // at 450 then moves the popup to 400.
                    startX = popupX - event.getRawX();
                    startY = popupY - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    popupX = (int) (event.getRawX() + startX);
                    popupY = (int) (event.getRawY() + startY);

                    textStylePopup.update(popupX, popupY, -2, -2);
                    break;
                }
                // Every touch is consumed, so touches on the panel only drag it.
                return true;
            }
        });
        textStyleSelectView.setTextTagData(textTagData);
        // A measure spec of 0 is UNSPECIFIED, so the measured size is the panel's preferred size,
        // which the placement below uses.
        textStyleSelectView.measure(0, 0);
        textStyleSelectView.setListener(new TextStyleSelectView.TextStyleListener() {
            @Override
            public void onFontFamilyChanged(String fontFamily) {
                textTagData.fontFamily = fontFamily;
                getPageFragment().updateTextTag(textTagData);
            }

            @Override
            public void onClose() {
                getPageFragment().hideTextStyle();
            }

            @Override
            public void onFontStyleChanged(String fontStyle) {
                textTagData.fontStyle = fontStyle;
                getPageFragment().updateTextTag(textTagData);
            }

            @Override
            public void onFontSizeDecreased() {
                // Size changes by one per tap, and no bounds are applied here.
                textTagData.fontSize -= 1;
                getPageFragment().updateTextTag(textTagData);
            }

            @Override
            public void onStrokeColorChanged(int color) {
                textTagData.strokeColor = color;
                getPageFragment().updateTextTag(textTagData);
            }

            @Override
            public void onFontColorChanged(int color) {
                textTagData.fontColor = color;
                getPageFragment().updateTextTag(textTagData);
            }

            @Override
            public void onBoldChanged(boolean bold) {
                textTagData.bold = bold;
                getPageFragment().updateTextTag(textTagData);
            }

            @Override
            public void onFontSizeIncreased() {
                textTagData.fontSize += 1;
                getPageFragment().updateTextTag(textTagData);
            }

            @Override
            public void onItalicChanged(boolean italic) {
                textTagData.italic = italic;
                getPageFragment().updateTextTag(textTagData);
            }
        });

        popupX = (int) x - textStyleSelectView.getMeasuredWidth() / 2;
        popupY = (int) y - textStyleSelectView.getMeasuredHeight();
        // A new popup replaces the field on each call; it is dismissed only by onViewReady or
        // onDestroy.
        textStylePopup = new PopupWindow(textStyleSelectView, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        textStylePopup.setOutsideTouchable(false);
        textStylePopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP, popupX, popupY);
    }

    /**
     * Only the vertical position changes: the PageFragment's on-screen y offset is added to top
     * and bottom, and x stays the same. For example, top 100 in a fragment at screen y 210 becomes
     * 310.
     */
    public RectF toScreenRect(RectF rectF) {
        RectF ret = new RectF(rectF);
        int[] location = new int[2];
        getPageFragment().getLocationOnScreen(location);
        ret.top += location[1];
        ret.bottom += location[1];
        return ret;
    }

    @Override
    public void addBubbleTag(BubbleTagData bubbleTagData) {
        Log.d(LOG_TAG, "editAudioBubble() called with: " + "bubbleTagData = [" + bubbleTagData + "]");
        Bundle args = new Bundle();
        args.putParcelable("BubbleTagData", bubbleTagData);
        Class editorClass = bubbleTagData.audio ? AudioBubbleEditor.class : BubbleEditor.class;
        UiUtils.startFragmentForResult(getActivity(), this, 203, ActivityNavigator.getActivityClass(8), editorClass.getName(),
                args, editorClass.getName());
    }

    @Override
    public void editBubbleTag(BubbleTagData bubbleTagData) {
        Log.d(LOG_TAG, "createAudioBubble() called with: " + "bubbleTagData = [" + bubbleTagData + "]");
        Bundle args = new Bundle();
        args.putParcelable("BubbleTagData", bubbleTagData);
        UiUtils.startFragmentForResult(getActivity(), this, 203, ActivityNavigator.getActivityClass(8), AudioBubbleCreator.class.getName(),
                args, AudioBubbleCreator.class.getName());
    }

    @Override
    public void addTextElement(String text, float x, float y, Integer fontColor, float fontSize, Integer strokeColor,
            float strokeWidth, Typeface typeface) {
        Log.d(LOG_TAG, "showBubbleText() called with: " + "text = [" + text + "], x = [" + x + "], y = [" + y + "], fontColor = ["
                + fontColor + "], fontSize = [" + fontSize + "], strokeColor = [" + strokeColor + "], strokeWidth = ["
                + strokeWidth + "], typeface = [" + typeface + "]");
        LinearLayout container = new LinearLayout(getActivity());
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        container.setOrientation(LinearLayout.VERTICAL);

        BubbleTextView bubbleTextView = new BubbleTextView(getActivity(), fontColor, fontSize, strokeColor, strokeWidth, typeface);
        bubbleTextView.setText(text);
        container.addView(bubbleTextView, containerParams);
        bubbleTooltip = new Tooltip(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bubbleTooltip.setSide(4);
        bubbleTooltip.setAnchorRect(new RectF(x, y, x, y));
        bubbleTooltip.setBackgroundColorResource(R.color.white);
        bubbleTooltip.setDismissOnTouchOutside(true);
        bubbleTooltip.show(getActivity().getWindow().getDecorView());
        pager.setPrimaryFragmentVisible(true);
        bubbleTooltip.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                pager.setPrimaryFragmentVisible(false);
            }
        });
    }

    @Override
    public void applyStrokeStyle(Integer strokeColor, float strokeWidth) {

    }

    @Override
    public void showMessage(String message) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate()");
        if (getArguments() != null) {
            sortOptions = new PageItem();
            Object obj = null;
            if (savedInstanceState != null) {
                obj = Parcels.unwrap(savedInstanceState.getParcelable("entity"));
            }
            if (obj == null) {
                obj = Parcels.unwrap(getArguments().getParcelable("entity"));
            }
            BinderFile file = null;
            if (obj instanceof BinderPageVO) {
                currentEntity = new Page();
                BinderPageVO pageVO = (BinderPageVO) obj;
                currentEntity.setId(pageVO.getItemId());
                currentEntity.setObjectId(pageVO.getObjectId());
                // The Page here was just created, so the folder fallback below runs only if that
                // page already reports a file.
                file = ((Page) currentEntity).getFile();
            } else if (obj instanceof BinderFileVO) {
                currentEntity = new BinderFile();
                BinderFileVO fileVO = (BinderFileVO) obj;
                currentEntity.setId(fileVO.getItemId());
                currentEntity.setObjectId(fileVO.getObjectId());
                file = (BinderFile) currentEntity;
            }

            Object pageFolderObj = Parcels.unwrap(getArguments().getParcelable("folder"));
            if (pageFolderObj instanceof BinderFolderVO) {
                folder = ((BinderFolderVO) pageFolderObj).toBinderFolder();
            } else if (file != null) {
                folder = file.getFolder();
            }

            WorkflowTask transaction = null;
            BinderTransactionVO transactionVO = (BinderTransactionVO) Parcels.unwrap(getArguments().getParcelable("transaction"));
            if (transactionVO != null) {
                transaction = transactionVO.toBinderTransaction();
            }

            boolean justShowThisFile = getArguments().getBoolean("extra_just_show_this_file", false);
            Log.i(LOG_TAG, "onCreate: transaction={} justShowThisFile={}", transaction, justShowThisFile);

            BinderFlow flow = null;
            BinderFlowVO flowVO = (BinderFlowVO) Parcels.unwrap(getArguments().getParcelable("flow"));
            if (flowVO != null) {
                flow = flowVO.toBinderFlow();
            }
            Log.i(LOG_TAG, "onCreate: flow={}", flow);

            TodoItem2 todo = null;
            BinderTodoVO todoVO = (BinderTodoVO) Parcels.unwrap(getArguments().getParcelable("todo"));
            if (todoVO != null) {
                todo = todoVO.toBinderTodo();
            }
            Log.i(LOG_TAG, "onCreate: todo={}", todo);

            binder = new Board();
            binder.setObjectId(getArguments().getString("binderId"));
            // With no sort options in the arguments, sorting is off (-1) and ordering is 0.
            sortOptions.setSortType(getArguments().getInt("sortType", -1));
            sortOptions.setSortOrdering(getArguments().getInt("sortOrdering", 0));
            sortOptions.setCurrentEntity(currentEntity);
            sortOptions.setFolder(folder);
            sortOptions.setBoard(binder);
            sortOptions.setFlow(flow);
            sortOptions.setTodo(todo);
            sortOptions.setTransaction(transaction);
            sortOptions.setJustShowThisFile(justShowThisFile);
        }

        pagerObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                onPagerDataChanged();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView()");
        mRootView = inflater.inflate(getLayoutResId(), container, false);
        pager = (BinderPager) mRootView.findViewById(R.id.pager);
        pager.setOnDragListener(this);
        pager.setOnCorePagerListener(this);
        pager.setOnPageContainerListener(this);

        if (pager == null) {
            throw new IllegalStateException("No pager component found!");
        }

        pager.addOnPageChangeListener(this);
        pager.setOffscreenPageLimit(0);
        pager.setTag(sortOptions);

        pagerAdapter = new BinderPagerAdapter(super.getChildFragmentManager());
        pagerAdapter.setPageListener(this);
        // PageFragments restored by the child fragment manager after recreation exist before the
        // adapter creates any, so they get this PageControl here.
        if (getChildFragmentManager().getFragments() != null) {
            List<android.support.v4.app.Fragment> fragmentList = getChildFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof PageFragment) {
                    ((PageFragment) fragment).setPageControl(this);
                }
            }
        }

        // The observer is registered before setAdapter so that every data change reaches
        // onPagerDataChanged.
        pagerAdapter.registerDataSetObserver(pagerObserver);
        pager.setAdapter(pagerAdapter);

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onDestroyView() {
        if (pagerAdapter != null) {
            pagerAdapter.unregisterDataSetObserver(pagerObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        super.onDestroy();
        if (pager != null) {
            pager.removeAllViews();
            pager.removeOnPageChangeListener(this);
        }

        if (contextMenuTooltip != null && contextMenuTooltip.isShowing()) {
            contextMenuTooltip.dismiss();
            contextMenuTooltip = null;
        }
        if (textStylePopup != null && textStylePopup.isShowing()) {
            textStylePopup.dismiss();
            textStylePopup = null;
        }
        if (bubbleTooltip != null && bubbleTooltip.isShowing()) {
            bubbleTooltip.dismiss();
            bubbleTooltip = null;
        }
        if (indicatorPopup != null && indicatorPopup.isShowing()) {
            indicatorPopup.dismiss();
            indicatorPopup = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pager != null) {
            int idx = pager.getCurrentItem();

            if (pagerAdapter != null) {
                EntityBase entity = pagerAdapter.getEntity(idx);
                if (entity instanceof Page) {
                    BinderPageVO pageVO = new BinderPageVO();
                    pageVO.copyFrom((Page) entity);
                    outState.putParcelable("entity", Parcels.wrap(pageVO));
                } else if (entity instanceof BinderFile) {
                    BinderFileVO fileVO = new BinderFileVO();
                    fileVO.copyFrom((BinderFile) entity);
                    outState.putParcelable("entity", Parcels.wrap(fileVO));
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(LOG_TAG, "onPageSelected(), position={}", position);
        showPageNameToast(position);
        if (pagerAdapter != null) {
            currentFile = getFileOf(pagerAdapter.getEntity(position));
        }
    }

    @Override
    public void onPageChosen(int position) {
        onPageSelected(position);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onViewReady() {
        Log.d(LOG_TAG, "hideTextStyleSelectView() called with: ");
        if (textStylePopup != null) {
            textStylePopup.dismiss();
            textStylePopup = null;
        }
    }

    @Override
    public void onSingleTapConfirmed(final MotionEvent event) {

    }

    @Override
    public void onLongPress(final MotionEvent event) {

    }

    @Override
    public void addAudioTag(String uri, long start, long duration) {

    }

    /**
     * Returns -1 until onCreateView has set the pager.
     */
    protected int getCurrentPosition() {
        if (pager != null) {
            return pager.getCurrentItem();
        }
        return -1;
    }

    /**
     * Hook called from pagerObserver each time the adapter reports a data change; empty here.
     */
    protected void onPagerDataChanged() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                if (FeatureFlags.getInstance().isEnabled(R.bool.enable_check_unsupported_file)) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        ContentResolver cR = getContext().getContentResolver();
                        String type = cR.getType(uri);
                        if (!isSupportedImageType(type)) {
                            Log.e(LOG_TAG, "The image file is not supported.");
                            return;
                        }
                    }
                }

                String path = AppUtils.saveAnnotationImage(getContext(), data);
                if (path != null) {
                    if (getPageFragment() != null) {
                        getPageFragment().addImage(path);
                    } else {
                        Log.i(LOG_TAG, "getPrimaryFragment() is null.");
                    }
                } else {
                    Log.e(LOG_TAG, "The image path is null when add image annotation.");
                }
            }
        } else if (requestCode == 202 || requestCode == 204) {
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("KEY_SIGN_FILE_PATH");
                getPageFragment().addSignature(path);
            }
        } else if (requestCode == 203) {
            if (resultCode == Activity.RESULT_OK) {
                BubbleTagData bubbleTagData = data.getParcelableExtra("BubbleTagData");
                getPageFragment().updateBubbleTag(bubbleTagData);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBringToFront) {
            getPageFragment().bringToFront();
        } else if (v.getId() == R.id.btnEdit) {
            getPageFragment().edit();
        } else if (v.getId() == R.id.btnDelete) {
            getPageFragment().delete();
        } else if (v.getId() == R.id.btnDone) {
            getPageFragment().done();
        }
    }

    /**
     * Returns a page's file, the file itself, or null for any other entity or null input.
     */
    protected BinderFile getFileOf(EntityBase entity) {
        if (entity instanceof Page) {
            return ((Page) entity).getFile();
        }

        if (entity instanceof BinderFile) {
            return (BinderFile) entity;
        }

        return null;
    }

    public EntityBase getCurrentEntity() {
        return currentEntity;
    }

    /**
     * Returns -1 whether or not the adapter exists.
     */
    protected int removeFromAdapter(EntityBase entity) {
        if (pagerAdapter != null) {
            pagerAdapter.removeItem(entity);
        }

        return -1;
    }

    /**
     * Valid only after onCreateView has created the adapter; the result is whatever the adapter
     * reports as its primary item, which may be null.
     */
    public PageFragment getPageFragment() {
        return (PageFragment) pagerAdapter.getPrimaryItem();
    }

    /**
     * "UNKNOWN" stays the result for entities other than Page and BinderFile and for pages without
     * a file.
     */
    public String getEntityName(EntityBase entity) {
        String abbrName = "UNKNOWN";
        if (entity instanceof Page) {
            BinderFile binderFile = ((Page) entity).getFile();
            if (binderFile != null) {
                abbrName = EntityNames.getName(binderFile);
            }
        } else if (entity instanceof BinderFile) {
            abbrName = EntityNames.getName((BinderFile) entity);
        }

        return abbrName;
    }

    @Override
    public void showImagePicker() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mPermissionHelper.requestPermission(activity, 20150, new
                PermissionHelper.PermissionCallback() {
                    @Override
                    public void onPermissionResult(int requestCode) {
                        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        if (!FeatureFlags.getInstance().isEnabled(R.bool.enable_check_unsupported_file)) {
                            intent.setType("image/*");
                        } else {
                            intent.setType("*/*");
                            String[] supportedImageMimeTypes = getSupportedImageMimeTypes();
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, supportedImageMimeTypes);
                        }
                        startActivityForResult(intent, 201);
                    }
                });
    }

    public EntityBase getCurrentPageItem() {
        int idx = getCurrentPosition();
        if (pagerAdapter != null) {
            return pagerAdapter.getEntity(idx);
        }
        return null;
    }

    @Override
    public void onFileUrlSelected(String fileUrl) {

    }

    @Override
    public void onDownloadRequested(String imgUrl, String hiResImgUrl) {

    }

    @Override
    public String getSignaturePath() {
        return null;
    }

    @Override
    public String getInitialsPath() {
        return null;
    }

    @Override
    public void updateSelectionBounds(boolean isShow, RectF rectF) {
        Log.d(LOG_TAG, "showBubblePlayIndicator() called with: isShow = [" + isShow + "], rectF = [" + rectF + "]");
        if (!isAdded()) {
            return;
        }
        int size = (int) getResources().getDimension(R.dimen.audio_play_indicator_size);
        if (indicatorPopup == null) {
            playIndicatorView = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            playIndicatorView.setLayoutParams(lp);
            playIndicatorView.getLayoutParams().height = size;
            playIndicatorView.getLayoutParams().width = size;
            playIndicatorView.setImageResource(R.drawable.audio_play_indicator);
            playIndicatorView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            indicatorPopup = new PopupWindow(playIndicatorView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        AnimationDrawable anim = (AnimationDrawable) playIndicatorView.getDrawable();
        if (isShow) {
            size /= 2;
            RectF screenRect = toScreenRect(rectF);
            indicatorPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.LEFT | Gravity.TOP,
                    (int) screenRect.centerX() - size, (int) screenRect.centerY() - size);

            anim.start();
        } else {
            anim.stop();
            indicatorPopup.dismiss();
        }
    }

    @Override
    public void onPageContainerSelected() {
    }

    @Override
    public void onPageContainerUnselected() {
    }

    @Override
    public void notifyStateChanged() {
        if (pager != null) {
            pager.reloadPages();
        }
    }

    /**
     * Hook receiving the annotation code of a drop, or 0 when the drag ends; empty here.
     */
    public void onDropped(int type) {

    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action = event.getAction();
        switch (action) {
        case DragEvent.ACTION_DRAG_STARTED:
        case DragEvent.ACTION_DRAG_LOCATION:
            break;
        case DragEvent.ACTION_DRAG_ENTERED:
            Log.i(LOG_TAG, "----ACTION_DRAG_ENTERED---");
            break;
        case DragEvent.ACTION_DRAG_EXITED:
            Log.i(LOG_TAG, "----ACTION_DRAG_EXITED----");
            break;
        case DragEvent.ACTION_DRAG_ENDED:
            Log.i(LOG_TAG, "----ACTION_DRAG_ENDED----");
            onDropped(0);
            break;
        case DragEvent.ACTION_DROP:
            Log.i(LOG_TAG, "----ACTION_DROP----");
            // The first clip item's text selects the code passed to addAnnotation: "signature" 60,
            // "ab" 70, "date" 80, "checkbox" 100 and "text" 90. The local state must be a
            // SignatureView, and its size centres the new annotation on the drop point. For
            // example, a drop at (400, 300) with a 200x80 view gives a left of 300 and a top of
            // 260.
            ClipData item = event.getClipData();
            SignatureView localState = (SignatureView) event.getLocalState();
            if (item != null) {
                String text = item.getItemAt(0).getText().toString();
                if (TextUtils.equals(text, "signature")) {
                    getPageFragment().addAnnotation(60,
                            (int) event.getX() - localState.getWidth() / 2,
                            (int) event.getY() - localState.getHeight() / 2, localState.getWidth(),
                            localState.getHeight());
                    onDropped(60);
                } else if (TextUtils.equals(text, "ab")) {
                    getPageFragment().addAnnotation(70,
                            (int) event.getX() - localState.getWidth() / 2,
                            (int) event.getY() - localState.getHeight() / 2, localState.getWidth(),
                            localState.getHeight());
                    onDropped(70);
                } else if (TextUtils.equals(text, "date")) {
                    getPageFragment().addAnnotation(80,
                            (int) event.getX() - localState.getWidth() / 2,
                            (int) event.getY() - localState.getHeight() / 2, localState.getWidth(),
                            localState.getHeight());
                    onDropped(80);
                } else if (TextUtils.equals(text, "checkbox")) {
                    getPageFragment().addAnnotation(100,
                            (int) event.getX() - localState.getWidth() / 2,
                            (int) event.getY() - localState.getHeight() / 2, localState.getWidth(),
                            localState.getHeight());
                    onDropped(100);
                } else if (TextUtils.equals(text, "text")) {
                    getPageFragment().addAnnotation(90,
                            (int) event.getX() - localState.getWidth() / 2,
                            (int) event.getY() - localState.getHeight() / 2, localState.getWidth(),
                            localState.getHeight());
                    onDropped(90);
                }
            }
            break;
        default:
            return false;
        }
        return true;
    }

    @Override
    public void setShapeDrawTool(AnnotationType drawTool) {

    }
}
