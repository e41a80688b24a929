/*
 * Shows one page or file entity in a pager and links its annotation view to a
 * SignatureElementPresenter, which talks to the server. newInstance stores the entity as a
 * parcelable value, onCreate turns it back into a Page or BinderFile, onCreateView builds the page
 * view with a progress bar, and onViewCreated wires the view and the presenter. View edits come in
 * through the AnnotationCallback methods and go to the presenter, while the presenter's results
 * come back through the SignatureElementView methods and go to the view or the page control. The
 * presenter only exists from onViewCreated to onDestroyView, and only when a page was restored and
 * the page view is an AnnotationView; outside that span, every presenter-backed call returns
 * without doing anything.
 */
package com.belrazo.binder.common.page;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.signature.element.SignatureElementPresenter;
import com.belrazo.binder.signature.element.SignatureElementView;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import com.belrazo.binder.ui.annotation.model.AnnotationType;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.AnnotationView;
import com.belrazo.binder.ui.annotation.pageview.callback.AnnotationCallback;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.history.ElementChangeManager;
import com.belrazo.binder.ui.pager.CoreFileVO;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.common.framework.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.annotation.element.AudioElement;
import app.annotation.element.ImageElement;
import app.annotation.element.SvgElement;
import app.annotation.element.TagElement;

/**
 * One page of the page viewer: the page's image with its annotations, in the page view made for
 * its type. Its elements come from and go to the server through SignatureElementPresenter; the
 * page screen (the page control) hears what happens on the page.
 */
public class PageFragment extends Fragment implements AnnotationCallback, SignatureElementView {
    private static final String TAG = "PageFragment";

    /**
     * The view from PageViewFactory; onCreateView adds it to the layout by casting it to View, so
     * every PageView made there must also be a View.
     */
    protected PageView pageView;
    /**
     * For a file this is the rebuilt BinderFile and page is its first page; for a page, entity and
     * page are the same object.
     */
    private EntityBase entity;
    private Page page;
    private int position;
    private PageControl pageControl;
    private SignatureElementPresenter presenter;
    /**
     * Set only from outside through setPageVisible; while true, isSwipeBlocked reports the pager
     * as blocked whatever the annotation view's state.
     */
    private boolean pageVisible;
    /**
     * Ids of elements whose resource load has already started; requestImage uses it so each id is
     * loaded once per view, and onDestroyView clears it so a recreated view loads again.
     */
    private final Set<String> requestedImages = new HashSet<>();
    private ProgressBar progressBar;

    /**
     * A page is passed as a CorePageVO, a file as a CoreFileVO (id, and the binder id as name).
     */
    public static PageFragment newInstance(EntityBase entity, int position) {
        // A file and a page both store only id and object id, the object id going under "name"; a
        // null entity stores no "entity" argument, so onCreate leaves page null and the fragment
        // shows an empty view without a presenter.
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        if (entity instanceof BinderFile) {
            CoreFileVO vo = new CoreFileVO();
            vo.setId(entity.getId());
            vo.setName(entity.getObjectId());
            args.putParcelable("entity", vo);
        } else if (entity != null) {
            CorePageVO vo = new CorePageVO();
            vo.setId(entity.getId());
            vo.setName(entity.getObjectId());
            args.putParcelable("entity", vo);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            position = args.getInt("position");
            Parcelable vo = args.getParcelable("entity");
            // The same two values are read back into a new, otherwise empty entity, so any other
            // field of the entity the pager held is not carried over.
            if (vo instanceof CoreFileVO) {
                BinderFile file = new BinderFile();
                file.setId(((CoreFileVO) vo).getId());
                file.setObjectId(((CoreFileVO) vo).getName());
                entity = file;
                page = file.getFirstPage();
            } else if (vo instanceof CorePageVO) {
                page = new Page();
                page.setId(((CorePageVO) vo).getId());
                page.setObjectId(((CorePageVO) vo).getName());
                entity = page;
            }
        }
    }

    public EntityBase getEntity() {
        return entity;
    }

    public Page getPage() {
        return page;
    }

    public int getPosition() {
        return position;
    }

    public void setPageControl(PageControl pageControl) {
        // This may run before or after the view exists: onViewCreated passes the stored
        // pageControl on too, so either order reaches the annotation view.
        this.pageControl = pageControl;
        if (getAnnotationView() != null) {
            getAnnotationView().setPageControl(pageControl);
        }
    }

    protected PageView createPageView(int type) {
        return PageViewFactory.getInstance().createPageView(getContext(), type);
    }

    /**
     * The annotation view of the page, or null when the page is shown another way.
     */
    public AnnotationView getAnnotationView() {
        return pageView instanceof AnnotationView ? (AnnotationView) pageView : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        // Without a page the view is made for type 0.
        pageView = createPageView(page != null ? page.getPageType() : 0);
        root.addView((View) pageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(inflater.getContext());
        // Hidden until the presenter calls showProgress; centering it in the FrameLayout places it
        // over the page.
        progressBar.setVisibility(View.GONE);
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AnnotationView annotationView = getAnnotationView();
        // Without an annotation view or a page, no presenter is made and the fragment only shows
        // the bare view.
        if (annotationView == null || page == null) {
            return;
        }
        annotationView.setPageControl(pageControl);
        annotationView.setModelCallback(this);
        // The page size is given to the view before the presenter loads anything, so elements and
        // background can be placed in page coordinates.
        annotationView.setPageSize(page.getWidth(), page.getHeight());
        presenter = new SignatureElementPresenter();
        presenter.setContext(getContext());
        presenter.setPage(page);
        // attach comes before refreshResources so the presenter already has this fragment to
        // report the loaded page and elements to.
        presenter.attach(this);
        presenter.refreshResources();
    }

    @Override
    public void onDestroyView() {
        requestedImages.clear();
        if (presenter != null) {
            presenter.detach();
            presenter.cleanup();
            // Nulling the presenter makes the AnnotationCallback methods and isLocal fall back to
            // doing nothing once the view is gone.
            presenter = null;
        }
        super.onDestroyView();
    }

    public void enablePositionComment(boolean show) {
        if (pageView != null) {
            pageView.setPositionCommentEnable(show);
        }
    }

    /**
     * The pager may not swipe away while the page is annotated or while its bubble text is shown.
     */
    public boolean isSwipeBlocked() {
        AnnotationView view = getAnnotationView();
        // When the view is in a normal state, swiping is blocked only by pageVisible.
        return pageVisible || (view != null && (view.isAnnotating() || view.hasSelectedElement()));
    }

    /**
     * A zoomed page takes the drags itself.
     */
    public boolean isInterceptBlocked() {
        AnnotationView view = getAnnotationView();
        return view != null && view.isBackgroundReady();
    }

    public void setPageVisible(boolean visible) {
        this.pageVisible = visible;
    }

    public void getLocationOnScreen(int[] location) {
        if (getView() != null) {
            getView().getLocationOnScreen(location);
        }
    }

    public void startAnnotation(AnnotationType tool) {
        if (getAnnotationView() != null) {
            getAnnotationView().startAnnotationWithShapeDrawTool(tool);
        }
    }

    public void stopAnnotation(boolean save) {
        if (getAnnotationView() != null) {
            getAnnotationView().stopAnnotation2(save);
        }
    }

    /**
     * Drops a sign field of the type into the box (view coordinates of the page).
     */
    public void addAnnotation(int type, int x, int y, int width, int height) {
        AnnotationView view = getAnnotationView();
        if (view != null) {
            // the page stays annotating, so the field dropped can be taken up again
            view.startAnnotationWithShapeDrawTool(AnnotationType.None);
            view.startDrawing(type, x, y, width, height);
        }
    }

    public void addImage(String path) {
        if (getAnnotationView() != null) {
            getAnnotationView().bindDrawElement(path);
        }
    }

    /**
     * Puts the signature image into the selected signature or initials field, or else places it
     * on the page with the signature tool.
     */
    public void addSignature(String path) {
        AnnotationView view = getAnnotationView();
        if (view == null || path == null) {
            return;
        }
        SvgElement current = view.getCurrentElement();
        // There is an element id but no element object; starting the Sign tool and scrolling to
        // that id is tried to bring the element back as the current one.
        if (current == null && view.getCurrentElementId() != null) {
            // the field picked while signing is taken up with the sign tool to be filled
            view.startAnnotationWithShapeDrawTool(AnnotationType.Sign);
            view.scrollToElement(view.getCurrentElementId());
            current = view.getCurrentElement();
        }
        // Only an ImageElement of either of these two default sizes is filled in place; it is
        // marked signed in AnnotationManager and saved with no callback before annotating stops.
        if (current instanceof ImageElement && (current.getDefaultSize() == 60 || current.getDefaultSize() == 70)) {
            ImageElement field = (ImageElement) current;
            field.setImagePath(path);
            AnnotationManager.getInstance().setSigned(field.getUniqueId(), true);
            view.saveCurrent(null);
            // signed: the page stops annotating, so a tap on my next field fills that one
            view.stopAnnotation2(false);
        } else if (current != null && current.getType() == AnnotationType.Signature) {
            // A current Signature-type element that is not such an image field has the path
            // applied as its content.
            view.applyTextToElement(path);
        } else {
            // With no fitting element, a new element is placed with the Signature tool.
            view.startAnnotationWithShapeDrawTool(AnnotationType.Signature);
            view.bindDrawElement(path);
        }
    }

    public void updateBubbleTag(BubbleTagData data) {
        AnnotationView view = getAnnotationView();
        if (view == null || data == null) {
            return;
        }
        // a fresh tool would forget where the page was tapped
        if (view.getShapeDrawTool() != AnnotationType.AudioBubble) {
            view.startAnnotationWithShapeDrawTool(AnnotationType.AudioBubble);
        }
        view.onAudioBubbleSaved2(data);
    }

    public void updateTextTag(TextTagData data) {
        if (getAnnotationView() != null) {
            getAnnotationView().setTextTagData(data);
        }
    }

    public void hideTextStyle() {
        if (pageControl != null) {
            pageControl.onViewReady();
        }
    }

    /**
     * Puts the selected element on top of the others.
     */
    public void bringToFront() {
        if (getAnnotationView() != null && getAnnotationView().getCurrentElement() != null) {
            getAnnotationView().removeCurrentElement();
        }
    }

    public void edit() {
        if (getAnnotationView() != null && getAnnotationView().getCurrentElement() != null) {
            getAnnotationView().redraw();
        }
    }

    public void delete() {
        if (getAnnotationView() != null) {
            getAnnotationView().deleteSelectedElements();
        }
    }

    public void done() {
        if (getAnnotationView() != null) {
            getAnnotationView().completeEditing();
        }
    }

    public void undo() {
        // Undo and redo act on the shared ElementChangeManager, not only on this page, and run
        // even when the fragment has no view.
        ElementChangeManager.getInstance().undo();
    }

    public void redo() {
        ElementChangeManager.getInstance().redo();
    }

    public void showCommentAt(float x, float y) {
        if (getAnnotationView() != null) {
            getAnnotationView().showCommentAt(x, y);
        }
    }

    // AnnotationCallback: the layers' element changes go to the server

    /**
     * A new element: created on the server with its image or audio.
     */
    @Override
    public void updateAnnotation(String annotation, String svgTag, int type, List<String> added, List<String> removed, ResultCallback<Void> callback) {
        // The added and removed lists are not used; the resources come from the view's current
        // element, through collectResources.
        if (presenter == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        collectResources(annotation, names, paths);
        presenter.createElement2(annotation, svgTag, type, names, paths, callback);
    }

    @Override
    public void submitAnnotation(String annotation, String svgTag, int type, List<String> added, List<String> removed, ResultCallback<Void> callback) {
        if (presenter == null) {
            return;
        }
        List<String> names = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        collectResources(annotation, names, paths);
        presenter.updateElement2(annotation, svgTag, type, names, paths, callback);
        // Mode 2 of AnnotationManager makes an update stop annotating; updates in other modes
        // leave the tool active.
        if (AnnotationManager.getInstance().getMode() == 2 && getAnnotationView() != null) {
            // a field of mine filled (date, text, check box): the page stops annotating, as after a signature
            getAnnotationView().stopAnnotation2(false);
        }
    }

    @Override
    public void createAnnotation(String groupId, String annotationJson, final ResultCallback<String> callback) {
        if (presenter == null) {
            return;
        }
        // The group id is passed as the element argument, with type 0 and no resources; on success
        // the callback gets the same group id back. Without a presenter the request is dropped and
        // the callback gets no answer.
        presenter.createElement2(groupId, annotationJson, 0, null, null, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(groupId);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void removeAnnotation(String annotation, int type, ResultCallback<Void> callback) {
        if (presenter != null) {
            presenter.deleteElement2(annotation, type, callback);
        }
    }

    @Override
    public boolean isLocal(String annotationId) {
        // False without a presenter, so with no view every element counts as not editable here.
        return presenter != null && presenter.canEditElement(annotationId);
    }

    @Override
    public void requestImage(String annotationId) {
        // Set.add is false for an id already present, so a repeated request for the same id does
        // not start a second load.
        if (annotationId != null && requestedImages.add(annotationId) && getAnnotationView() != null) {
            getAnnotationView().loadElementResource(annotationId);
        }
    }

    @Override
    public void fetchResourcePath(String annotationId, String name, ResultCallback<String> callback) {
        if (presenter != null) {
            presenter.fetchResourcePath2(annotationId, name, callback);
        }
    }

    /**
     * The local files of the element's image and audio, with their svg names.
     */
    private void collectResources(String elementId, List<String> names, List<String> paths) {
        AnnotationView view = getAnnotationView();
        SvgElement element = view == null ? null : view.getCurrentElement();
        // Resources are collected only when the id is that of the view's current element;
        // otherwise both lists stay empty and the element is sent without files.
        if (element == null || !elementId.equals(element.getUniqueId())) {
            return;
        }
        List<SvgElement> all = new ArrayList<>();
        all.add(element);
        // A TagElement also contributes its children, so a tag's image or audio is uploaded with
        // it. For example, a tag with one image child gives one name and one path.
        if (element instanceof TagElement && element.getChildren() != null) {
            all.addAll(element.getChildren());
        }
        for (SvgElement e : all) {
            // An image counts only when it has both a name and a local path; an audio counts
            // whenever it has a name, even when its path is null, so names and paths always stay
            // the same length.
            if (e instanceof ImageElement && ((ImageElement) e).getImageName() != null && ((ImageElement) e).getImagePath() != null) {
                names.add(((ImageElement) e).getImageName());
                paths.add(((ImageElement) e).getImagePath());
            } else if (e instanceof AudioElement && ((AudioElement) e).getAudioName() != null) {
                names.add(((AudioElement) e).getAudioName());
                paths.add(((AudioElement) e).getAudioPath());
            }
        }
    }

    // SignatureElementView: what the presenter tells of the page

    @Override
    public void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showError(String message) {
        // The message is logged even when there is no page control to show it.
        Log.w(TAG, "showError: {}", message);
        if (pageControl != null) {
            pageControl.showMessage(message);
        }
    }

    @Override
    public boolean isEditable() {
        Board board = new Board();
        board.setObjectId(page.getObjectId());
        // Editable when AnnotationManager's mode is not 0, or when the board built from the page's
        // object id has an access type other than 100.
        return AnnotationManager.getInstance().getMode() != 0 || board.getAccessType() != 100;
    }

    @Override
    public void showPage(String path, int rotation, boolean isGif, boolean original) {
        if (getAnnotationView() != null) {
            getAnnotationView().showBackground2(path, rotation, isGif, original);
        }
    }

    @Override
    public void showBlankPage() {
        if (getAnnotationView() != null) {
            getAnnotationView().setBackgroundImage(null);
        }
    }

    @Override
    public void showDownloadWarning(boolean show) {
        // Only a true value has an effect: it starts the presenter's resource download; false does
        // nothing.
        if (show && presenter != null) {
            presenter.downloadResources();
        }
    }

    @Override
    public void showComments(List<CommentPosition> comments) {
        if (getAnnotationView() != null) {
            getAnnotationView().showComments(comments);
        }
    }

    @Override
    public void onElementsLoaded(List<SvgTag> elements) {
        addElements(elements);
    }

    @Override
    public void onElementsCreated(List<SvgTag> elements) {
        addElements(elements);
    }

    @Override
    public void onElementsUpdated(List<SvgTag> elements) {
        AnnotationView view = getAnnotationView();
        if (view == null) {
            return;
        }
        // An updated element replaces the old one: each id is removed first and then added again
        // from its new svg, so the view never holds two copies.
        for (SvgTag tag : elements) {
            view.deleteElement(tag.getId());
        }
        addElements(elements);
    }

    @Override
    public void onElementsDeleted(List<SvgTag> elements) {
        AnnotationView view = getAnnotationView();
        if (view == null) {
            return;
        }
        for (SvgTag tag : elements) {
            view.deleteElement(tag.getId());
        }
    }

    private void addElements(List<SvgTag> elements) {
        AnnotationView view = getAnnotationView();
        if (view == null) {
            return;
        }
        for (SvgTag tag : elements) {
            // All tags are added first and the view is refreshed once at the end, not once per
            // tag.
            view.addSvg2(tag.getId(), tag.getSvgTagType(), tag.getSvgTag());
        }
        view.invalidateElementView();
    }

    @Override
    public void onElementCreated(String localId, String elementId) {
        Log.d(TAG, "onElementCreated {} -> {}", localId, elementId);
        // The local id is only rewritten when the server gave a different id; a null local id or
        // an equal id leaves the view as it is.
        if (getAnnotationView() != null && localId != null && !localId.equals(elementId)) {
            getAnnotationView().updateElementData(localId, elementId);
        }
    }

    @Override
    public void onElementSigned(String elementId) {
        // The signed mark is kept in the shared AnnotationManager, and the page control is told so
        // the screen can update its state.
        AnnotationManager.getInstance().setSigned(elementId, true);
        if (pageControl != null) {
            pageControl.notifyStateChanged();
        }
    }

    /**
     * A signature field changed on the server (given to a signee, or removed): it is drawn again as
     * it now is, or taken off when it is gone.
     */
    @Override
    public void onSignatureElementDeleted(SvgTag element) {
        if (getAnnotationView() != null) {
            getAnnotationView().deleteElement(element.getId());
            // An empty svg means the field is gone, so it is only removed; otherwise it is added
            // back as the server now has it.
            if (!TextUtils.isEmpty(element.getSvgTag())) {
                addElements(Collections.singletonList(element));
            }
        }
    }

    /**
     * The page may not be edited by this user: the change is refused and said so.
     */
    @Override
    public void showNoEditPermission() {
        showOperationFailed();
    }

    @Override
    public void showOperationFailed() {
        Log.w(TAG, "showOperationFailed");
        // getString needs an attached context, so with a detached fragment the failure is only
        // logged.
        if (pageControl != null && getContext() != null) {
            pageControl.showMessage(getString(R.string.Failed));
        }
    }
}
