/*
 * A ViewPager that pages through binder entities (files and their pages) held by a
 * BinderPagerAdapter and filled from a PageLoader. The loader is created at construction,
 * initialized from a PageItem tag and attached when the view joins a window, and cleaned up,
 * detached and dropped on detach, together with the EventBus registration. loadPages asks the
 * loader for a fresh list, expands the file being shown into its pages, gives the list to the
 * adapter and listener, then restores the position and reports the result through
 * OnCorePagerListener. onInterceptTouchEvent decides when a touch becomes a page swipe, and
 * EventBus events 501 to 504 are forwarded to the OnPageContainerListener.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.belrazo.binder.activity.BusEvent;
import com.belrazo.binder.common.page.PageFragment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;
import java.util.Map;

public class BinderPager extends ViewPager implements BinderPagerView {
    private static final String TAG = BinderPager.class.getSimpleName();

    protected PageLoader pageLoader;
    private OnCorePagerListener corePagerListener;
    private OnPageContainerListener pageContainerListener;
    /**
     * Where the last ACTION_DOWN landed, in view pixels; it is the origin for the horizontal move
     * check and is zeroed on ACTION_UP.
     */
    private Point lastTouch = new Point();
    private boolean pageSwitchEnabled = true;
    /**
     * Starts as 25 in dp and is turned into pixels by initPager; touches closer than this to the
     * left edge are edge touches.
     */
    private int edgeMargin = 25;
    /**
     * Right-hand edge threshold in pixels, computed in initPager as screen width minus edgeMargin.
     */
    private int edgeLimit = 0;


    /**
     * Its tap, long-press, download and file-URL callbacks are driven by onSubscribeEvent from
     * EventBus events.
     */
    public interface OnPageContainerListener {
        void onSingleTapConfirmed(MotionEvent event);

        void onLongPress(MotionEvent event);

        void onDownloadRequested(String url, String name);

        void onFileUrlSelected(final String url);

        void onPageContainerSelected();

        void onPageContainerUnselected();
    }

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPager(context);
    }

    /**
     * False when there is no adapter or no entity at the current position; otherwise decided by
     * isSpecialPage.
     */
    private boolean isCurrentPageSpecial() {
        BinderPagerAdapter adapter = (BinderPagerAdapter) getAdapter();
        int pageNo = super.getCurrentItem();
        if (adapter != null) {
            EntityBase item = adapter.getEntity(pageNo);
            if (item != null && isSpecialPage(item)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the pager to the given item, or to the first item if it isn't listed.
     */
    @Override
    public void jumpTo(EntityBase file) {
        // An entity that is not in the adapter falls back to position 0.
        Log.d(TAG, "jumpTo page=" + file);

        BinderPagerAdapter adapter = (BinderPagerAdapter) getAdapter();
        if (adapter != null) {
            int pageNo = adapter.indexOf(file);
            pageNo = (pageNo != -1)?pageNo:0;
            // Goes through this class's two-argument override, which logs the smoothScroll flag
            // but moves with ViewPager's one-argument setCurrentItem.
            setCurrentItem(pageNo, true);
            // Only position 0, which includes the fallback for an unlisted entity, gets a direct
            // onCurrentPageChanged call here.
            if(0 == pageNo && corePagerListener != null)
            {
                corePagerListener.onCurrentPageChanged(0);
            }
        }
    }

    /**
     * Reload all the page viewer
     */
    @Override
    public void reload2() {
        // Reloads without checking whether the current item is still listed.
        loadPages(false);
    }

    @Override
    public <T> void onPageListChanged(List<T> tail) {
        // Only the first element is examined, and it is reported only when it is a BinderFile.
        if (tail != null && !tail.isEmpty()) {
            T obj = tail.get(0);
            if (corePagerListener != null && obj instanceof BinderFile) {
                corePagerListener.onFileChanged((BinderFile) obj);
            }
        }
    }

    /**
     * Passes the visibility flag to the primary fragment.
     */
    public void setPrimaryFragmentVisible(boolean enabled) {
        // Needs an adapter whose primary item is set, since getPrimaryFragment's result is used
        // directly.
        getPrimaryFragment().setPageVisible(enabled);
    }

    protected PageFragment getPrimaryFragment() {
        Log.d(TAG, "getPrimaryFragment ");
        BinderPagerAdapter adapter = (BinderPagerAdapter) getAdapter();
        if (adapter != null) {
            // The adapter's primary item must be a PageFragment for this cast to hold.
            return (PageFragment) adapter.getPrimaryItem();
        }
        return null;
    }


    protected int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating so the result is rounded; 25 dp at density 1.5 gives 37.5 +
        // 0.5 = 38 px.
        return (int) (dp * scale + 0.5f);
    }

    public void cleanupPageLoader() {
        if (pageLoader != null) {
            pageLoader.cleanup();
        }
    }

    protected int getDensityDpi(final Context context) {
        if(context == null) {
            // A null context yields 0.
            return 0;
        }
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    @Override
    public <T> void onListRefreshed(List<T> tail) {
        loadPages(true);
    }

    protected int getScreenWidthDp(final Context context) {
        // Converts pixels to dp using densityDpi / 160; a 1080 px wide screen at 480 dpi gives a
        // scale of 3 and 360 dp.
        float scale = getDensityDpi(context) / 160f;
        int screenWidth = (int) (context.getResources().getDisplayMetrics().widthPixels / scale);
        return screenWidth;
    }

    protected void initPager(Context context) {
        Log.d(TAG, "init(context) ");
        // Converts edgeMargin in place from dp to px, so this must run only once per instance or
        // the margin would be scaled twice.
        edgeMargin = dpToPx(context, edgeMargin);
        // Screen width goes to dp and back to px, then the margin is subtracted; 360 dp at density
        // 3 gives 1080 px, minus a 75 px margin, for a limit of 1005 px.
        edgeLimit = dpToPx(context, getScreenWidthDp(context)) - edgeMargin;
        createPageLoader();
    }

    protected void createPageLoader() {
        // Overridable factory, used at construction and again on reattach after a detach has
        // dropped the loader.
        pageLoader = new PageLoaderImpl();
    }


    protected boolean isRotated90(EntityBase item) {
        if (item instanceof Page) {
            Page page = (Page) item;
            // Page type 90 is the only case this method reports as rotated; any other type or
            // non-Page entity gives false.
            if (page.getPageType() == 90) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onDetachedFromWindow nulls the loader, so a view that is attached again gets a fresh one
        // here.
        if (pageLoader == null) {
            createPageLoader();
        }
        // The loader is attached before bus registration, so events arriving after registration
        // find a live loader.
        attachPageLoader();
        registerEventBus();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleanup runs before detachView, and the reference is cleared so the next attach creates
        // a new loader.
        if (pageLoader != null) {
            pageLoader.cleanup();
            pageLoader.detachView();
            pageLoader = null;
        }
        unregisterEventBus();
        super.onDetachedFromWindow();
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without a primary fragment the pager never takes touches away from its children.
        if (getPrimaryFragment() == null) {
            return false;
        }

        // Switching turned off or a fragment that blocks interception or swiping leaves every
        // touch with the page content.
        if (!pageSwitchEnabled || getPrimaryFragment().isInterceptBlocked() || getPrimaryFragment().isSwipeBlocked()) {
            return false;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // resetGesture is an empty hook here, called at the start of each gesture.
            resetGesture();
            lastTouch.x = (int) ev.getX();
            lastTouch.y = (int) ev.getY();
            // touches near the left or right edge are intercepted unless the current page is special
            if (lastTouch.x < edgeMargin || lastTouch.x > edgeLimit) {
                // With a 50 px margin, a press at x = 30 is intercepted unless the current page is
                // special.
                return !isCurrentPageSpecial();
            }
        }
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Zeroed so a later move without a fresh ACTION_DOWN measures from the left edge.
            lastTouch.x = 0;
            lastTouch.y = 0;
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Only single-pointer moves are checked, so multi-finger gestures such as pinch stay
            // with the page; the result is returned directly and ViewPager's own check is skipped.
            if (isSwipeAllowed() && ev.getPointerCount() == 1) {
                Point newTouch = new Point((int) ev.getX(), (int) ev.getY());
                int touch_slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                int delta_x = Math.abs(newTouch.x - lastTouch.x);
                // Only horizontal travel counts: with a slop of 24 px, a press at x = 100 moved to
                // x = 126 gives 26 and the pager takes over.
                return delta_x >= touch_slop;

            }
        }

        // IllegalArgumentException or ArrayIndexOutOfBoundsException from ViewPager is printed and
        // turned into "do not intercept".
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException exp) {
            exp.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException exp) {
            exp.printStackTrace();
        }


        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * Forwards bus events to the page container listener.
     */
    @Subscribe
    public void onSubscribeEvent(final BusEvent event) {
        // The event type selects the callback and the cast of event.data; unknown types are
        // ignored, and nothing is forwarded while no listener is set.
        switch (event.getType()) {
            case 501:
                if (this.pageContainerListener != null) {
                    this.pageContainerListener.onSingleTapConfirmed((MotionEvent) event.data);
                }
                break;
            case 502:
                if (this.pageContainerListener != null) {
                    // For 502 the data must be a String-to-String map holding the keys "url" and
                    // "fileName".
                    Map<String, String> dataMap = (Map<String, String>) event.data;
                    this.pageContainerListener.onDownloadRequested(dataMap.get("url"), dataMap.get("fileName"));
                }
                break;
            case 503:
                if (this.pageContainerListener != null) {
                    this.pageContainerListener.onFileUrlSelected((String) event.data);
                }
                break;
            case 504:
                if (this.pageContainerListener != null) {
                    this.pageContainerListener.onLongPress((MotionEvent) event.data);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getAdapter().getCount() == 0) {
            event.getAction();
        }
        // An IllegalArgumentException from ViewPager is printed and the event is still reported as
        // consumed.
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException exp) {
            exp.printStackTrace();
        }
        return true;
    }

    /**
     * Swiping is refused on special or 90-rotated pages and when the primary fragment blocks it;
     * with no adapter or no primary fragment it is allowed.
     */
    protected boolean isSwipeAllowed() {
        BinderPagerAdapter adapter = (BinderPagerAdapter) getAdapter();
        int pageNo = super.getCurrentItem();
        if (adapter != null) {

            // The entity may be null; both checks below use instanceof and return false for null.
            EntityBase item = adapter.getEntity(pageNo);
            if (isSpecialPage(item)) {
                return false;
            } else if (isRotated90(item)) {
                return false;
            }
            PageFragment pageFragment = (PageFragment)adapter.getPrimaryItem();
            if(pageFragment != null)
            {
                return !pageFragment.isSwipeBlocked();
            } else
                return true;
        }
        return true;
    }

    protected boolean isSpecialPage(EntityBase page) {
        if (page instanceof Page) {
            Page p = (Page) page;
            int type = p.getPageType();
            // Page types 20 and 60 are the only ones treated as special; anything that is not a
            // Page never is.
            if (type == 20 || type == 60) {
                return true;
            }
        }

        return false;
    }

    @Override
    public <T> void onListLoaded(List<T> tail) {
        // isReloadSuppressed is false in this class, so every loaded list triggers a reload unless
        // a subclass overrides it.
        if (!isReloadSuppressed()) {
            loadPages(false);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        Log.d(TAG, "setCurrentItem position=" + item);
        super.setCurrentItem(item);
    }

    /**
     * Moves without animation through ViewPager's two-argument method.
     */
    public void setCurrentItemImmediately(int item) {
        Log.d(TAG, "setCurrentItem position=" + item);
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        Log.d(TAG, "setCurrentItem position=" + item + " changedByCode=" + smoothScroll);
        super.setCurrentItem(item);
    }

    @Override
    public void setListItems(List<EntityBase> pages) {
        Log.d(TAG, "setListItems pages=" + pages);

        // The listener sees the new list before the adapter is updated.
        if (this.corePagerListener != null) {
            this.corePagerListener.onListItemsChanged(pages);
        }
        BinderPagerAdapter adapter = (BinderPagerAdapter) getAdapter();
        if (adapter != null) {
            adapter.setItems(pages);
        }
    }

    public void setOnCorePagerListener(OnCorePagerListener listener) {
        this.corePagerListener = listener;
    }

    public void setOnPageContainerListener(OnPageContainerListener listener) {
        this.pageContainerListener = listener;
    }

    public void setPageSwitchEnabled(boolean enabled) {
        this.pageSwitchEnabled = enabled;
    }

    /**
     * Hook for subclasses; returning true stops onListLoaded from reloading.
     */
    protected boolean isReloadSuppressed() {
        return false;
    }

    public void attachPageLoader() {
        if (pageLoader != null) {
            Object tag = getTag();
            // A PageItem tag initializes the loader before the view is attached to it; any other
            // tag skips initialization.
            if (tag instanceof PageItem) {
                pageLoader.initialize((PageItem) tag);
            }
            pageLoader.attachView(this);
        }
    }


    public void reloadPages() {
        loadPages(false);
    }

    @Override
    public void showProgress() {

    }

    /**
     * Empty hook, called on every ACTION_DOWN that reaches the edge and move checks.
     */
    public void resetGesture() {

    }

    protected void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * keepcurrentItem is true only from onListRefreshed, which makes the callback first check that
     * the shown entity still exists.
     */
    protected void loadPages(final boolean keepcurrentItem) {
        if (pageLoader != null) {
            // Captured before the load so the position can be restored against the new list. An
            // adapter must be set.
            // On the first load (nothing listed yet) the entity the pager was opened on stands in.
            BinderPagerAdapter pagerAdapter = (BinderPagerAdapter) getAdapter();
            EntityBase shown = pagerAdapter.getCount() > 0 ? pagerAdapter.getEntity(getCurrentItem()) : null;
            if (shown == null && getTag() instanceof PageItem) {
                shown = ((PageItem) getTag()).getCurrentEntity();
            }
            final EntityBase current = shown;
            // The callback runs with whatever list the loader returns and works on that list in
            // place.
            pageLoader.reload(new ResultCallback<List<EntityBase>>() {
                @Override
                public void onCompleted(List<EntityBase> folders) {

                    // Expand the current file into its pages
                    if (current != null && current instanceof Page) {
                        // The file's entry in the new list is replaced by its pages: with [A, F,
                        // B] and F holding p1 and p2, addAll(2, …) gives [A, F, p1, p2, B] and
                        // remove(1) gives [A, p1, p2, B].
                        BinderFile binderFile = ((Page) current).getFile();
                        if (binderFile != null) {
                            List<Page> tmpPages = binderFile.getPages();
                            if (tmpPages != null && !tmpPages.isEmpty()) {
                                int index = 0;
                                for (EntityBase obj : folders) {
                                    if (obj instanceof BinderFile) {
                                        // TextUtils.equals also matches two null ids; the loop
                                        // breaks right after changing the list, so the iterator is
                                        // never advanced over the modified list.
                                        if (TextUtils.equals(binderFile.getId(), obj.getId())) {
                                            folders.addAll(index + 1, tmpPages);
                                            folders.remove(index);
                                            break;
                                        }
                                    }
                                    index++;
                                }
                            }
                        }
                    } else if (current != null && current instanceof BinderFile) {
                        // Same expansion when the shown entity is a file itself rather than one of
                        // its pages.
                        List<Page> tmpPages = ((BinderFile) current).getPages();
                        if (tmpPages != null && !tmpPages.isEmpty()) {
                            int index = 0;
                            for (EntityBase obj : folders) {
                                if (obj instanceof BinderFile) {
                                    if (TextUtils.equals(((BinderFile) current).getId(), obj.getId())) {
                                        folders.addAll(index + 1, tmpPages);
                                        folders.remove(index);
                                        break;
                                    }
                                }


                                index++;
                            }
                        }

                    }


                    //Set the list items to pager adapter
                    setListItems(folders);

                    // stays set only when the current item can't be checked against the new list
                    boolean isCurrentPageNoValid = keepcurrentItem;

                    // isSameFile starts true and is cleared as soon as the list holds the current
                    // entity, its file, or, for a current file, one of its pages; it stays true
                    // only when nothing matches.
                    if (keepcurrentItem && current != null && folders != null) {
                        boolean isSameFile = true;
                        //Check if the new files' id or instance are as same as the current entity
                        if (current instanceof Page) {
                            //If the current item is Page,
                            //and folders also contain the current page, or the file of current page, it's OK.
                            for (int i = 0; i < folders.size(); i++) {
                                EntityBase entity = folders.get(i);
                                if (entity instanceof Page) {
                                    if ((entity == current || entity.getId().equals(current.getId()))) {
                                        isSameFile = false;
                                        break;
                                    }
                                } else if (entity instanceof BinderFile) {
                                    BinderFile file = ((Page) current).getFile();
                                    if (file != null && (entity == file || entity.getId().equals(file.getId()))) {
                                        isSameFile = false;
                                        break;
                                    }
                                }
                            }
                        } else if (current instanceof BinderFile) {
                            //If the current item is BinderFile,
                            //folders must contain the current file, or a page whose file is the current file.
                            for (int i = 0; i < folders.size(); i++) {
                                EntityBase entity = folders.get(i);
                                if (entity instanceof BinderFile) {
                                    if (entity == current || entity.getId().equals(current.getId())) {
                                        isSameFile = false;
                                        break;
                                    }
                                } else if (entity instanceof Page) {
                                    BinderFile file = ((Page) entity).getFile();
                                    if (file != null && (current == file || current.getId().equals(file.getId()))) {
                                        isSameFile = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // When nothing matches and the listener reports it handled the case, the
                        // callback stops before restoring the position or reporting a page change.
                        if (isSameFile) {
                            // Let the listener handle a current item that is no longer listed
                            if (corePagerListener != null) {
                                boolean handled = corePagerListener.onCurrentItemNotFound();
                                if (handled) {
                                    return;
                                }
                            }
                        }
                        // The check has run, so the position restore below is allowed.
                        isCurrentPageNoValid = false;

                    }
                    // isCurrentPageNoValid stays true only when keepcurrentItem was set but
                    // current or the list was null; then the restore and onEmptyList are skipped.
                    if (current != null && !isCurrentPageNoValid) {
                        int pos = ((BinderPagerAdapter) getAdapter()).indexOf(current);
                        // A file that was expanded into pages is no longer listed itself, so its
                        // first page is looked up instead.
                        if (pos == -1 && current instanceof BinderFile) {
                            Page firstPage = ((BinderFile) current).getFirstPage();
                            if (firstPage != null) {
                                pos = ((BinderPagerAdapter) getAdapter()).indexOf(firstPage);
                            }
                        }
                        if (pos != -1) {
                            // Calls ViewPager directly to jump without animation and without this
                            // class's logging override.
                            BinderPager.super.setCurrentItem(pos, false);
                        }
                    }
                    if (corePagerListener != null) {
                        // A non-empty list reports the current position; an empty one calls
                        // onEmptyList unless the check above could not run.
                        if (folders != null && !folders.isEmpty()) {
                            corePagerListener.onCurrentPageChanged(getCurrentItem());
                        } else if (!isCurrentPageNoValid) {
                            corePagerListener.onEmptyList();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (corePagerListener != null) {
                        // The listener hears only about a 400 error with this exact message; every
                        // error is logged.
                        if (errorCode == 400) {
                            if ("item object not found".equals(message)) {
                                corePagerListener.onCurrentItemNotFound();
                            }
                        }
                    }
                    Log.e(TAG, "reload(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    protected void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

}
