package com.belrazo.binder.ui.todo.add;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.TodoListInteractor;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.EntityInteractor;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.ResultCallback;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.ui.util.ConversationUtils;
import org.apache.commons.lang3.StringUtils;
import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AddTodoPresenterImpl extends BasePresenter<AddTodoView, UserBinder> implements AddTodoPresenter {

    private static final String TAG = "AddTodoPresenterImpl";

    private TodoListInteractor todoInteractor;
    private EntityInteractor taskInteractor;
    private BoardInteractor3 membersInteractor;
    private UserBinder userBinder;
    /**
     * Counts outstanding requests across addTodo and its follow-up setters. It is shared by every
     * callback, so each increment must be matched by exactly one decrement.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    @Override
    public void initialize(UserBinder userbinder) {
        this.userBinder = userbinder;
        todoInteractor = createTodoInteractor();
        Board board = new Board();
        board.setObjectId(userBinder.getBoardId());
        // Starts observing the binder by its board id. Only the id is set on this Board.
        todoInteractor.observeBinder(board, null);
        membersInteractor = createMembersInteractor();

    }

    /**
     * Package-private factories, so a subclass in this package can supply other interactor
     * implementations.
     */
    TodoListInteractor createTodoInteractor() {
        return new TodoListInteractorImpl();
    }

    BoardInteractor3 createMembersInteractor() {
        return new FileInteractor2();
    }

    /**
     * Called once per finished request, including failed follow-ups. When the count reaches zero
     * or below, and a view is attached, it hides progress and closes the screen.
     */
    private void checkPendingDone() {
        if (pendingCount.decrementAndGet() <= 0) {
            if (view != null) {
                view.hideProgress();
                view.onClose();
            }
        }
    }

    @Override
    public void attachView(AddTodoView addTodoView) {
        super.attachView(addTodoView);

        // Of all the state events, only the online change and the item load, add and remove events
        // act. Each reloads team members, and adding items also asks the view to re-check its
        // submit state.
        membersInteractor.registerStateListener(new BoardInteractor3.StateListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onProgress(int percent, String message) {

            }

            @Override
            public void onFinished2() {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onResumed() {

            }

            @Override
            public void onCleared() {

            }

            @Override
            public void onError2(int errorCode, String errorMessage) {

            }

            @Override
            public void onWarning(int errorCode, String errorMessage) {

            }

            @Override
            public void onOnlineChanged(boolean online) {
                if (membersInteractor != null) {
                    loadTeams();
                    // Bot results go to showBinderMembers. Errors are ignored, so the mention list
                    // simply keeps its old entries.
                    membersInteractor.fetchFolders(new ResultCallback<List<Bot>>() {
                        @Override
                        public void onCompleted(List<Bot> vos) {
                            if (view != null) {
                                view.showBinderMembers(vos);
                            }
                        }

                        @Override
                        public void onError(int errCode, String msg) {

                        }
                    });
                }
                if (view != null) {
                    view.updateSubmitState();
                }
            }

            @Override
            public void onItemsLoaded(List<Member> items) {
                loadTeams();
            }

            @Override
            public void onItemsAdded(List<Member> items) {
                loadTeams();
                if (view != null) {
                    view.onDataChanged();
                }
            }

            @Override
            public void onItemsRemoved(List<Member> items) {
                loadTeams();
            }

            @Override
            public void onMemberUpdated(Member member, long updateFlags) {

            }

            @Override
            public void onMemberChanged(BoardInteractor3.MemberEntry entry) {

            }
        });
        // Asks for this binder's details after the listener is registered, so the events it
        // produces reach the listener.
        membersInteractor.fetchBinderDetails(this.userBinder, null);
    }

    /**
     * Fetches contacts with false as the first argument and passes them to showTeamMembers. A
     * failure is ignored, and nothing runs once cleanup has nulled the interactor.
     */
    private void loadTeams() {
        if (membersInteractor != null) {
            membersInteractor.fetchContacts(false, new ResultCallback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    if (view != null) {
                        view.showTeamMembers(members);
                    }
                }

                @Override
                public void onError(int errCode, String msg) {

                }
            });
        }
    }

    /**
     * The result of ConversationUtils.isChatRelationBlocked for this binder feeds directly into
     * whether Add is enabled.
     */
    @Override
    public boolean canSubmit() {
        return ConversationUtils.isChatRelationBlocked(userBinder);
    }


    /**
     * Releases both interactors and nulls them. Member callbacks that arrive later see null and
     * skip their reloads.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (todoInteractor != null) {
            todoInteractor.cleanup();
            todoInteractor = null;
        }
        if (membersInteractor != null) {
            membersInteractor.cleanup();
            membersInteractor = null;
        }
    }

    /**
     * Worked count for a to-do with a description and a due date: the create request takes the
     * count to 1, the two setters take it to 3, the create callback's checkPendingDone drops it to
     * 2, and the two setter callbacks drop it to 0, which closes the screen. With no optional
     * fields, the count goes 1 to 0 in the create callback and the screen closes at once.
     */
    @Override
    public void addTodo(String title, String description, boolean priority, long dueDate, User2 assignee,
                        long remindTime, List<String> ids) {

        Log.i(TAG, "addTodo called with: name = {}", title);
        showProgress();
        pendingCount.incrementAndGet();
        todoInteractor.createBinder(title, null, ids, new ResultCallback<TodoItem2>() {
            @Override
            public void onCompleted(TodoItem2 response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                // A new task interactor is made for each created item and bound to it before any
                // setter runs, because every setter sends its request through it.
                taskInteractor = new TodoInteractorImpl();
                taskInteractor.registerListener(response, null);

                setDescription(description);
                setPriority(priority);
                setDueDate(dueDate);
                setRemindTime(remindTime);
                setAssignee(assignee);
                // Runs after the setters have added their own counts, so this decrement for the
                // create request cannot reach zero while their requests are still outstanding.
                checkPendingDone();
            }

            @Override
            public void onError(int errCode, String message) {
                Log.e(TAG, "onError called with: errorCode = {}, message = {}", errCode, message);
                // the failed request no longer counts as pending
                pendingCount.decrementAndGet();
                hideProgress();
                showError(message);
            }
        });
    }


    /**
     * A positive due date is sent through taskInteractor.setFavorite with true. Success and
     * failure both count as done, so a failed field does not keep the screen open.
     */
    private void setDueDate(long dueDate) {
        if (dueDate > 0) {
            pendingCount.incrementAndGet();
            taskInteractor.setFavorite(dueDate, true, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    checkPendingDone();
                }

                @Override
                public void onError(int errValue, String errMsg) {
                    checkPendingDone();
                }
            });
        }
    }

    /**
     * A positive reminder time is sent through taskInteractor.leaveBinder. Either outcome counts
     * the request as done.
     */
    private void setRemindTime(long time) {
        if (time > 0) {
            pendingCount.incrementAndGet();
            taskInteractor.leaveBinder(time, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    checkPendingDone();
                }

                @Override
                public void onError(int errValue, String errMsg) {
                    checkPendingDone();
                }
            });
        }
    }

    /**
     * A non-null assignee is sent through taskInteractor.setRole with true. Either outcome counts
     * the request as done.
     */
    private void setAssignee(User2 assignee) {
        if (assignee != null) {
            pendingCount.incrementAndGet();
            taskInteractor.setRole(assignee, true, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    checkPendingDone();
                }

                @Override
                public void onError(int errValue, String errMsg) {
                    checkPendingDone();
                }
            });
        }
    }

    /**
     * Only a true priority causes a request, sent through setAllNotifications. A false priority
     * adds nothing to the count.
     */
    private void setPriority(boolean priority) {
        if (priority) {
            pendingCount.incrementAndGet();
            taskInteractor.setAllNotifications(priority, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    checkPendingDone();
                }

                @Override
                public void onError(int errValue, String errMsg) {
                    checkPendingDone();
                }
            });
        }
    }

    /**
     * A non-empty description is sent through taskInteractor.setPinned. The check is
     * StringUtils.isEmpty, not a blank check, so a description of spaces alone is still sent.
     */
    private void setDescription(String description) {
        if (!StringUtils.isEmpty(description)) {
            pendingCount.incrementAndGet();
            taskInteractor.setPinned(description, true, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    checkPendingDone();
                }

                @Override
                public void onError(int errValue, String errMsg) {
                    checkPendingDone();
                }
            });
        }
    }

}
