/*
 * Declares the binder operations, most of which report their outcome through a ResultCallback
 * instead of a return value. getBinder is the exception and returns a Feed directly. Change
 * notifications travel on a separate path: a BinderListener registered for a Board through
 * addBinderListener receives Feed lists grouped as added, updated or deleted, plus an onFinished
 * signal.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

public interface BinderInteractor3 {
    interface BinderListener {
        void onBindersAdded2(List<Feed> binders);

        void onBindersUpdated2(List<Feed> binders);

        void onBindersDeleted(List<Feed> binders);

        void onFinished();
    }

    /**
     * Listener base with a no-op {@link #onFinished()}.
     */
    abstract class EmptyBinderListener implements BinderListener {
        @Override
        public void onFinished() {

        }
    }

    /**
     * The paging arguments are boxed types, so callers may pass null, which a primitive parameter
     * would not allow.
     */
    void loadBinders(Long afters, Integer perpages, Integer count, ResultCallback<Collection<Feed>> callback);

    void shareBinder(String binderId, String subject, List<String> emails, EntityBase entity, ResultCallback<Void> callback);

    void getBinderUrl(Feed binder, ResultCallback<String> callback);

    void addMembers(String binderId, String emails, List<String> users, ResultCallback<Void> callback);

    void deleteBinder(Feed binder, ResultCallback<Void> callback);

    void getBinders(ResultCallback<Collection<Feed>> callback);

    void setStarred(Feed binder, boolean starred, ResultCallback<Void> callback);

    void updateBinderTitle(String binderId, String title, ResultCallback<Void> callback);

    void loadAllBinders(ResultCallback<Collection<Feed>> callback);

    void setBinderStatus(Feed binder, int status, ResultCallback<Void> callback);

    /**
     * Takes both the Feed and a separate binderId string, so callers must supply the two
     * identifiers together.
     */
    void createComment(Feed binder, String binderId, long clientTime, String text, EntityBase entity, ResultCallback<Void> callback);

    void assignUsers(Feed binder, String binderId, String requestId, List<String> userIds, ResultCallback<Void> callback);

    void addItem(Feed binder, UserBinder userBinder, BinderFolder binderFolder, String group, ResultCallback<Void> callback);

    void updateItem(Feed binder, String media_id, long modTime, String text, ResultCallback<Void> callback);

    void removeItem(PostEntity postEntity, ResultCallback<Void> callback);

    void cleanup();

    /**
     * The only lookup that answers synchronously. The caller gets the Feed back at once instead of
     * waiting on a callback.
     */
    Feed getBinder(String id);

    void createBinder(String name, String java, List<String> users, ResultCallback<TodoItem2> callback);

    /**
     * The listener is keyed by a Board, yet its callbacks deliver Feed lists.
     */
    void addBinderListener(Board binder, BinderListener listener);

    void setBinderEnabled(Feed binder, boolean enable, ResultCallback<Void> callback);
}
