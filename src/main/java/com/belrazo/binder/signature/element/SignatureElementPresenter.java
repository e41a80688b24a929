/*
 * Presents the signature-annotation elements of one page. It loads the page's elements and
 * comments through a BoardInteractor and keeps local maps of the elements and their SVG markup,
 * keyed by id. It turns view requests to create, update or delete elements into interactor calls,
 * then reports each result to the view and to the caller's callback. setPage must run before
 * attach, because setPage builds and starts the interactor that attach, the edit methods and the
 * listener callbacks use. The interactor calls the BoardEventListener methods here as members and
 * comments change, which keeps the maps in step. Signature elements follow separate paths chosen
 * by AnnotationManager's current sign type.
 */
package com.belrazo.binder.signature.element;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.util.CollectionUtils;
import com.belrazo.binder.core.sign.util.SignTypeUtils;
import com.belrazo.binder.model.entity.CommentPosition;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.BoardInteractor;
import com.belrazo.binder.model.interactor.ElementsInteractorImpl;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.ui.annotation.model.AnnotationManager;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Serves both as the view-facing contract and as the interactor's event listener, which is why
 * setPage registers this instance with the interactor it creates.
 */
public class SignatureElementPresenter implements SignatureElementContract, BoardInteractor.BoardEventListener {
    /**
     * Uses the contract's simple name, so log lines from this class are tagged
     * SignatureElementContract.
     */
    static final String TAG = SignatureElementContract.class.getSimpleName();
    /**
     * Null before attach and after detach. Every asynchronous callback checks it before use,
     * because results can arrive after the view is gone.
     */
    SignatureElementView view;
    /**
     * Created and started in setPage, and set to null in cleanup.
     */
    BoardInteractor interactor;
    private Page page;
    /**
     * Last local path delivered by the background or original-image load. onSyncComplete reuses it
     * to redraw the page.
     */
    private String currentResourcePath;
    /**
     * Filled by attach and onMembersAdded, pruned by onMembersRemoved and cleared in detach. The
     * update, delete and fetch methods look elements up here by id.
     */
    private Map<String, SvgTag> elementsById = new HashMap<>();
    /**
     * Last seen SVG markup per element id. onMembersChanged uses it to ignore change events whose
     * markup is unchanged. detach does not clear it.
     */
    private Map<String, String> svgTagsById = new HashMap<>();
    private Context context;

    //the elements which are been updated
    private List<SvgTag> updatingElements = null;

    /**
     * Receives the signature element created by fetchMember and chains the follow-up assign and
     * sign steps. It captures the arguments of createElement2, so every step can forward the first
     * error, or the final completion, to the caller's callback.
     */
    class CreateElementCallback implements ResultCallback<SvgTag> {
        final SignatureElementPresenter presenter;
        final String id;
        final User2 user;
        final List names;
        final String svgTag;
        final List paths;
        final ResultCallback callback;

        CreateElementCallback(SignatureElementPresenter presenter, String id, User2 user, List names, String svgTag, List paths, ResultCallback callback) {
            this.presenter = presenter;
            this.id = id;
            this.user = user;
            this.names = names;
            this.svgTag = svgTag;
            this.paths = paths;
            this.callback = callback;
        }

        @Override
        public void onCompleted(final SvgTag response) {
            Log.i(TAG, "createSignatureElement() - onCompleted called with: response = {}", response);
            // The view hears about the creation at once, except when the sign type is 4 and the
            // tag type is 60 or 70. For those, the only creation notice comes from
            // OfflineSignCallback after granting succeeds.
            if (!(AnnotationManager.getInstance().getSignType() == 4 &&
                    (response.getSvgTagType() == 60 ||
                            response.getSvgTagType() == 70))) {
                if (presenter.view != null) {
                    presenter.view.onElementCreated(id, response.getId());
                }
            }

            final String elemntId = response.getId();
            final SignatureElement signature = response.getRef();
            // With sign type 1 and no assignee yet recorded for the new server id, the element is
            // assigned to the user captured in createElement2. Without a user id the chain stops
            // after logging, and the callback is not called. For sign types other than 1 and 4 the
            // chain also ends here.
            if(AnnotationManager.getInstance().getSignType() == 1 &&
                    AnnotationManager.getInstance().getAssignee(elemntId) == null){
                if (null == user || StringUtils.isEmpty(user.getId())) {
                    Log.e(TAG, "Assignee should not be null");
                    return;
                }
                presenter.interactor.assignRole(response, user, new AssignCallback(this, elemntId, response, signature));
            } else if (AnnotationManager.getInstance().getSignType() == 4) {
                // Only the first name and first path are used. Each stays null when its list is
                // null or empty, and OfflineSignCallback then treats the element as not signed.
                // Example: names ["a","b"] and paths [] give fname "a" and fpath null.
                String firstName = null, firstPath = null;
                if(names != null && names.size() > 0) {
                    firstName = (String) names.get(0);
                }
                if(paths != null && paths.size() > 0) {
                    firstPath = (String) paths.get(0);
                }
                final String fname = firstName;
                final String fpath = firstPath;
                SignatureElement signElement = response.getRef();
                // The cached signed state is read under the id passed to createElement2, not the
                // server id, and copied onto the element before assignRole runs.
                signElement.setSignedCached(AnnotationManager.getInstance().getSignedCached(id));
                presenter.interactor.assignRole(signElement, user, new SignCallback(this, signElement, fname, fpath, response, elemntId));
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.e(TAG, "createSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
            // Routed through notifyError so the view shows a failure message as well as the caller
            // getting the error.
            presenter.notifyError(errorCode, errorMessage, callback);
        }

        /**
         * Second step for sign type 4. Once assignRole succeeds, it grants permission using the
         * original markup and the first name and path, and hands off to OfflineSignCallback.
         */
        class SignCallback implements ResultCallback<Void>{
            final CreateElementCallback parent;
            final SignatureElement signature;
            final String firstName;
            final String firstPath;
            final SvgTag response;
            final String id;

            SignCallback(CreateElementCallback parent, SignatureElement signature, String firstName, String firstPath, SvgTag response, String id) {
                this.parent = parent;
                this.signature = signature;
                this.firstName = firstName;
                this.firstPath = firstPath;
                this.response = response;
                this.id = id;
            }

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", response);
                parent.presenter.interactor.grantPermission(signature, parent.svgTag, firstName, firstPath, new CreateElementCallback.SignCallback.OfflineSignCallback(this));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                // An assign failure ends the chain; grantPermission is never attempted.
                parent.presenter.notifyError(errorCode, errorMessage, parent.callback);
            }

            /**
             * Final step of the sign-type-4 chain. It maps the caller's id to the server id in the
             * view, marks the element signed when possible, then completes the caller's callback.
             */
            class OfflineSignCallback implements ResultCallback<Void> {
                final SignCallback parent;
                OfflineSignCallback(SignCallback parent) {
                    this.parent = parent;
                }

                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                    if (parent.parent.presenter.view != null) {
                        parent.parent.presenter.view.onElementCreated(parent.parent.id, parent.response.getId());
                    }
                    // Signed state is reported only when both a first name and a first path were
                    // present, and it uses the server id. Example: name "x" with path null creates
                    // the element but fires no onElementSigned.
                    if (parent.parent.presenter.view != null && !(parent.firstName == null || parent.firstPath == null)) {
                        parent.parent.presenter.view.onElementSigned(parent.id);
                    }
                    if (parent.parent.callback != null) {
                        parent.parent.callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    parent.parent.presenter.notifyError(errorCode, errorMessage, parent.parent.callback);
                }
            }
        }

        /**
         * Follow-up for sign type 1 after assignRole succeeds. It records the assignee locally,
         * then either updates permissions or completes the caller directly.
         */
        class AssignCallback implements ResultCallback<Void> {
            final CreateElementCallback parent;
            final String elemntId;
            final SvgTag response;
            final SignatureElement signature;

            AssignCallback(CreateElementCallback parent, String elemntId, SvgTag response, SignatureElement signature) {
                this.parent = parent;
                this.elemntId = elemntId;
                this.response = response;
                this.signature = signature;
            }

            @Override
            public void onCompleted(final Void response) {
                // Recorded first, so a later getAssignee check for this server id in onCompleted
                // sees it and does not assign again.
                AnnotationManager.getInstance().setAssignee(elemntId, parent.user);
                if (parent.presenter.view != null) {
                    parent.presenter.view.onSignatureElementDeleted(this.response);
                }
                Log.i(TAG, "assignSignatureElementTo() - onCompleted() called with: response = {}", this.response);
                // When names are present, updatePermission gets the caller's callback directly, so
                // its outcome bypasses notifyError. paths is read at index 0 as well, so it is
                // expected to hold an entry whenever names does.
                if (names != null && !names.isEmpty()) {
                    parent.presenter.interactor.updatePermission(signature, parent.svgTag, (String) parent.names.get(0), (String) parent.paths.get(0), false, parent.callback);
                } else {
                    if (parent.callback != null) {
                        parent.callback.onCompleted(null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "assignSignatureElementTo() - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                parent.presenter.notifyError(errorCode, errorMessage, parent.callback);
            }
        }
    }

    @Override
    public void createElement2(final String id, final String svgTag, int svgType, final List<String> names, final List<String> paths, final ResultCallback<Void> callback) {
        Log.d(TAG, "createElement() called with: id = [" + id + "], svgTag = [" + svgTag + "], elementType = [" + svgType + "], names = [" + names + "], paths = [" + paths + "]");
        // A non-editable view turns every create into error 3000, which notifyError shows as
        // missing edit permission.
        if (!view.isEditable()) {
            notifyError(3000, null, callback);
            return;
        }

        if(SignTypeUtils.isSignatureType(svgType)) {
            // The assignee is captured now, so changing the selection while the request runs does
            // not affect this element.
            User2 user = AnnotationManager.getInstance().getSelectedAssignee();
            AnnotationManager.getInstance().getSelectedAssignee();
            interactor.fetchMember(svgTag, svgType, new CreateElementCallback (this, id, user, names, svgTag, paths, callback));
        } else {
            interactor.createMemberGroup(svgTag, svgType, names, paths, new ResultCallback<SvgTag>() {
                @Override
                public void onCompleted(final com.belrazo.binder.model.entity.SvgTag response) {
                    Log.i(TAG, "createElement() - onCompleted called with: response = {}", response);
                    if (view != null) {
                        view.onElementCreated(id, response.getId());
                    }
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "createElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    notifyError(errorCode, errorMessage, callback);
                }
            });
        }
    }

    /**
     * Checks run in this order: view editability, elements being updated, unknown ids, signature
     * types, then the creator. Example: a non-signature element created by another user is not
     * editable, but the same element is editable while its update is being dispatched to the view.
     */
    @Override
    public boolean canEditElement(String id) {
        if (!view.isEditable()) {
            return false;
        }

        //the elements in updating can be edited default
        if (!CollectionUtils.isEmpty(updatingElements)) {
            for (SvgTag elem : updatingElements) {
                // Compared case-insensitively; id must be non-null here.
                if (id.equalsIgnoreCase(elem.getId())) {
                    return true;
                }
            }
        }
        SvgTag element = elementsById.get(id);
        // Ids not yet in the map, such as elements created locally before the server reports them,
        // are editable.
        if (element == null) {
            return true;
        }

        if (SignTypeUtils.isSignatureType(element.getSvgTagType())) {
            return true;
        }

        User2 creator = element.getCreator();
        // A missing creator counts as editable, the same as the current user.
        if (creator == null || creator.isMyself()) {
            return true;
        }
        return false;
    }

    @Override
    public void updateElement2(final String id, final String JSONData, int type, final List<String> names, final List<String> paths, final ResultCallback<Void> callback) {
        Log.i(TAG, "updateElement() called with: id = {}, svgTag = {}, elementType = {}, names = {}, paths = {}", id, JSONData, type, names, paths);
        if (!view.isEditable()) {
            notifyError(3000, null, callback);
            return;
        }
        // Filtered copies of names and paths. They stay index-aligned and remain empty when either
        // input list is null or empty.
        final List fnames = new ArrayList();
        final List fpaths = new ArrayList();
        if(paths == null || paths.isEmpty() || names == null || names.isEmpty()) {
        } else {
            for (ListIterator i = paths.listIterator(); i.hasNext(); ) {
                final int j = i.nextIndex();
                final String value = (String) i.next();
                // Paths containing "binder.data" but not the current user id are dropped together
                // with the name at the same index. Example: paths ["/binder.data/u2/a","/tmp/b"],
                // user "u1", names ["n1","n2"] give fpaths ["/tmp/b"] and fnames ["n2"]. names
                // must be at least as long as paths.
                if (value.contains("binder.data") && !value.contains(SessionManager.getInstance().getUserId())) {
                    continue;
                }
                fpaths.add(value);
                fnames.add(names.get(j));
            }
        }
        Log.i(TAG, "After remove unnecessary resources: updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}", id, JSONData, fnames, fpaths);
        // Only sign types 1, 2 and 4 make an interactor call for signature elements; any other
        // value does nothing here.
        if (SignTypeUtils.isSignatureType(type)) {
            if (AnnotationManager.getInstance().getSignType() == 1) {
                // Sign type 1 is the only signature branch that uses the filtered lists.
                interactor.updateMember(elementsById.get(id), JSONData, fnames, fpaths, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(final Void response) {
                        Log.i(TAG, "updateSignatureElement() - onCompleted called with: response = {}", response);
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "updateSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        notifyError(errorCode, errorMessage, callback);
                    }
                });
            } else if (AnnotationManager.getInstance().getSignType() == 2) {
                // Sign types 2 and 4 need the id to be present in elementsById. They use the
                // unfiltered lists, first entry only, after copying the cached signed state onto
                // the element.
                final SignatureElement signature = elementsById.get(id).getRef();
                signature.setSignedCached(AnnotationManager.getInstance().getSignedCached(id));
                if (names != null && names.size() > 0) {
                    // Only this with-name branch reports the element as signed; the nameless
                    // branch just completes.
                    interactor.revokePermission(signature, JSONData, names.get(0), paths.get(0), new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (view != null) {
                                view.onElementSigned(signature.getId());
                            }
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            notifyError(errorCode, errorMessage, callback);
                        }
                    });
                } else {
                    interactor.revokePermission(signature, JSONData, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            notifyError(errorCode, errorMessage, callback);
                        }
                    });
                }
            } else if (AnnotationManager.getInstance().getSignType() == 4){
                // Same shape as the sign-type-2 branch, but it grants permission instead of
                // revoking it.
                final SignatureElement signature = elementsById.get(id).getRef();
                signature.setSignedCached(AnnotationManager.getInstance().getSignedCached(id));
                if (names != null && names.size() > 0) {
                    interactor.grantPermission(signature, JSONData, names.get(0), paths.get(0), new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                            if (view != null) {
                                view.onElementSigned(signature.getId());
                            }
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            notifyError(errorCode, errorMessage, callback);
                        }
                    });
                } else {
                    interactor.grantPermission(signature, JSONData, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            notifyError(errorCode, errorMessage, callback);
                        }
                    });
                }
            }
        } else {
            // Non-signature elements are updated through addMember with the filtered lists; the
            // returned SvgTag is ignored.
            interactor.addMember(elementsById.get(id), JSONData, fnames, fpaths, new ResultCallback<SvgTag>() {
                @Override
                public void onCompleted(SvgTag response) {
                    Log.i(TAG, "updateElement() - onCompleted called with: response = {}", response);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    notifyError(errorCode, errorMessage, callback);
                }
            });
        }
    }

    @Override
    public void deleteElement2(final String id, int type, final ResultCallback<Void> callback) {
        Log.i(TAG, "deleteElement() called with: id = {}, elementType = {}", id, type);
        if (!view.isEditable()) {
            notifyError(3000, null, callback);
            return;
        }

        if (elementsById.containsKey(id)) {
            if (SignTypeUtils.isSignatureType(type)) {
                // Sign type 1 first removes the member, and deletes the signature element only
                // after that succeeds. Other sign types delete the signature element directly.
                if(AnnotationManager.getInstance().getSignType() == 1) {
                    interactor.removeMember(elementsById.get(id), new ResultCallback<Void>() {
                        @Override
                        public void onCompleted(final Void response) {
                            Log.i(TAG, "unassignSignatureElement - onCompleted() called with: response = {}", response);
                            deleteSignatureElement(elementsById.get(id), callback);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            Log.e(TAG, "unassignSignatureElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            notifyError(errorCode, errorMessage, callback);
                        }
                    });
                } else {
                    deleteSignatureElement(elementsById.get(id), callback);
                }
            } else {
                // Non-signature elements are dismissed without a direct view notification here;
                // only the caller's callback is completed.
                interactor.dismissMember(elementsById.get(id), new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "deleteElement() - onCompleted called with: response = {}", response);
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "deleteElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        notifyError(errorCode, errorMessage, callback);
                    }
                });
            }
        }
    }

    @Override
    public void refreshResources() {
        if (page.getPageType() == 0) {
            if (view != null) {
                view.showBlankPage();
            }
        } else if (page.isGif()) {
            if (isWifiConnected() || page.isOriginalImageExist() ||
                    page.getOriginalResource() == null ||
                    page.getOriginalResource().getContentLength() <= 2097152L) {
                if (view != null) view.showDownloadWarning(false);
                downloadResources();
            } else {
                if (view != null) view.showDownloadWarning(true);
            }
        } else {
            view.showProgress();
            page.uploadBackground(new EntityBase.EntityListener() {
                @Override
                public void onStringChanged(String type, String value) {
                    // The string value delivered here is the path handed to showPage.
                    currentResourcePath = value;
                    if (view != null) {
                        view.showPage(currentResourcePath,
                                (int) (page.getRotate() % 360), page.isGif(), false);
                        view.hideProgress();
                    }
                }

                @Override
                public void onLongChanged(String s, long l, long l1) {

                }

                @Override
                public void onIntChanged(String s, final int errorCode, final String errorMsg) {
                    Log.e(TAG, "onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + errorMsg + "]");
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * download the full resources of the current page
     */
    @Override
    public void downloadResources() {
        // After setPage, page is never null, so this guard only matters before setPage runs.
        if (page == null) return;
        if (view != null) {
            view.showProgress();
        }
        // Only the success callback changes state: it stores the path and shows the page with the
        // last argument true.
        page.uploadOriginalImage(new EntityBase.EntityListener() {
            @Override
            public void onStringChanged(String s, String value) {
                currentResourcePath = value;
                if (view != null) {
                    view.showPage(currentResourcePath,
                            (int) (page.getRotate() % 360), page.isGif(), true);
                    view.hideProgress();
                }
            }

            @Override
            public void onLongChanged(String s, long l, long l1) {

            }

            @Override
            public void onIntChanged(String s, int i, String s1) {

            }
        });
    }

    /**
     * Needs setContext first. Returns false when the system reports no Wi-Fi network info.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (mWifi != null)
            return mWifi.isConnected();
        else return false;
    }

    /**
     * Code 3000 maps to the no-edit-permission message and every other code to a generic failure.
     * The callback receives the error only while a view is attached.
     */
    final void notifyError(int errorCode, String errorMessage, ResultCallback<Void> callback) {
        if (view != null) {
            if (errorCode == 3000) {
                view.showNoEditPermission();
            } else {
                view.showOperationFailed();
            }
            if (callback != null) {
                callback.onError(errorCode, errorMessage);
            }
        }
    }

    /**
     * Wraps the single element in a one-item list for removeMembers. On success the view is told
     * with the same element instance, then the callback completes.
     */
    private void deleteSignatureElement(final SvgTag svgTag, final ResultCallback<Void> callback) {
        final List<SvgTag> deletes = new ArrayList<>(1);
        deletes.add(svgTag);
        interactor.removeMembers(deletes, new ResultCallback<Void>() {
            @Override
            public void onCompleted(final Void response) {
                Log.i(TAG, "deleteSignatureElements() - onCompleted called with: response = {}", response);
                if (view != null) {
                    view.onSignatureElementDeleted(svgTag);
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteSignatureElements() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                notifyError(errorCode, errorMessage, callback);
            }
        });
    }

    /**
     * Fetches the full comment list and hands it to the view to show. It runs on attach and on
     * every comment change event; errors are only logged.
     */
    private void subscribeComments() {
        interactor.listItems(new ResultCallback<List<CommentPosition>>() {
            @Override
            public void onCompleted(final List<CommentPosition> response) {
                Log.d(TAG, "onCompleted() called with: response = {}", response);
                if (view != null) {
                    view.showComments(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeComments - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The view is set before loading, so results that arrive later can reach it. Loaded members go
     * into both maps before the view is told, and an empty result is not passed on. Comments are
     * requested right after.
     */
    @Override
    public void attach(SignatureElementView v) {
        this.view = v;

        interactor.listMembers(new ResultCallback<List<SvgTag>>() {
            @Override
            public void onCompleted(final List<SvgTag> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                for (SvgTag svgTag : response) {
                    elementsById.put(svgTag.getId(), svgTag);

                    svgTagsById.put(svgTag.getId(), svgTag.getSvgTag());
                }

                if (view != null && response != null && !response.isEmpty()) {
                    view.onElementsLoaded(response);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });

        subscribeComments();
    }

    @Override
    public void setPage(Page page) {
        this.page = page;
        if (page == null) {
            this.page = new Page();
        }

        interactor = new ElementsInteractorImpl();
        interactor.registerListener(this.page, this);
        interactor.start();
    }

    @Override
    public void detach() {
        elementsById.clear();
        view = null;
    }

    @Override
    public void fetchResourcePath2(final String id, String name, final ResultCallback<String> callback) {
        Log.d(TAG, "fetchResourcePath() called with: id = [" + id + "], name = [" + name + "]");
        elementsById.get(id).getResourcePath(name, new ResultCallback<String>() {
            @Override
            public void onCompleted(final String response) {
                callback.onCompleted(response);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onLoadStart() {
    }

    @Override
    public void onSyncStart() {
    }

    @Override
    public void onSyncComplete() {
        if (view != null && page.getPageType() != 0 && AnnotationManager.getInstance().getSignType() == 0) {
            view.showPage(currentResourcePath,
                    (int) (page.getRotate() % 360), page.isGif(), false);
        }
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        elementsById = null;
        context = null;
    }

    @Override
    public void onMembersChanged(final List<SvgTag> svgTags) {
        Log.i(TAG, "onPageElementsUpdated called with: elements = {}", svgTags);
        List<SvgTag> updates = new ArrayList<>();
        for (SvgTag svgTag : svgTags) {
            if ((!svgTagsById.containsKey(svgTag.getId()) ||
                    !svgTagsById.get(svgTag.getId()).equals(svgTag.getSvgTag()))) {
                updates.add(svgTag);
                svgTagsById.put(svgTag.getId(), svgTag.getSvgTag());
            } else {
                Log.w(TAG, "onPageElementsUpdated: the element svg tag was not updated {}", svgTag.getId());
            }
        }
        if (view != null && !updates.isEmpty()) {
            // Set for the duration of the synchronous view call and reset afterwards, which lets
            // canEditElement allow these ids only during that dispatch.
            updatingElements = updates;
            view.onElementsUpdated(updates);
            updatingElements = null;
        }
    }

    @Override
    public void onMembersRemoved(final List<SvgTag> membersAdded) {
        Log.i(TAG, "onPageElementsDeleted called with: elements = {}", membersAdded);
        for (EntityBase entity : membersAdded) {
            elementsById.remove(entity.getId());

            svgTagsById.remove(entity.getId());
        }
        if (view != null) {
            view.onElementsDeleted(membersAdded);
        }
    }

    @Override
    public void onMembersAdded(List<SvgTag> membersRemoved) {
        Log.i(TAG, "onPageElementsCreated called with: elements = {}", membersRemoved);
        for (SvgTag svgTag : membersRemoved) {
            elementsById.put(svgTag.getId(), svgTag);

            svgTagsById.put(svgTag.getId(), svgTag.getSvgTag());
        }
        if (view != null) {
            view.onElementsCreated(membersRemoved);
        }
    }

    @Override
    public void onItemsAdded(final List<CommentPosition> items) {
        subscribeComments();
    }

    @Override
    public void onItemsRemoved(final List<CommentPosition> items) {
        subscribeComments();
    }

    @Override
    public void onItemsUpdated(final List<CommentPosition> items) {
        subscribeComments();
    }
}
