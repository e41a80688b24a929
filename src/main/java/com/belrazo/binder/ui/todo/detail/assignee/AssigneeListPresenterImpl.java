package com.belrazo.binder.ui.todo.detail.assignee;

import com.belrazo.binder.core.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.OrgMember2;
import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.BoardInteractor3;
import com.belrazo.binder.model.interactor.FileInteractor2;
import com.belrazo.binder.model.interactor.EntityInteractor;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AssigneeListPresenterImpl extends BasePresenter<AssigneeListView, Board>
        implements AssigneeListPresenter, BoardInteractor3.StateListener {
    private final static String TAG = "AssigneeListPresenterImpl";

    /**
     * Orders names case-insensitively and treats a null name as empty. So a member with no name
     * sorts before "ann", and "ann" sorts before "Bob".
     */
    private static Comparator<Member> NAME_COMPARATOR = new Comparator<Member>() {
        @Override
        public int compare(Member lhs, Member rhs) {
            String name1 = lhs.getName();
            if (name1 == null) {
                name1 = "";
            }
            String name2 = rhs.getName();
            if (name2 == null) {
                name2 = "";
            }
            return name1.compareToIgnoreCase(name2);
        }
    };

    private Board todo;

    /**
     * Created by setTodo, then released and set to null by cleanup.
     */
    private BoardInteractor3 binderInteractor;

    /**
     * Loads the binder; its members are listed once it is up to date (onOnlineChanged).
     */
    @Override
    public void setTodo(Board todo) {
        this.todo = todo;
        binderInteractor = new FileInteractor2();
        // The listener is registered before the fetch starts so that the fetch's state events
        // reach this presenter.
        binderInteractor.registerStateListener(this);
        binderInteractor.fetchUserProfile(todo.getObjectId(), null);
    }

    public void initialize(Board todo) {
        setTodo(todo);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

    private void refreshList() {
        List<User2> assignees = new ArrayList<>();
        List<Member> members = todo.getMembers();
        // Sort the list according to the name.
        if (members != null && members.size() > 1) {
            Collections.sort(members, NAME_COMPARATOR);
        }
        if (members != null) {
            Iterator<Member> iterator = members.iterator();
            while (iterator.hasNext()) {
                Member m = iterator.next();
                // Null entries and members with status 100 are removed from that list through the
                // iterator and never shown.
                if (m == null || m.getStatus() == 100) {
                    iterator.remove();
                    continue;
                }
                // A team row comes first, followed by its OrgMember2 members; a viewer team shows
                // only its own row. For example, team T with members A and B gives T, A, B.
                if (m.isTeam()) {
                    assignees.add(m);
                    Team team = m.getTeam();
                    if (team != null && !m.isViewer()) {
                        List<OrgMember2> teamMembers = team.getMembers();
                        if (teamMembers != null) {
                            for (OrgMember2 tm : teamMembers) {
                                if (tm == null) {
                                    continue;
                                }
                                assignees.add(tm);
                            }
                        }
                    }
                } else {
                    assignees.add(m);
                }
            }
        }
        // Events can arrive before attachView, so the list is pushed only when a view is attached.
        if (null != view) {
            view.setAssignees(assignees);
        }
    }

    @Override
    public void onMemberUpdated(Member member, long timestamp) {

    }

    /**
     * Single-member updates and changes are ignored; only bulk load, add and remove events rebuild
     * the list.
     */
    @Override
    public void onItemsLoaded(List<Member> items) {
        refreshList();
    }

    @Override
    public void onItemsAdded(List<Member> items) {
        refreshList();
    }

    @Override
    public void onMemberChanged(BoardInteractor3.MemberEntry entry) {

    }

    @Override
    public void onItemsRemoved(List<Member> items) {
        refreshList();
    }

    @Override
    public void onStarted() {
        // DO NOTHING
    }

    @Override
    public void onFinished2() {
        // DO NOTHING
    }

    @Override
    public void onCleared() {
        // DO NOTHING
    }

    @Override
    public void onOnlineChanged(boolean online) {
        // Runs for either value of online: it hides progress and rebuilds from whatever members
        // the board holds now.
        hideProgress();
        refreshList();
    }

    @Override
    public void onPaused() {
        // DO NOTHING
    }

    @Override
    public void onResumed() {
        // DO NOTHING
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        // DO NOTHING
    }

    @Override
    public void onProgress(int progressType, String progressMessage) {
        // DO NOTHING
    }

    @Override
    public void onWarning(int errorCode, String errorMessage) {
        // DO NOTHING
    }

    @Override
    public void assignTo(final TodoItem2 binderTodoObject, User2 userObject) {
        Log.i(TAG, "assignTo called with: binderTodo = {}, userObject = {}", binderTodoObject, userObject);
        showProgress();
        EntityInteractor interactor = createInteractor();
        interactor.registerListener(binderTodoObject, null);
        interactor.updateUser(userObject, createCallback(Void.class, TAG));
    }

    /* package */ EntityInteractor createInteractor() {
        // Package-private so that a subclass in this package can supply a different
        // EntityInteractor.
        return new TodoInteractorImpl();
    }

    @Override
    public void attachView(AssigneeListView view) {
        super.attachView(view);
        // Pushes the current members at once, so the list appears without waiting for another
        // interactor event.
        refreshList();
    }
}
