/*
 * Builds a single list of the current user's unfinished to-do items taken from every binder the
 * repository returns. Binders are ordered newest activity first, and within each binder the items
 * are ordered newest created first, so the result is grouped by binder. init must run before
 * loadOpenItems because it creates the repository that loadOpenItems queries, and the result or
 * error is passed to the given callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OpenItemInteractor implements TodoInteractor {
    /**
     * Sorts binders by descending activity time: times 300, 100 and 200 give the order 300, 200,
     * 100, and equal times compare as 0.
     */
    private Comparator<UserBinder> taskOrder = new Comparator<UserBinder>() {
        public int compare(UserBinder lhs, UserBinder rhs) {
            long lTime = getTaskTime(lhs);
            long rTime = getTaskTime(rhs);
            if (lTime == rTime) {
                return 0;
            }
            if (lTime > rTime) {
                return -1;
            }
            return 1;
        }
    };
    /**
     * Sorts items by descending creation time, the same way taskOrder sorts binders.
     */
    private Comparator<TodoItem> itemOrder = new Comparator<TodoItem>() {
        public int compare(TodoItem lhs, TodoItem rhs) {
            long lSeq = lhs.getCreatedTime();
            long rSeq = rhs.getCreatedTime();
            if (lSeq == rSeq) {
                return 0;
            }
            if (lSeq > rSeq) {
                return -1;
            }
            return 1;
        }
    };
    private BinderInteractor2 repository;

    /**
     * Falls back to the inner board's updated time when the feed timestamp is zero or negative, so
     * a binder with no feed still gets a sort position.
     */
    private long getTaskTime(UserBinder task) {
        long time = task.getLastFeedTimestamp();
        if (time <= 0) {
            return task.getInnerBoard().getUpdatedTime();
        }
        return time;
    }

    @Override
    public void loadOpenItems(final ResultCallback<List<TodoItem>> callback) {
        // Copies the returned collection into a list before sorting, because Collections.sort
        // needs a List.
        this.repository.listBinders(true, new ResultCallback<Collection<UserBinder>>() {
            public void onCompleted(Collection<UserBinder> userBinders) {
                List<TodoItem> openItems = new ArrayList();
                if (userBinders != null) {
                    List<UserBinder> list = new ArrayList(userBinders);
                    Collections.sort(list, OpenItemInteractor.this.taskOrder);
                    for (UserBinder task : list) {
                        // Skips null entries and binders whose status is 10.
                        if (!(task == null || task.getStatus() == 10)) {
                            Board board = task.getInnerBoard();
                            if (board != null) {
                                List<TodoItem> openIcows = new ArrayList();
                                List<TodoItem> assignToMeTodos = board.getAssignToMeTodos();
                                // Only unfinished items assigned to the current user are kept, and
                                // each binder's batch is sorted on its own before being appended,
                                // so the final list is never re-sorted as a whole.
                                if (!(assignToMeTodos == null || assignToMeTodos.isEmpty())) {
                                    for (TodoItem item : assignToMeTodos) {
                                        if (!item.isCompleted()) {
                                            openIcows.add(item);
                                        }
                                    }
                                    Collections.sort(openIcows, OpenItemInteractor.this.itemOrder);
                                }
                                if (!openIcows.isEmpty()) {
                                    openItems.addAll(openIcows);
                                }
                            }
                        }
                    }
                }
                // A null userBinders collection still produces a call to onCompleted, with an
                // empty list.
                if (callback != null) {
                    callback.onCompleted(openItems);
                }
            }

            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Must be called before loadOpenItems; otherwise repository is null when loadOpenItems
     * dereferences it.
     */
    @Override
    public void init() {
        this.repository = new BinderInteractorImpl();
    }
}
