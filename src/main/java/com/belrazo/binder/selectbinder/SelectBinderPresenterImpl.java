/*
 * Presenter that loads binders from the binder interactor and pushes them into the picker view.
 * When the org is enabled at initialize, it also merges binders the org interactor lists, matched
 * by id against the shared user binder cache. initialize must run before attachView, because
 * attachView, detachView, createBinder and loadBinders use the interactor it creates. Binder add
 * and update events trigger a fresh load, using action id 0. A static cached list lets the next
 * picker show binders before its own load answers.
 */
package com.belrazo.binder.selectbinder;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.activity.ActionPayload;
import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.EntityListInteractor;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.RoutingChannelInteractorImpl;
import com.belrazo.binder.model.interactor.SessionManager;
import com.belrazo.binder.ui.util.ConversationUtils;
import com.belrazo.binder.ui.util.IdUtils;
import com.belrazo.core.CoreSdk;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SelectBinderPresenterImpl extends BasePresenter<SelectBinderView, Void>
    implements SelectBinderPresenter, BinderInteractor2.BinderListener {
    private static final String TAG = "SelectBinderPresenterImpl";

    /**
     * Created in initialize; cleanup calls cleanup on it and clears it.
     */
    private BinderInteractor2 binderInteractor;
    /**
     * Exists only if the org was enabled when initialize ran; while it is null, loads skip the org
     * merge.
     */
    private EntityListInteractor orgInteractor;

    /**
     * Binders a caller fetched just before opening the picker (the meet's end, before its Save):
     * the next picker shows them until its own load answers.
     */
    private static List<UserBinder> fetchedBinders;

    public static void setBinders(List<UserBinder> binders) {
        // Stored statically, so it outlives any one presenter; attachView shows it once and then
        // clears it.
        fetchedBinders = binders;
    }

    public static void removeCurrentBinder(Collection<UserBinder> userBinderList, String currentBinderId) {
        // A null list or empty id leaves the list unchanged and only logs a warning.
        if (userBinderList == null || TextUtils.isEmpty(currentBinderId)) {
            Log.w(TAG, "removeCurrentBinder: ignored!");
            return;
        }
        for (Iterator<UserBinder> iterator = userBinderList.iterator(); iterator.hasNext();) {
            UserBinder binder = iterator.next();
            if (!TextUtils.isEmpty(currentBinderId)) {
                if (TextUtils.equals(binder.getBoardId(), currentBinderId)) {
                    // Stops after the first match, so if two entries share the id only the first
                    // is removed.
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public static void removeReadOnlyBinders(Collection<UserBinder> userBinderList) {
        // Works in place through the iterator, so the caller's collection loses every binder that
        // fails isWritable.
        if (userBinderList == null) {
            Log.w(TAG, "removeReadOnlyBinders: ignored!");
            return;
        }
        for (Iterator<UserBinder> iterator = userBinderList.iterator(); iterator.hasNext();) {
            UserBinder binder = iterator.next();
            if (!isWritable(binder)) {
                iterator.remove();
            }
        }
    }

    public static boolean isWritable(UserBinder binder) {
        // Null is never writable; otherwise the result is exactly
        // ConversationUtils.isChatRelationBlocked for the binder. The fragments, adapter and
        // filters all use this same test.
        return binder != null && ConversationUtils.isChatRelationBlocked(binder);
    }

    @Override
    public void attachView(SelectBinderView view) {
        super.attachView(view);
        // Progress shows before anything else. The cached list, when present, is delivered right
        // away and cleared, so a second picker does not see it.
        this.view.showProgress();
        if (fetchedBinders != null) {
            this.view.onBindersLoaded(fetchedBinders);
            fetchedBinders = null;
        }
        // The listener is set before loading, so binder changes during the load also trigger
        // reloads.
        binderInteractor.setListener(this);
        loadBinders(0);
    }

    /** A picker under another screen (its folder step) reloads nothing until it is shown again. */
    @Override
    public void detachView() {
        binderInteractor.setListener(null);
        super.detachView();
    }

    @Override
    public void onBindersRemoved(List<UserBinder> boards) {
        
    }
    
    @Override
    public void onBindersUpdated(List<UserBinder> boards) {

        // Update events reload with action id 0, so the org merge runs whenever the org is
        // enabled.
        loadBinders(0);
    }

    @Override
    public void createBinder(String title) {
        // Progress is hidden on success and on error alike, and the result goes to the view's
        // onBinderCreated or onError.
        showProgress();
        binderInteractor.createBinder(title, new ResultCallback<UserBinder>() {

            @Override
            public void onCompleted(UserBinder response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                hideProgress();
                view.onBinderCreated(response);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                hideProgress();
                view.onError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void publishBinderSelected(UserBinder userBinderVO, Bundle bundle) {
        // The payload carries the binder and the action_id from the bundle, with the whole bundle
        // attached as data, and goes out on the default EventBus.
        ActionPayload payload = new ActionPayload(userBinderVO, bundle.getInt("action_id"));
        payload.setData(bundle);
        EventBus.getDefault().post(payload);
    }

    @Override
    public void cleanup() {
        super.cleanup();

        // Both interactors are cleaned and cleared, so this presenter cannot load again until
        // initialize runs once more.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (orgInteractor != null) {
            orgInteractor.cleanup();
            orgInteractor = null;
        }
    }

    @Override
    public void loadBinders(final int actionId) {
        // The view gets the personal list at once when the org is off, the interactor is missing
        // or the action is excluded. Otherwise it waits for the org refresh.
        binderInteractor.listBinders(true, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(final Collection<UserBinder> userBinderColl) {
                // org binders are merged in, except for actions 115 and 180
                if (SessionManager.getInstance().getOrg().isOrgEnabled() && 
                        actionId != 115 && actionId != 180 && orgInteractor != null) {
                    if (orgInteractor != null) {
                        orgInteractor.refreshItems(new ResultCallback<List<BinderItem>>() {
                            @Override
                            public void onCompleted(List<BinderItem> response) {
                                // Walks the org items and appends every cached binder whose board
                                // id IdUtils.isSame to an item's id. For instance, items x and y
                                // with cache entries x, y and z append x and y after the personal
                                // binders.
                                List<UserBinder> models = CoreSdk.getInstance().getUserBinderCache()
                                    .getEntities();
                                List<UserBinder> boards = new ArrayList<>(userBinderColl);
                                if (response != null && models != null) {
                                    for (BinderItem item : response) {
                                        for (UserBinder model : models) {
                                            if (IdUtils.isSame(item.getBinderId(), model.getBoardId())) {
                                                boards.add(model);
                                            }
                                        }
                                    }
                                }
                                view.hideProgress();
                                view.onBindersLoaded(boards);
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                // If the org refresh fails, the view still gets the personal list,
                                // so a load ends with a list even then.
                                view.hideProgress();
                                view.onBindersLoaded(userBinderColl);
                            }
                        });
                    }
                } else {
                    view.hideProgress();
                    view.onBindersLoaded(userBinderColl);
                }
            }

            @Override
            public void onError(int errorCode, String err) {
                // A failed first stage only hides progress; the view keeps whatever it showed
                // before.
                Log.e(TAG, "Error when retrieveBinders: errorCode = {}, message = {}", errorCode, err);
                view.hideProgress();
            }
        });
    }

    @Override
    public void onBindersAdded(List<UserBinder> boards) {
        loadBinders(0);
    }

    @Override
    public void fetchBinders(final ResultCallback<List<UserBinder>> callback) {
        // Uses listUserBinders rather than listBinders and ignores action ids. The merge is the
        // same, but results go to the optional callback and each reply is a new list.
        binderInteractor.listUserBinders(true, new ResultCallback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(final Collection<UserBinder> userBinderColl) {
                if (SessionManager.getInstance().getOrg().isOrgEnabled() && orgInteractor != null) {
                    if (orgInteractor != null) {
                        orgInteractor.refreshItems(new ResultCallback<List<BinderItem>>() {
                            @Override
                            public void onCompleted(List<BinderItem> response) {
                                List<UserBinder> models = CoreSdk.getInstance().getUserBinderCache()
                                    .getEntities();
                                List<UserBinder> boards = new ArrayList<>(userBinderColl);
                                if (response != null && models != null) {
                                    for (BinderItem item : response) {
                                        for (UserBinder model : models) {
                                            if (IdUtils.isSame(item.getBinderId(), model.getBoardId())) {
                                                boards.add(model);
                                            }
                                        }
                                    }
                                }
                                if (callback != null) {
                                    callback.onCompleted(boards);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMsg) {
                                // An org failure falls back to a copy of the personal list, still
                                // reported through onCompleted.
                                if (callback != null) {
                                    callback.onCompleted(new ArrayList<>(userBinderColl));
                                }
                            }
                        });
                    }
                } else {
                    if (callback != null) {
                        callback.onCompleted(new ArrayList<>(userBinderColl));
                    }
                }
            }

            @Override
            public void onError(int errorCode, String err) {
                // A failed first stage is only logged, so the callback is never called.
                Log.e(TAG, "Error when retrieveBinders: errorCode = {}, message = {}", errorCode, err);
            }
        });
    }

    @Override
    public void initialize(Void aVoid) {
        binderInteractor = createInteractor();
        // The org setting is read once here; if the org is enabled later, loads for this presenter
        // still skip the merge.
        if (SessionManager.getInstance().getOrg().isOrgEnabled()) {
            orgInteractor = new RoutingChannelInteractorImpl();
            orgInteractor.addListener(SessionManager.getInstance().getOrgId(), null);
        }
    }

    /**
     * Package-private factory for the binder interactor; a subclass in this package can override
     * it to supply another BinderInteractor2.
     */
    BinderInteractor2 createInteractor() {
        return new BinderInteractorImpl();
    }
}
